/*
 * Shows every exchange symbol in a filterable list, streams live ticker updates into it, and lets
 * the user pick up to ten coins to follow as chips whose symbols are saved to preferences for
 * PriceService. The exchange-info REST call fills MarketAdapter once. Quote buttons and the search
 * field then narrow the list, and the adapter reports a symbol back through onFilterChanged.
 * Filter and subscribe requests are debounced through messageHandler on the main looper, which
 * closes the previous ticker stream before opening one for pendingSymbol. The tickerActive flag,
 * shared by these paths and the socket callback, drops events between a filter change and the next
 * subscription.
 */
package torretec.trieu.binancesupport.market;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import app.binance.PrefsManager;
import app.ticker.ui.Callbacks;
import app.ticker.ui.ChipAdapter;
import app.ticker.ui.CoinTicker;
import app.ticker.ui.MarketAdapter;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import torretec.trieu.api.BinanceApiCallback;
import torretec.trieu.api.BinanceApiClientFactory;
import torretec.trieu.api.domain.event.TickerEvent;
import torretec.trieu.api.domain.general.ExchangeInfo;
import torretec.trieu.api.domain.general.SymbolInfo;
import torretec.trieu.binancesupport.R;

public class MarketActivity extends AppCompatActivity {
    public final String logTag = "BS/MA";
    public Activity activity;
    public Context context;
    /**
     * Comma-separated followed symbols as stored under KEY_COIN_FOLLOW; onItemClicked appends each
     * new symbol followed by a comma.
     */
    public String followedCoins;

    public EditText searchField;
    public AppCompatButton serviceButton, stopButton, btcButton, usdtButton, busdButton, ethButton, bnbButton;
    public RecyclerView coinList;
    public MarketAdapter marketAdapter;
    public ChipListView chipList;
    public ChipAdapter chipAdapter;

    public Closeable tickerSocket;
    public BinanceApiClientFactory apiClientFactory;

    /**
     * Symbol the adapter last reported through onFilterChanged; MSG_SUBSCRIBE subscribes to it
     * lowercased, and onStart resubscribes only when it is non-empty.
     */
    public String pendingSymbol = "";
    /**
     * Latest search text, read by MSG_FILTER when the 500 ms delay ends, so only the text present
     * after the last keystroke is filtered.
     */
    public String filterText = "";

    // Message handler constants
    public int MSG_SUBSCRIBE = 1;
    public int MSG_FILTER = 2;

    // Whether incoming ticker events are passed on to the coin list
    public boolean tickerActive = false;

