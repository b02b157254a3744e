/*
 * Drives MarketActivity and PriceService against ExchangeServer. It covers symbol listing by quote
 * asset and by search, stream updates across pause and resume, followed-symbol chips with their
 * ten-chip cap and saved order, and the price notification across screen off and unlock. Followed
 * symbols are stored in KEY_COIN_FOLLOW as names each followed by a comma, and the assertions read
 * that string directly.
 */
package torretec.trieu.binancesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.binance.PrefsManager;
import app.ticker.ui.CoinTicker;
import torretec.trieu.binancesupport.market.MarketActivity;
import torretec.trieu.binancesupport.market.PriceService;

public class MarketActivityTest extends AppTestBase {

    /**
     * Waits until the adapter holds rows, which means the symbols have loaded.
     */
    private static MarketActivity openMarket() {
        MarketActivity market = Robolectric.buildActivity(MarketActivity.class).setup().get();
        idleUntil(() -> market.marketAdapter.getItemCount() > 0);
        return market;
    }

    private static List<String> listed(MarketActivity market) {
        List<String> symbols = new ArrayList<>();
        for (CoinTicker ticker : market.marketAdapter.visibleTickers) symbols.add(ticker.getSymbol());
        return symbols;
    }

    /**
     * RecyclerView binds holders only for laid-out positions, so the test scrolls to the row and
     * runs the looper until its holder exists before clicking.
     */
    private static void clickRow(MarketActivity market, int position) {
        market.coinList.scrollToPosition(position);
        idleUntil(() -> market.coinList.findViewHolderForAdapterPosition(position) != null);
        market.coinList.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    @Test
    public void marketListsSymbolsByQuoteAndSearch() {
        MarketActivity market = openMarket();
        assertEquals(List.of("ADABUSD", "BNBBUSD", "BTCBUSD", "ETHBUSD", "XRPBUSD"), listed(market));
        market.btcButton.performClick();
        idleUntil(() -> listed(market).contains("ETHBTC"));
        assertEquals(List.of("ADABTC", "BNBBTC", "ETHBTC", "XRPBTC"), listed(market));
        market.searchField.setText("bnb");
        idleUntil(() -> listed(market).contains("BNBUSDT"));
        assertEquals(List.of("BNBBTC", "BNBBUSD", "BNBETH", "BNBUSDT"), listed(market));
    }

    @Test
    public void streamTicksUpdateMarketRows() {
        // Leaving before the stream opens opens none; coming back opens it.
        ActivityController<MarketActivity> screen = Robolectric.buildActivity(MarketActivity.class).setup();
        MarketActivity market = screen.get();
        // pendingSymbol is filled once the symbols arrive; stopping before the stream opens must
        // leave tickerSocket null even after two seconds.
        idleUntil(() -> !market.pendingSymbol.isEmpty());
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(market.tickerSocket);
        // Restarting the screen opens the stream, and the first row gets a price.
        screen.start().resume();
        idleUntil(() -> market.coinList.findViewHolderForAdapterPosition(0) != null
                && ((TextView) market.coinList.findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.tvPrice)).length() > 0);
        assertFalse(market.marketAdapter.visibleTickers.get(0).getCurrentClose().isEmpty());
    }

