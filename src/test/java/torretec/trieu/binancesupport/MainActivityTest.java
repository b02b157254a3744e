/*
 * Drives MainActivity end to end against ExchangeServer. It covers opening with and without saved
 * keys, the portfolio list and its cost figures, stream ticks, reload, the hide modes, long-press
 * hiding and order history. Each test polls with idleUntil, because answers come back on OkHttp
 * threads and show only once the main looper runs. The expected coins and totals follow from the
 * server's account 0 data, so changing that data means changing these numbers.
 */
package torretec.trieu.binancesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.Closeable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import app.binance.CoinView;
import app.binance.PrefsManager;
import app.binance.TickerKey;

public class MainActivityTest extends AppTestBase {

    /**
     * Opens the screen with account 0 and waits until at least one row exists and the loading
     * dialog has closed, so the portfolio is complete.
     */
    private static MainActivity openLoaded() {
        saveKeys(0);
        MainActivity main = openMain();
        idleUntil(() -> main.coinRows.size() > 0 && !main.loadingDialog.isShowing());
        return main;
    }

    /**
     * Hidden rows stay in coinRows with a root that is not visible, so this lists only what the
     * user sees, in the screen's order.
     */
    private static List<String> shownCoins(MainActivity main) {
        List<String> names = new ArrayList<>();
        for (CoinView row : main.coinRows) {
            if (row.rootLayout.getVisibility() == View.VISIBLE) names.add(row.coin.getCoinName());
        }
        return names;
    }

    private static CoinView row(MainActivity main, String coin) {
        for (CoinView row : main.coinRows) if (row.coin.getCoinName().equals(coin)) return row;
        throw new AssertionError(coin + " not listed");
    }

    @Test
    public void mainScreenOpensWithThePlaceholderAccount() {
        MainActivity main = openMain();
        assertEquals(main.getString(R.string.text_select_account), main.accountSpinner.getSelectedItem());
        assertEquals(0, main.coinListLayout.getChildCount());
    }

    @Test
    public void savedKeysBecomeTheFirstAccount() {
        saveKeys(0);
        MainActivity main = openMain();
        assertEquals(2, main.accounts.size());
        assertEquals("Binance Account", main.accountNames.get(1));
        assertEquals(exchange.apiKey(0), main.accounts.get(1).apiKey);
        assertEquals(exchange.secret(0), main.accounts.get(1).secretKey);
    }

    @Test
    public void theOnlyAccountIsPickedByItself() {
        saveKeys(0);
        MainActivity main = openMain();
        assertEquals(0, main.accountSpinner.getSelectedItemPosition());
        idleUntil(() -> main.accountSpinner.getSelectedItemPosition() == 1);
    }

    @Test
    public void portfolioListsCoinsWithCostBasisAndFiatLast() {
        MainActivity main = openLoaded();
        // Sorted by cost; XRP has no orders; LDBTC and the empty DOT balance are left out.
        assertEquals(List.of("ETH", "BTC", "BNB", "ADA", "XRP", "USDT"), shownCoins(main));
        // BTC: buys 0.02@42000 then 0.01@40000, a sell of 0.015 takes the cheaper buy first and
        // 0.005 of the other, and 0.005@41000 comes over BUSD: 0.02 for 835.
        CoinView btc = row(main, "BTC");
        // After the sell, 0.015 of the 42000 buy is left, costing 630, and the BUSD buy adds 0.005
        // × 41000 = 205. That gives 835 for 0.02 coins, and 835 / 0.02 = 41750 is the shown buy
        // price.
        assertEquals(0.02, btc.coin.getQuantity(), 1e-9);
        assertEquals(835, btc.coin.getMoneyBuy(), 1e-9);
        assertEquals("41750.0", btc.priceBuyText.getText().toString());
        assertEquals("835.0$", btc.moneyBuyText.getText().toString());
        assertTrue(btc.coin.getPriceSell() > 0);
        // 3045.5 is the summed cost of all listed coins, formatted through text_main_sum_money.
        assertEquals(main.getString(R.string.text_main_sum_money, "3045.5"), main.sumBuyView.getText().toString());
        assertFalse(main.sumMarketView.getText().toString().isEmpty());
        assertEquals(View.GONE, row(main, "USDT").priceSellText.getVisibility());

        // Switching to another account closes the stream of the one shown before.
        long id = main.accountRepository.insertAccount(new TickerKey(-1, "Second", exchange.apiKey(1), exchange.secret(1)));
        main.sendBroadcast(new Intent("ADD_ACCOUNT").putExtra("id", id));
        idleUntil(() -> main.accounts.size() == 3);
        Closeable shown = main.tickerStream;
        AtomicBoolean closed = new AtomicBoolean();
        // Wraps the open stream in one that records being closed but still closes the real socket,
        // so the test can see whether the activity calls close before replacing it.
        Closeable watched = main.tickerStream = () -> {
            closed.set(true);
            shown.close();
        };
        main.accountSpinner.setSelection(2);
        idleUntil(() -> main.tickerStream != watched);
        assertTrue(closed.get());
    }

