/*
 * The exchange-info answer; only the list of traded symbols is kept.
 */
package torretec.trieu.api.domain.general;

import java.util.List;

public class ExchangeInfo {
    private List<SymbolInfo> symbols;

    public List<SymbolInfo> getSymbols() {
        return symbols;
    }
}
