/*
 * Keeps a foreground service running that streams ticker events for the coins followed in
 * MarketActivity and shows their price, change and percent in its notification. onStartCommand and
 * each screen unlock go through restartTickerStream, which rebuilds the symbols list and three
 * arrays indexed like it, then opens one stream for all coins. tickerCallback writes into those
 * arrays and, throttled by updateCount and notifyPending, redraws the notification through
 * updatePriceNotification. Turning the screen off closes the stream, and screenReceiver reopens it
 * on unlock once screen-on was seen. Every notification uses one channel and one ID, so each
 * replaces the last.
 */
package torretec.trieu.binancesupport.market;

import androidx.core.app.NotificationCompat;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RemoteViews;

import app.binance.PrefsManager;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import torretec.trieu.api.BinanceApiCallback;
import torretec.trieu.api.BinanceApiClientFactory;
import torretec.trieu.api.BinanceApiWebSocketClient;
import torretec.trieu.api.domain.event.TickerEvent;
import torretec.trieu.binancesupport.R;

public class PriceService extends Service {
    /**
     * Shared by startForeground and every later notify call, so updates replace the foreground
     * notification instead of adding new ones.
     */
    private static final int NOTIFICATION_ID = 12345;
    private static final String CHANNEL_ID = "ChannelID";
    private static final CharSequence CHANNEL_NAME = "ChannelName";
    public LinearLayout layout;
    private WindowManager windowManager;
    public NotificationManager notificationManager;

    public Context context;
    public List<String> symbols;
    /**
     * prices, priceChanges and changePercents are indexed like symbols and recreated zero-filled
     * whenever the list is re-read.
     */
    public double[] prices;
    public double[] priceChanges;
    public double[] changePercents;
    public Closeable tickerSubscription;
    public BinanceApiWebSocketClient webSocketClient;

    public String coinsParam;
    /**
     * Set true by ACTION_SCREEN_ON; an unlock restarts the stream only while it is true.
     */
    private boolean screenOn;

    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        context = this;

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Without a NotificationManager no foreground notification can be posted, so the service
        // stops before registering anything.
        if (notificationManager == null) {
            stopSelf();
            return;
        }

        // Done in onCreate, so the service is in the foreground before any stream opens.
        startForegroundNotification();

        IntentFilter screenStateFilter = new IntentFilter();
        screenStateFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenStateFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenStateFilter.addAction(Intent.ACTION_USER_PRESENT);
        // Screen on and off broadcasts reach only receivers registered at runtime, hence
        // registerReceiver here.
        registerReceiver(screenReceiver, screenStateFilter);

        webSocketClient = BinanceApiClientFactory.newInstance().newWebSocketClient();

