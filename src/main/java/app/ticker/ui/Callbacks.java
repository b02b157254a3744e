/*
 * Declares the two listener interfaces through which the market list and the chip row report
 * clicks and changes to their host.
 */
package app.ticker.ui;

public class Callbacks{

    public interface FilterListener {
        void onFilterChanged(String symbols);

        void onItemClicked(CoinTicker item);
    }

    public interface ChipListener {
        void onChipsChanged();

        void onChipClicked(String symbol);
    }
}