    /**
     * Runs on the main looper, so both debounced actions can touch views and the adapter without
     * extra posting.
     */
    public Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == MSG_SUBSCRIBE) {
                try {
                    // Closing first keeps at most one ticker stream open; before the first
                    // subscribe tickerSocket is null, and the resulting exception is caught here.
                    tickerSocket.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Set before the new stream opens so its first events reach the list.
                tickerActive = true;
                tickerSocket = apiClientFactory.newWebSocketClient().onTickerEvent(pendingSymbol.toLowerCase(), tickerCallback);
            } else if (msg.what == MSG_FILTER) {
                // An emptied search box leaves the current filter in place instead of filtering on
                // "".
                if (filterText.isEmpty()) return;

                marketAdapter.getFilter().filter(filterText);
            }

            super.handleMessage(msg);
        }
    };

    public BinanceApiCallback<TickerEvent> tickerCallback = new BinanceApiCallback<TickerEvent>() {
        @Override
        public void onResponse(TickerEvent ticker) {
            // Events still arriving after a filter change or a quote button set this to false are
            // dropped here.
            if (!tickerActive) return;

            // The adapter is only updated on the UI thread; runOnUiThread runs the update at once
            // when already there and posts it otherwise.
            runOnUiThread(() -> dispatchTicker(ticker));
        }

        private void dispatchTicker(TickerEvent ticker) {
            marketAdapter.updateTicker(ticker.getSymbol(), ticker);
        }
    };

    /**
     * Scans the running services for one whose class name equals cls; a null ActivityManager is
     * reported as not running.
     */
    public static boolean isServiceRunning(Context mContext, Class<?> cls) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) return false;

        for (ActivityManager.RunningServiceInfo runningServiceInfo : am.getRunningServices(Integer.MAX_VALUE)) {
            if (cls.getName().equals(runningServiceInfo.service.getClassName())) return true;
        }

        return false;
    }

    private void onStartServiceClick(View v) {
        startService(new Intent(context, PriceService.class));
    }

    private void onStopServiceClick(View v) {
        stopService(new Intent(context, PriceService.class));
    }

    private void onBtcClick(View v) {
        filterByQuote(v, "BTC");
    }

    private void onUsdtClick(View v) {
        filterByQuote(v, "USDT");
    }

    private void onBusdClick(View v) {
        filterByQuote(v, "BUSD");
    }

    private void onEthClick(View v) {
        filterByQuote(v, "ETH");
    }

    private void onBnbClick(View v) {
        filterByQuote(v, "BNB");
    }

    private void onAdsInitialized(InitializationStatus initializationStatus) {
        AdView adView = findViewById(R.id.adView);

        AdRequest adRequest = new AdRequest.Builder().build();

        // Start loading the ad in the background.
        adView.loadAd(adRequest);
    }

    /**
     * Stops delivery to the list and closes the stream, filters by quote asset, clears the search
     * box and highlights only the pressed button.
     */
    public void filterByQuote(View v, String quoteAsset) {
        tickerActive = false;
        try {
            tickerSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The quote asset is passed to the adapter's filter with an "ends_with" prefix, e.g.
        // "ends_withUSDT".
        marketAdapter.getFilter().filter("ends_with" + quoteAsset);
        // Clearing the box fires afterTextChanged, which resets all button colours, so the
        // highlight must be set after this; the queued MSG_FILTER then sees "" and leaves this
        // filter in place.
        searchField.setText("");

        resetButtonColors();
        AppCompatButton btnFilter = (AppCompatButton) v;
        btnFilter.setTextColor(Color.BLUE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_market);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        activity = this;
        context = this;

        serviceButton = findViewById(R.id.btService);
        stopButton = findViewById(R.id.btStop);
        btcButton = findViewById(R.id.btBTC);
        usdtButton = findViewById(R.id.btUSDT);
        busdButton = findViewById(R.id.btBUSD);
        bnbButton = findViewById(R.id.btBNB);
        ethButton = findViewById(R.id.btETH);
        searchField = findViewById(R.id.edSearch);
        coinList = findViewById(R.id.lvCoin);
        chipList = findViewById(R.id.chipCoin);

        // Split on commas; String.split drops trailing empty strings and the length check drops
        // the rest, so ",BTCUSDT," yields only BTCUSDT.
        followedCoins = PrefsManager.getInstance(context).get(PrefsManager.KEY_COIN_FOLLOW, String.class);
        String[] params = followedCoins.split(",");
        List<String> waitingFollow = new ArrayList<>();
        for (String symbol : params) {
            if (symbol.length() > 0) waitingFollow.add(symbol);
        }
        chipAdapter = new ChipAdapter(context, waitingFollow, new Callbacks.ChipListener() {
            @Override
            public void onChipsChanged() {
                // Chips were added or removed, so the list's height is recomputed.
                chipList.updateHeight();
            }

            @Override
            public void onChipClicked(String name) {
            }
        });

        chipList.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                                       @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                outRect.right = getResources().getDimensionPixelSize(R.dimen.recipient_chip_margin);
            }
        });

        // Each chip spans a share of 10000 columns proportional to its width, so rows wrap by width
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 10000);
        gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            private int availableWidth() {
                return (chipList.getMeasuredWidth() -
                        chipList.getPaddingStart() -
                        chipList.getPaddingEnd());
            }

            private int scaledWidth(int itemWidth, int availableWidth) {
                // Before the chip list is measured the available width is 0; returning 0 avoids
                // dividing by it.
                if (availableWidth == 0) return 0;
                // Example: a 200 px chip in an 800 px row scales to 200 * 10000 / 800 = 2500
                // columns, so four such chips share one row.
                return itemWidth * 10000 / availableWidth;
            }

            @Override
            public int getSpanSize(int position) {
                int itemWidth = chipAdapter.measureChipWidth(position);
                int scaled = scaledWidth(itemWidth, availableWidth());
                // A chip wider than the row scales above 10000; the result is capped by getSpanCount().
                return Math.min(scaled, gridLayoutManager.getSpanCount());
            }
        });

        chipList.setLayoutManager(gridLayoutManager);
        chipList.setAdapter(chipAdapter);

        marketAdapter = new MarketAdapter(context, new Callbacks.FilterListener() {

            @Override
            public void onFilterChanged(String symbol) {
                // Delivery to the list stops at once, while the subscription waits 1000 ms;
                // removing the queued message first means a burst of changes yields one
                // subscription, for the last symbol.
                tickerActive = false;
                pendingSymbol = symbol;

                messageHandler.removeMessages(MSG_SUBSCRIBE);
                messageHandler.sendEmptyMessageDelayed(MSG_SUBSCRIBE, 1000);
            }

            @Override
            public void onItemClicked(CoinTicker item) {
                // At most ten chips and no duplicate symbols; extra or repeated clicks are
                // ignored.
                if (chipAdapter.getItemCount() >= 10) return;
                if (chipAdapter.contains(item.getSymbol())) return;

                chipAdapter.addItem(item.getSymbol());
                chipList.updateHeight();
                // Appends to the freshly read stored value rather than the field and writes it
                // back, e.g. "BTCUSDT," becomes "BTCUSDT,ETHBUSD,".
                followedCoins = PrefsManager.getInstance(context).get(PrefsManager.KEY_COIN_FOLLOW, String.class) + item.getSymbol() + ",";
                PrefsManager.getInstance(context).put(PrefsManager.KEY_COIN_FOLLOW, followedCoins);
            }
        });
        coinList.setLayoutManager(new LinearLayoutManager(context));
        coinList.setAdapter(marketAdapter);

        apiClientFactory = BinanceApiClientFactory.newInstance();
        // Loads exchange info once; on success every symbol becomes a CoinTicker and the list
        // starts filtered to BUSD with that button highlighted.
        apiClientFactory.newAsyncRestClient()
                .getExchangeInfo(new BinanceApiCallback<ExchangeInfo>() {
            @Override
            public void onResponse(ExchangeInfo response) {
                Log.e(logTag, "load oke");
                List<SymbolInfo> symbols = response.getSymbols();
                List<CoinTicker> tickers = new ArrayList<>();
                for (SymbolInfo symbol : symbols) {
                    tickers.add(new CoinTicker(symbol.getSymbol()));
                }
                // Sorted by CoinTicker's natural order before being handed to the adapter.
                Collections.sort(tickers);
                symbols.clear();
                marketAdapter.setTickers(tickers);
                tickers.clear();
                marketAdapter.getFilter().filter("ends_with" + "BUSD");
                resetButtonColors();
                busdButton.setTextColor(Color.BLUE);
            }

            @Override
            public void onFailure(Throwable cause) {
                cause.printStackTrace();
                Log.e(logTag, "load fail: " + cause.toString());
                // After logging, the failure also goes to the interface's default onFailure.
                BinanceApiCallback.super.onFailure(cause);
            }
        });

        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing removes the quote highlight and restarts a 500 ms countdown; only text
                // left unchanged that long is filtered.
                filterText = s.toString();
                resetButtonColors();

                messageHandler.removeMessages(MSG_FILTER);
                messageHandler.sendEmptyMessageDelayed(MSG_FILTER, 500);
            }
        });

        serviceButton.setOnClickListener(v -> onStartServiceClick(v));

        stopButton.setOnClickListener(v -> onStopServiceClick(v));

        btcButton.setOnClickListener(v -> onBtcClick(v));

        usdtButton.setOnClickListener(v -> onUsdtClick(v));

        busdButton.setOnClickListener(v -> onBusdClick(v));

        ethButton.setOnClickListener(v -> onEthClick(v));

        bnbButton.setOnClickListener(v -> onBnbClick(v));

        // When the service already runs, the start button reads as update, since another
        // startService makes it re-read the followed coins, and stop is shown.
        if (isServiceRunning(context, PriceService.class)) {
            serviceButton.setText(R.string.update);
            stopButton.setVisibility(View.VISIBLE);
        } else {
            serviceButton.setText(R.string.start);
            stopButton.setVisibility(View.GONE);
        }

        // The banner ad is requested only after the ads SDK reports that it has initialised.
        MobileAds.initialize(context, initializationStatus -> onAdsInitialized(initializationStatus));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Nothing to resubscribe until the adapter has reported a symbol.
        if (pendingSymbol.isEmpty()) return;

        // Resubscribes with the same 1000 ms delay used for filter changes.
        messageHandler.removeMessages(MSG_SUBSCRIBE);
        messageHandler.sendEmptyMessageDelayed(MSG_SUBSCRIBE, 1000);
    }

    @Override
    public void onStop() {
        super.onStop();

        // A subscribe still waiting would open a stream that nothing closes; onStart sends it again.
        messageHandler.removeMessages(MSG_SUBSCRIBE);
        // Closing here ends ticker traffic while the activity is not visible.
        try {
            tickerSocket.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void resetButtonColors() {
        bnbButton.setTextColor(Color.BLACK);
        ethButton.setTextColor(Color.BLACK);
        btcButton.setTextColor(Color.BLACK);
        busdButton.setTextColor(Color.BLACK);
        usdtButton.setTextColor(Color.BLACK);
    }
}
