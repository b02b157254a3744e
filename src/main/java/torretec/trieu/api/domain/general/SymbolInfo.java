/*
 * One entry of ExchangeInfo's symbols, reduced to its symbol name.
 */
package torretec.trieu.api.domain.general;

public class SymbolInfo {
    private String symbol;

    public String getSymbol() {
        return symbol;
    }
}