    @Test
    public void aRefusedAccountToastsAndOffersRetry() {
        // With a wrong secret the signature does not match the key, so the account call is
        // refused; the screen must then show the toast and the retry dialog, with no rows.
        prefs().put(PrefsManager.KEY_API_KEY, exchange.apiKey(0));
        prefs().put(PrefsManager.KEY_SECRET_KEY, "wrong secret");
        MainActivity main = openMain();
        idleUntil(() -> main.retryDialog.isShowing());
        assertEquals(main.getString(R.string.text_unable_load_acc), ShadowToast.getTextOfLatestToast());
        assertFalse(main.loadingDialog.isShowing());
        assertTrue(main.coinRows.isEmpty());
    }

    @Test
    public void streamTicksUpdateRowsAndTotals() {
        MainActivity main = openLoaded();
        CoinView btc = row(main, "BTC");
        // Ticks reach rows and totals on the UI thread only, never while it is busy elsewhere.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        double total = main.totalValue;
        double btcPrice = btc.coin.getPriceSell();
        sleep(2500);
        assertEquals(total, main.totalValue, 0);
        assertEquals(btcPrice, btc.coin.getPriceSell(), 0);
        String price = btc.priceSellText.getText().toString();
        String market = main.sumMarketView.getText().toString();
        // Running the looper again must change both the BTC sell-price text and the market total.
        idleUntil(() -> !price.equals(btc.priceSellText.getText().toString())
                && !market.equals(main.sumMarketView.getText().toString()));
    }

    @Test
    public void reloadListsTheAccountAgain() {
        MainActivity main = openLoaded();
        int rows = main.coinListLayout.getChildCount();
        // Reload empties the list at once; the rows then come back to the same count and the same
        // total cost.
        main.clickReload(null);
        assertEquals(0, main.coinListLayout.getChildCount());
        idleUntil(() -> main.coinListLayout.getChildCount() == rows && !main.loadingDialog.isShowing());
        assertEquals(main.getString(R.string.text_main_sum_money, "3045.5"), main.sumBuyView.getText().toString());
    }

    @Test
    public void hideSmallBalancesAndShowModes() {
        prefs().put(PrefsManager.KEY_HIDE_SMALL_BALANCE, true);
        // Hidden coins are stored as names each followed by a colon; ETH is hidden before the
        // screen opens.
        prefs().put(PrefsManager.KEY_COIN_HIDDEN, "ETH:");
        MainActivity main = openLoaded();
        CheckBox hide = main.findViewById(R.id.cbHide);
        assertTrue(hide.isChecked());
        // XRP holds 0.5 worth 0; USDT is fiat and stays.
        assertEquals(List.of("BTC", "BNB", "ADA", "USDT"), shownCoins(main));
        // Unchecking shows small balances again, yet ETH stays out while the normal mode is on.
        hide.setChecked(false);
        assertEquals(List.of("BTC", "BNB", "ADA", "XRP", "USDT"), shownCoins(main));
        ((RadioButton) main.findViewById(R.id.rbHidden)).setChecked(true);
        // The hidden mode lists only the coins in the hidden set.
        assertEquals(List.of("ETH"), shownCoins(main));
        ((RadioButton) main.findViewById(R.id.rbFull)).setChecked(true);
        assertEquals(6, shownCoins(main).size());
    }

    @Test
    public void longPressHidesACoinForGood() {
        // WBTC, hidden before, is not BTC.
        prefs().put(PrefsManager.KEY_COIN_HIDDEN, "WBTC:");
        MainActivity main = openLoaded();
        // A long press asks for confirmation, and its positive button adds the coin to the hidden
        // set.
        row(main, "BTC").coinLayout.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> !shownCoins(main).contains("BTC"));
        assertEquals("WBTC:BTC:", prefs().get(PrefsManager.KEY_COIN_HIDDEN, String.class));
        ((CheckBox) main.findViewById(R.id.cbHide)).setChecked(true);
        assertFalse(shownCoins(main).contains("BTC"));

        ((RadioButton) main.findViewById(R.id.rbHidden)).setChecked(true);
        // In the hidden mode the same gesture unhides BTC and removes only its own entry, leaving
        // WBTC's entry, which has no row here.
        row(main, "BTC").coinLayout.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shownCoins(main).isEmpty());
        assertEquals("WBTC:", prefs().get(PrefsManager.KEY_COIN_HIDDEN, String.class));
    }

    @Test
    public void expandingACoinListsHistoryAndPendingOrders() {
        MainActivity main = openLoaded();
        CoinView btc = row(main, "BTC");
        btc.coinLayout.performClick();
        assertEquals(View.VISIBLE, btc.ordersLayout.getVisibility());
        // BTC shows two history rows, and its one pending order is listed only after the pending
        // text is tapped.
        assertEquals(2, btc.orderListLayout.getChildCount());
        btc.pendingOrdersText.performClick();
        assertEquals(1, btc.pendingListLayout.getChildCount());
        // ADA's 1@0.5 buy is worth less than 1 and is not listed.
        CoinView ada = row(main, "ADA");
        ada.coinLayout.performClick();
        assertEquals(1, ada.orderListLayout.getChildCount());
        // Collapsing hides the orders and removes their rows, so expanding again rebuilds them.
        btc.coinLayout.performClick();
        assertEquals(View.GONE, btc.ordersLayout.getVisibility());
        assertEquals(0, btc.orderListLayout.getChildCount());
        row(main, "XRP").coinLayout.performClick();
        // A coin with no orders shows the no_history toast instead of expanding.
        assertEquals(main.getString(R.string.no_history), ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.VISIBLE, row(main, "XRP").ordersLayout.getVisibility());
    }
}