    @Test
    public void followingAddsChipsUpToTenWithoutRepeats() {
        MarketActivity market = openMarket();
        // Clicking the same row twice still adds only one chip.
        clickRow(market, 0);
        clickRow(market, 0);
        assertEquals(1, market.chipAdapter.getItemCount());
        // Five BUSD rows, four USDT rows and ADABTC make ten chips; the eleventh click, on BNBBTC,
        // is refused by the cap.
        for (int i = 1; i < 5; i++) clickRow(market, i);
        market.usdtButton.performClick();
        idleUntil(() -> listed(market).contains("BTCUSDT"));
        for (int i = 0; i < 4; i++) clickRow(market, i);
        market.btcButton.performClick();
        idleUntil(() -> listed(market).contains("ADABTC"));
        clickRow(market, 0);
        clickRow(market, 1);
        assertEquals(10, market.chipAdapter.getItemCount());
        assertFalse(market.chipAdapter.contains("BNBBTC"));

        // Removing the first chip unsaves it, and following another does not bring it back.
        RecyclerView chips = market.chipList;
        // Chip 0 is ADABUSD, the first symbol followed.
        idleUntil(() -> chips.findViewHolderForAdapterPosition(0) != null);
        chips.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chip_remove).performClick();
        assertFalse(market.chipAdapter.contains("ADABUSD"));
        // The chip that moved up is removed by its own button.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        chips.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chip_remove).performClick();
        assertFalse(market.chipAdapter.contains("BNBBUSD"));
        // With eight chips BNBBTC now fits; the saved string keeps the follow order and lacks both
        // removed symbols.
        clickRow(market, 1);
        assertEquals("BTCBUSD,ETHBUSD,XRPBUSD,ADAUSDT,BNBUSDT,BTCUSDT,ETHUSDT,ADABTC,BNBBTC,",
                prefs().get(PrefsManager.KEY_COIN_FOLLOW, String.class));

        // Unfollowing a symbol that another one ends with leaves the other whole.
        prefs().put(PrefsManager.KEY_COIN_FOLLOW, "WBTCBUSD,BTCBUSD,");
        RecyclerView others = openMarket().chipList;
        idleUntil(() -> others.findViewHolderForAdapterPosition(1) != null);
        others.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.chip_remove).performClick();
        assertEquals("WBTCBUSD,", prefs().get(PrefsManager.KEY_COIN_FOLLOW, String.class));
    }

    @Test
    public void priceServiceShowsFollowedPricesAndStops() {
        // The two followed symbols supply the first notification lines.
        prefs().put(PrefsManager.KEY_COIN_FOLLOW, "BTCUSDT,ETHUSDT,");
        MarketActivity market = openMarket();
        market.serviceButton.performClick();
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PriceService.class.getName(), start.getComponent().getClassName());
        // Robolectric only records the started intent, so the test builds and starts the service
        // from that same intent.
        ServiceController<PriceService> service = Robolectric.buildService(PriceService.class, start).create().startCommand(0, 1);
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        idleUntil(() -> {
            Notification shown = shadowOf(manager).getNotification(12345);
            return shown != null && shown.contentView != null;
        });
        FrameLayout parent = new FrameLayout(market);
        // The notification's RemoteViews are inflated into a throwaway parent so the text of each
        // line can be read.
        TextView first = shadowOf(manager).getNotification(12345).contentView.apply(market, parent).findViewById(R.id.tvNotify1);
        assertTrue(first.getText().toString().startsWith("BTCUSDT:   "));

        // Screen off closes the stream; unlock after screen on opens it again, with a coin
        // followed in between.
        service.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        prefs().put(PrefsManager.KEY_COIN_FOLLOW, "BTCUSDT,ETHUSDT,BNBUSDT,");
        service.get().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        service.get().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        // While reopening, the notification falls back to a plain one titled Start get price. It
        // then gets its custom view again with BNBUSDT on the third line, which shows the follow
        // list is read anew.
        idleUntil(() -> shadowOf(manager).getNotification(12345).contentView == null);
        assertEquals("Start get price", shadowOf(manager).getNotification(12345).extras.getString(Notification.EXTRA_TITLE));
        idleUntil(() -> shadowOf(manager).getNotification(12345).contentView != null);
        TextView third = shadowOf(manager).getNotification(12345).contentView.apply(market, parent).findViewById(R.id.tvNotify3);
        assertTrue(third.getText().toString().startsWith("BNBUSDT:   "));

        // Destroying the service removes notification 12345.
        service.destroy();
        assertNull(shadowOf(manager).getNotification(12345));
    }
}
