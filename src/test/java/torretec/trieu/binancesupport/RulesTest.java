/*
 * Checks the app's rules through its own classes: Coin's formats, profit and sort order,
 * MarketAdapter's formats and filter, ChipAdapter's row packing, and MainActivity's cost basis.
 * Filter results come back through a FilterListener and are awaited with idleUntil. Cost basis
 * runs on orders that Jackson reads from built JSON, in a MainActivity connected with the
 * exchange's first key pair, and the result is read off the coin registered as current.
 */
package torretec.trieu.binancesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.FrameLayout;

import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.binance.Coin;
import app.binance.TickerKey;
import app.ticker.ui.Callbacks;
import app.ticker.ui.ChipAdapter;
import app.ticker.ui.CoinTicker;
import app.ticker.ui.MarketAdapter;
import torretec.trieu.api.domain.account.Order;

public class RulesTest extends AppTestBase {

    @Test
    public void coinNumberFormatsAndProfit() {
        // The expected strings cut digits instead of rounding: 12.34567 keeps 12.345, not 12.346,
        // and -1.23456 gives -1.2345, so the cut goes toward zero.
        assertEquals("12.345", Coin.formatNumber(12.34567));
        assertEquals("1.2345", Coin.formatNumber(1.234567));
        assertEquals("0.123456", Coin.formatNumber(0.1234567));
        assertEquals("-1.2345", Coin.formatNumber(-1.23456));

        Coin coin = new Coin("BTC");
        coin.setVolume24h(2345678901d);
        assertEquals("2.345 B", coin.formatVolume24h());
        coin.setVolume24h(2345678);
        assertEquals("2.345 M", coin.formatVolume24h());
        coin.setVolume24h(2345);
        assertEquals("2.345 K", coin.formatVolume24h());
        // Exactly 1000 stays unscaled as 1000.0, so the K suffix starts only above 1000.
        coin.setVolume24h(1000);
        assertEquals("1000.0", coin.formatVolume24h());

        coin.setVolume(2);
        coin.setPriceBuy(3);
        coin.setPriceSell(4);
        // (4 - 3) / 3 * 100 = 33.333... is expected as exactly 33.33, so it is rounded to two
        // places; money profit is volume 2 times the gain of 1.
        assertEquals(33.33, coin.getPercentProfit(), 0);
        assertEquals(2, coin.getMoneyProfit(), 1e-9);
        coin.setQuantity(1);
        coin.setPriceSell(4);
        // With quantity 1 the profit becomes 1 * (4 - 3) = 1 though volume is still 2: a set
        // quantity takes the place of volume.
        assertEquals(1, coin.getMoneyProfit(), 1e-9);
        Coin free = new Coin("DOGE");
        free.setPriceSell(1);
        // With no buy price the profit is expected as 100 percent, where (1 - 0) / 0 would have no
        // finite value.
        assertEquals(100, free.getPercentProfit(), 0);
    }

    @Test
    public void fiatCoinsSortLast() {
        Coin small = new Coin("ADA");
        small.setVolume(10);
        small.setMoneyBuy(5);
        Coin big = new Coin("BTC");
        big.setVolume(1);
        big.setMoneyBuy(500);
        List<Coin> coins = new ArrayList<>(Arrays.asList(new Coin("BUSD"), small, new Coin("USDT"), big));
        // BTC (500 bought) comes before ADA (5 bought) despite ADA's larger volume; USDT and BUSD
        // go last, reversed from their input order.
        Collections.sort(coins);
        List<String> names = new ArrayList<>();
        for (Coin c : coins) names.add(c.getCoinName());
        assertEquals(List.of("BTC", "ADA", "USDT", "BUSD"), names);
    }

