/*
 * Ranks fiat and fiat-pegged assets by their place in a fixed list.
 */
package torretec.trieu.api.constant;

import java.util.Arrays;
import java.util.List;

public final class Util {
    /** Fiat and fiat-pegged assets, in the order they are listed last. */
    private static final List<String> FIAT = Arrays.asList("USDT", "BUSD", "TUSD", "USDC", "USD", "EUR");

    /**
     * Returns the asset's index among fiat and fiat-pegged assets, or -1 for any other asset.
     */
    public static int isFiatCurrency(String asset) {
        // For example, BUSD gives 1 and BTC gives -1; matching is exact and case-sensitive.
        return FIAT.indexOf(asset);
    }
}