        symbols = new ArrayList<>();
    }

    @Override
    public void onDestroy() {
        //Remove layout when stop service
        if (windowManager != null) {
            if (layout != null) {
                windowManager.removeView(layout);
                layout = null;
                windowManager = null;
            }
        }

        // unregisterReceiver throws IllegalArgumentException when onCreate stopped early and never
        // registered; that case is caught.
        try {
            unregisterReceiver(screenReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // If no stream was ever opened, closing the null reference throws and is caught.
        try {
            tickerSubscription.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Passing true also removes the foreground notification.
        stopForeground(true);

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent means a restart with nothing to redeliver; the service stops instead of
        // streaming.
        if (intent == null) {
            stopSelf();
            return START_NOT_STICKY;
        }

        restartTickerStream();
        // If the process is killed, the system restarts the service and redelivers the last
        // intent, which brings the stream back through here.
        return START_REDELIVER_INTENT;
    }

    /**
     * Closes the stream, reads the followed coins again with price arrays to match, and opens a
     * stream for them. Starts and unlocks both come through here.
     */
    public void restartTickerStream() {
        try {
            tickerSubscription.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Lowercased because tickerCallback lowercases incoming symbols before looking them up.
        coinsParam = PrefsManager.getInstance(context).get(PrefsManager.KEY_COIN_FOLLOW, String.class).toLowerCase();
        symbols.clear();
        String[] params = coinsParam.split(",");
        // Example: "BTCUSDT,ETHBUSD," becomes "btcusdt,ethbusd," and splits into two symbols,
        // since String.split drops the trailing empty string; the arrays then have length 2.
        symbols.addAll(Arrays.asList(params));
        prices = new double[symbols.size()];
        priceChanges = new double[symbols.size()];
        changePercents = new double[symbols.size()];

        // This title shows until the first redraw with prices replaces it.
        showStatusNotification("Start get price");

        // The whole comma-separated lowercase list is passed as one argument, so one subscription
        // covers every followed coin.
        tickerSubscription = webSocketClient
                .onTickerEvent(coinsParam, tickerCallback);
    }

    /**
     * From Android 8 a channel must exist before building; here it is created with high
     * importance, and the notification puts the service in the foreground.
     */
    public void startForegroundNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setPriority(4).setCategory(NotificationCompat.CATEGORY_SERVICE);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle("Update Price Real Time")
                .setAutoCancel(false);
        startForeground(NOTIFICATION_ID, builder.build());
    }

    /**
     * Set when any price changed since the last redraw.
     */
    public boolean notifyPending = false;
    /**
     * Ticker events counted since the last redraw; it keeps growing until a redraw resets it.
     */
    public int updateCount = 0;

    /**
     * Rebuilds the custom view from the arrays. The first five coins fill tvNotify1 to tvNotify5,
     * green when the change is zero or up and red when down, later coins share tvNotifyAll, and
     * the title holds the first two. Example with seven coins: rows one to five show coins one to
     * five, tvNotifyAll lists coins six and seven.
     */
    @SuppressLint("SetTextI18n")
    public void updatePriceNotification() {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_SERVICE);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher).setAutoCancel(false);

        RemoteViews smallView = new RemoteViews(getPackageName(), R.layout.custom_notify);
        // Rows start hidden and only rows given a coin below are shown, so with fewer than five
        // coins the rest stay hidden.
        smallView.setViewVisibility(R.id.tvNotify1, View.GONE);
        smallView.setViewVisibility(R.id.tvNotify2, View.GONE);
        smallView.setViewVisibility(R.id.tvNotify3, View.GONE);
        smallView.setViewVisibility(R.id.tvNotify4, View.GONE);
        smallView.setViewVisibility(R.id.tvNotify5, View.GONE);
        smallView.setViewVisibility(R.id.tvNotifyAll, View.GONE);

        StringBuilder sb = new StringBuilder();
        StringBuilder sbShort = new StringBuilder();
        int iterations = 0;
        for (int i = 0; i < symbols.size(); i++) {
            iterations++;
            // Each row reads like "BTCUSDT:   price (change percent%)", using the doubles' default
            // string form.
            String text = symbols.get(i).toUpperCase() + ":   " + prices[i] + " (" + priceChanges[i] + " " + changePercents[i] + "%)";
            if (iterations == 1) {
                smallView.setTextColor(R.id.tvNotify1, priceChanges[i] >= 0 ? Color.GREEN : Color.RED);
                smallView.setTextViewText(R.id.tvNotify1, text);
                smallView.setViewVisibility(R.id.tvNotify1, View.VISIBLE);
            } else if (iterations == 2) {
                smallView.setTextColor(R.id.tvNotify2, priceChanges[i] >= 0 ? Color.GREEN : Color.RED);
                smallView.setTextViewText(R.id.tvNotify2, text);
                smallView.setViewVisibility(R.id.tvNotify2, View.VISIBLE);
            } else if (iterations == 3) {
                smallView.setTextColor(R.id.tvNotify3, priceChanges[i] >= 0 ? Color.GREEN : Color.RED);
                smallView.setTextViewText(R.id.tvNotify3, text);
                smallView.setViewVisibility(R.id.tvNotify3, View.VISIBLE);
            } else if (iterations == 4) {
                smallView.setTextColor(R.id.tvNotify4, priceChanges[i] >= 0 ? Color.GREEN : Color.RED);
                smallView.setTextViewText(R.id.tvNotify4, text);
                smallView.setViewVisibility(R.id.tvNotify4, View.VISIBLE);
            } else if (iterations == 5) {
                smallView.setTextColor(R.id.tvNotify5, priceChanges[i] >= 0 ? Color.GREEN : Color.RED);
                smallView.setTextViewText(R.id.tvNotify5, text);
                smallView.setViewVisibility(R.id.tvNotify5, View.VISIBLE);
            } else {
                sb.append(symbols.get(i).toUpperCase()).append(": ").append(prices[i]).append("   ");
            }

            // iterations is below 3 only for the first two coins, so the title carries just those.
            if (iterations < 3) sbShort.append(symbols.get(i).toUpperCase()).append(": ").append(prices[i]).append("   ");
        }

        // Coins after the fifth are listed together in tvNotifyAll
        if (iterations > 5) {
            smallView.setTextViewText(R.id.tvNotifyAll, sb.toString());
            smallView.setViewVisibility(R.id.tvNotifyAll, View.VISIBLE);
        }

        builder.setCustomContentView(smallView).setContentTitle(sbShort.toString());
        // Same ID as the foreground notification, so this replaces its content.
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    /**
     * Replaces the notification with a plain title, as used for the stream-start message.
     */
    public void showStatusNotification(String message) {
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_MIN);
            notificationManager.createNotificationChannel(notificationChannel);
            builder = new NotificationCompat.Builder(context, CHANNEL_ID);
            builder.setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_SERVICE);
        } else {
            builder = new NotificationCompat.Builder(context);
        }
        builder.setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(message)
                .setAutoCancel(false);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }

    public BinanceApiCallback<TickerEvent> tickerCallback = new BinanceApiCallback<TickerEvent>() {
        @Override
        public void onResponse(TickerEvent response) {
            // Lowercased to match the entries in symbols.
            String symbol = response.getSymbol().toLowerCase();
            // Price fields arrive as strings and are parsed to doubles.
            double price = Double.parseDouble(response.getCurrentDaysClosePrice());
            double change = Double.parseDouble(response.getPriceChange());
            double changePercent = Double.parseDouble(response.getPriceChangePercent());
            int index = symbols.indexOf(symbol);
            updateCount++;
            // Only a changed price updates the three arrays; a coin's first event differs from the
            // zero-filled start unless its price is 0.
            if (Math.abs(prices[index] - price) > 0) {
                prices[index] = price;
                priceChanges[index] = change;
                changePercents[index] = changePercent;
                notifyPending = true;
            }
            // Redraw only once at least three events arrived and some price changed. Example: if
            // events one to five change nothing, the count reaches 5 and the next change redraws
            // at once.
            if (updateCount >= 3) {
                if (notifyPending) {
                    updatePriceNotification();
                    notifyPending = false;
                    updateCount = 0;
                }
            }
        }
    };

    public BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Intents without an action are ignored.
            if (TextUtils.isEmpty(action)) return;

            if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                try {
                    // Screen off closes the stream, so no prices arrive while it is dark; the
                    // arrays keep their last values.
                    tickerSubscription.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // Only records the state; the stream reopens on ACTION_USER_PRESENT after unlock.
                setScreenOn(PriceService.this, true);
            } else if (Intent.ACTION_USER_PRESENT.equals(action) && isScreenOn(PriceService.this)) {
                // Re-reads the followed coins, so the reopened stream uses the current list.
                restartTickerStream();
            }
        }
    };

    /**
     * Static accessor for screenOn, read by screenReceiver.
     */
    public static boolean isScreenOn(PriceService priceService) {
        return priceService.screenOn;
    }

    /**
     * Stores the flag and returns the value just assigned.
     */
    public static boolean setScreenOn(PriceService priceService, boolean isScreenOn) {
        return priceService.screenOn = isScreenOn;
    }
}