    @Test
    public void marketFormatsAndFilters() {
        StringBuilder reported = new StringBuilder();
        // Filter.filter works off the calling thread, so each check waits on what this listener
        // keeps: the latest report only.
        MarketAdapter adapter = new MarketAdapter(RuntimeEnvironment.getApplication(), new Callbacks.FilterListener() {
            @Override
            public void onFilterChanged(String symbols) {
                reported.setLength(0);
                reported.append(symbols);
            }

            @Override
            public void onItemClicked(CoinTicker item) {
            }
        });
        MarketAdapter.MarketViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // These match Java's Double.toString of the parsed number: 100.00 becomes 100.0 and
        // 0.000123, below 10^-3, becomes 1.23E-4; an empty string comes back unchanged.
        assertEquals("100.0", holder.formatPrice("100.00"));
        assertEquals("1.23E-4", holder.formatPrice("0.000123"));
        assertEquals("", holder.formatPrice(""));
        assertEquals("2.345 B", holder.formatVolume("2345678901"));
        // 1234999 gives 1.234 M, so digits are cut, and 1500 gives 1.5 K without trailing zeros.
        assertEquals("1.234 M", holder.formatVolume("1234999"));
        assertEquals("1.5 K", holder.formatVolume("1500"));
        assertEquals("1000.0", holder.formatVolume("1000"));

        List<CoinTicker> tickers = new ArrayList<>();
        for (String s : new String[]{"BTCUSDT", "ETHBTC", "ETHUSDT", "USDTBRL"}) tickers.add(new CoinTicker(s));
        adapter.setTickers(tickers);
        // The ends_with prefix asks for a suffix match: USDTBRL contains USDT but is left out;
        // each reported symbol ends with a comma.
        adapter.getFilter().filter("ends_withUSDT");
        idleUntil(() -> reported.length() > 0);
        assertEquals("BTCUSDT,ETHUSDT,", reported.toString());
        adapter.getFilter().filter("Eth");
        // The last report is still there, so a length check would pass at once; the wait looks for
        // one that no longer starts with BTC.
        idleUntil(() -> !reported.toString().startsWith("BTC"));
        assertEquals("ETHBTC,ETHUSDT,", reported.toString());
        adapter.getFilter().filter("");
        idleUntil(() -> reported.length() == 0);
        assertEquals(0, adapter.getItemCount());
    }

    @Test
    public void chipsPackIntoRows() {
        ChipAdapter chips = new ChipAdapter(RuntimeEnvironment.getApplication(), List.of("BTCUSDT", "ETHUSDT", "BNBUSDT"), null);
        int width = chips.measureChipWidth(0);
        assertTrue(width > 3);
        assertEquals(0, chips.countRows(0));
        // Three chips fit exactly in three chip widths, so no gap between chips is counted; two
        // widths hold two chips and the third starts a second row.
        assertEquals(1, chips.countRows(width * 3));
        assertEquals(2, chips.countRows(width * 2));
        // A chip wider than the row fills one on its own.
        assertEquals(3, chips.countRows(width / 2));
        assertEquals(0, new ChipAdapter(RuntimeEnvironment.getApplication(), null).countRows(100));
    }

    /**
     * Spec fields are side, status, executedQty and price, separated by spaces; every order gets
     * time 1.
     */
    private static Order[] orders(String... specs) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (String spec : specs) {
            String[] f = spec.split(" ");
            if (json.length() > 1) json.append(',');
            json.append(String.format("{\"side\":\"%s\",\"status\":\"%s\",\"executedQty\":\"%s\",\"price\":\"%s\",\"time\":1}", f[0], f[1], f[2], f[3]));
        }
        return new ObjectMapper().readValue(json.append(']').toString(), Order[].class);
    }

    private static Coin costBasis(Order... orders) {
        MainActivity main = openMain();
        main.initClients(new TickerKey(1, "Demo", exchange.apiKey(0), exchange.secret(0)));
        Coin coin = new Coin("BTC");
        coin.setVolume(1);
        MainActivity.getCoins(main).add(coin);
        main.currentCoin = "BTC";
        main.orders = new ArrayList<>(Arrays.asList(orders));
        main.computeCostBasis();
        return coin;
    }

    @Test
    public void costBasisMatchesSellsAgainstTheCheapestBuys() throws Exception {
        // The sell before any buy is ignored; 1.5 takes the 10 buy and 0.5 of the 20 buy, and the
        // next sell of 1 takes what is left of that partial fill. The NEW order is never summed.
        Coin coin = costBasis(orders("SELL FILLED 5 1", "BUY FILLED 1 10", "BUY FILLED 2 20", "SELL FILLED 1.5 30",
                "BUY CANCELED 3 5", "SELL FILLED 1 30", "BUY NEW 4 5"));
        // What is left is 0.5 of the buy at 20 (2 - 0.5 - 1), so money bought is 0.5 * 20 = 10;
        // the canceled buy adds nothing.
        assertEquals(0.5, coin.getQuantity(), 1e-9);
        assertEquals(10, coin.getMoneyBuy(), 1e-9);
        assertEquals(20, coin.getPriceBuy(), 1e-9);
        assertEquals(2, coin.getOrders().size());

        // Selling 2 against a single buy of 1 is expected to leave money bought at 0 and no
        // orders, not a negative holding.
        Coin soldOut = costBasis(orders("BUY FILLED 1 10", "SELL FILLED 2 30"));
        assertEquals(0, soldOut.getMoneyBuy(), 0);
        assertTrue(soldOut.getOrders().isEmpty());
    }
}
