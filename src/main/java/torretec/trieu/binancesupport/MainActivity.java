/*
 * Shows the Binance balances of a chosen account as a list of coin rows, with total cost, market
 * value and profit kept current by a ticker stream. Picking an account in the spinner builds the
 * REST and socket clients and starts a callback chain. It fetches the server time, then the
 * balances, then for each non-fiat coin the order history over each quote asset, computes a cost
 * basis and fetches a USDT price, then renders and subscribes. The chain moves one coin at a time
 * through the shared fields coinIndex, quoteIndex, currentCoin and orders, so one load should run
 * at a time. Interstitial ads may be shown when the view mode changes or a row collapses; the list
 * is rendered again when the ad closes or fails to show.
 */
package torretec.trieu.binancesupport;

import androidx.annotation.NonNull;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.binance.AccountDatabase;
import app.binance.Coin;
import app.binance.CoinView;
import app.binance.PrefsManager;
import app.binance.TickerKey;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import torretec.trieu.api.BinanceApiAsyncRestClient;
import torretec.trieu.api.BinanceApiCallback;
import torretec.trieu.api.BinanceApiClientFactory;
import torretec.trieu.api.BinanceApiRestClient;
import torretec.trieu.api.BinanceApiWebSocketClient;
import torretec.trieu.api.constant.Util;
import torretec.trieu.api.domain.OrderSide;
import torretec.trieu.api.domain.OrderStatus;
import torretec.trieu.api.domain.account.Account;
import torretec.trieu.api.domain.account.AssetBalance;
import torretec.trieu.api.domain.account.Order;
import torretec.trieu.api.domain.account.request.AllOrdersRequest;
import torretec.trieu.api.domain.event.TickerEvent;
import torretec.trieu.api.domain.general.ServerTime;
import torretec.trieu.api.domain.market.TickerPrice;
import torretec.trieu.binancesupport.market.MarketActivity;

public class MainActivity extends AppCompatActivity {

    private final String logTag = "BS/Main";
    public Context activityContext;

    // Ticker stream and REST API clients
    public long serverTime = 0;
    /**
     * serverTime is the exchange clock read by loadAccountInfo, and localSyncTime is the local
     * clock at that moment; fetchOrderHistory adds the local time passed since then to estimate
     * the current server time.
     */
    public long localSyncTime = 0;
    /**
     * The open ticker subscription; it is closed before a new one is opened, on reload, when the
     * placeholder entry is picked and in onStop.
     */
    public Closeable tickerStream;
    public BinanceApiWebSocketClient webSocketClient;
    public BinanceApiAsyncRestClient asyncRestClient;
    public BinanceApiRestClient restClient;

    // Account list UI and repository
    public AlertDialog loadingDialog;
    public AlertDialog retryDialog;
    /**
     * accounts and accountNames are parallel lists that share indexes with the spinner; index 0
     * holds a placeholder with id -1 that means no account is selected.
     */
    public List<TickerKey> accounts;
    public AccountDatabase accountRepository;
    public List<String> accountNames;

    // Coin list UI rendering
    public Spinner accountSpinner;
    public ArrayAdapter<String> accountAdapter;
    public LinearLayout coinListLayout;
    /**
     * Coins of the current account, filled by applyAccountBalances and enriched one at a time by
     * the order and price chain before they are rendered.
     */
    private List<Coin> coins;
    /**
     * Orders gathered for currentCoin across all quote assets; computeCostBasis may rewrite the
     * executed quantity of the buy orders in it.
     */
    public List<Order> orders;
    /**
     * Base asset being processed by the chain, such as "BTC"; fetchCurrentPrice and
     * updateCoinPosition use it once the order history is complete.
     */
    public String currentCoin;

    /**
     * Comma-separated lowercase stream names with a trailing comma, for example
     * "btcusdt,ethusdt,", built by subscribeTickers and reused by startTickerStream.
     */
    public StringBuilder symbolQuery = new StringBuilder();
    /**
     * Totals over the visible non-fiat rows only; renderCoinList resets and recomputes them, and
     * tickerCallback adjusts them incrementally.
     */
    public double totalValue = 0;
    public double totalProfit = 0;
    public double totalCost = 0;
    public TextView sumBuyView, sumMarketView, sumProfitView;

    private InterstitialAd interstitialAd;
    private InterstitialAd getInterstitialAd() {
        return interstitialAd;
    }
    private InterstitialAd setInterstitialAd(InterstitialAd interstitialAd) {
        return this.interstitialAd = interstitialAd;
    }

    // ── Show Mode (full / hidden / not hidden) ──
    public int showMode = -1;
    /**
     * Colon-separated coin codes from the preferences, matched in renderCoinList by wrapping each
     * code in colons, so each entry needs a colon after it.
     */
    public String hiddenCoins = "";
    public Random random;

    // ── Coin rows as View objects ──
    public List<CoinView> coinRows = new ArrayList<>();
    /**
     * Cursors of the load chain: coinIndex points into coins and quoteIndex into quoteAssets; both
     * start at -1 because each step increments before it reads.
     */
    public int coinIndex = -1;
    public int quoteIndex = -1;
    /** Common quote assets to try when fetching order history. */
    public List<String> quoteAssets = Arrays.asList("USDT", "BUSD", "TUSD", "USDC");

    // ── Callback passed to each CoinView; may show the interstitial ad ──
    public CoinView.CollapseListener coinRowListener = new CoinView.CollapseListener() {
        @Override
        public void onCollapse() {
            // The bound passed to nextInt is the current time in milliseconds divided by
            // Integer.MAX_VALUE, and % 9 maps the draw to 0..8; residues 1, 2, 3, 5, 6 and 7 show
            // a loaded ad, while 0, 4 and 8 skip it.
            int rd = random.nextInt((int)(System.currentTimeMillis()/Integer.MAX_VALUE)) % 9;
            if (!(rd == 0 || rd == 4 || rd == 8)) {
                if (getInterstitialAd() != null) {
                        getInterstitialAd().show((Activity) activityContext);
                }
            }
        }
    };

    // ── Ignores ticker updates while the coin list is being rebuilt ──
    public boolean refreshPaused = false;

    // ─── Interstitial Ad ───
    public FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
        private void renderList() {
            renderCoinList();
        }

        @Override
        public void onAdDismissedFullScreenContent() {
            super.onAdDismissedFullScreenContent();
            // The shown ad cannot be shown again, so the field is cleared and another one is
            // loaded 15 seconds later; the list is rendered again because onShowModeChanged leaves
            // rendering to this callback when it shows an ad.
            scheduleAdReload(15000);
            runOnUiThread(() -> renderList());
        }
        @Override
        public void onAdFailedToShowFullScreenContent(@NonNull AdError e) {
            super.onAdFailedToShowFullScreenContent(e);
            // A failed show retries loading after one second and still renders the list, so a mode
            // change never leaves the list stale.
            scheduleAdReload(1000);
            runOnUiThread(() -> renderList());
        }
        @Override
        public void onAdShowedFullScreenContent() {
            super.onAdShowedFullScreenContent();
        }
    };

    public InterstitialAdLoadCallback adLoadCallback = new InterstitialAdLoadCallback() {
        @Override
        public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
            super.onAdLoaded(interstitialAd);
            // The callback is attached right after loading so that dismissal and failure both
            // reach fullScreenCallback.
            setInterstitialAd(interstitialAd);
            getInterstitialAd().setFullScreenContentCallback(fullScreenCallback);
        }
        @Override
        public void onAdFailedToLoad(@NonNull LoadAdError e) {
            super.onAdFailedToLoad(e);
            scheduleAdReload(15000);
        }
    };

    public void scheduleAdReload(long delayMs) {
        // Clearing the field first means getInterstitialAd returns null until the delayed load
        // succeeds, so callers skip showing in the meantime.
        interstitialAd = null;
        new Handler(getMainLooper()).postDelayed(() -> loadAdOnUiThread(), delayMs);
    }

    // BroadcastReceiver for dynamic intent registration
    public BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an id gets -1 and is ignored, which also keeps the placeholder
            // account from being looked up.
            long accountId = intent.getLongExtra("id", -1);

            if (accountId < 0) {
                return;
            }

            TickerKey acc = accountRepository.getAccount(accountId);

            // A new account is appended to both parallel lists so that spinner positions keep
            // matching accounts indexes.
            if ("ADD_ACCOUNT".equals(action)) {
                accounts.add(acc);
                accountNames.add(acc.name);
                accountAdapter.notifyDataSetChanged();
            } else if ("REMOVE_ACCOUNT".equals(action)) {
                int foundAcc = -1;
                int idx = 0;
                // The loop runs to the end, so if an id appears twice the last match is the one
                // removed.
                for (TickerKey ac : accounts) {
                    if (ac.id == accountId) {
                        foundAcc = idx;
                    }
                    idx++;
                }
                if (foundAcc >= 0) {
                    accounts.remove(foundAcc);
                    accountNames.remove(foundAcc);
                    accountAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    public static void refreshAccount(MainActivity host) {
        host.loadAccountInfo();
    }

    public static List getCoins(MainActivity host) {
        return host.coins;
    }

    // ─── Ticker stream ───
    public BinanceApiCallback<TickerEvent> tickerCallback = new BinanceApiCallback<TickerEvent>() {
        @Override
        public void onResponse(TickerEvent event) {
            // Events arrive on the socket's thread. They are handled on the UI thread, where
            // renderCoinList rebuilds coinRows and resets the totals.
            runOnUiThread(() -> {
                // Ignores ticker updates in the second after renderCoinList.
                if (refreshPaused) return;

                String symbol = event.getSymbol();
                // Stream symbols are built as coin plus "usdt", so the base asset is the text
                // before "USDT", for example "ETHUSDT" gives "ETH"; a symbol without "USDT" would
                // make substring throw.
                String coinName = symbol.substring(0, symbol.indexOf("USDT"));

                // Find the matching CoinView and update its Coin data
                for (CoinView cv : coinRows) {
                    if (!cv.coin.getCoinName().equals(coinName)) continue;

                    // Subtract old market value, update, add new
                    totalValue -= cv.coin.getMoneySell();
                    cv.coin.setPriceSell(Double.parseDouble(event.getCurrentDaysClosePrice()));
                    cv.coin.setPercent24h(Double.parseDouble(event.getPriceChangePercent()));
                    cv.coin.setVolume24h(Double.parseDouble(event.getTotalTradedBaseAssetVolume()));
                    totalValue += cv.coin.getMoneySell();
                    // Profit is recomputed from the running totals rather than adjusted, so it
                    // always equals value minus cost after each tick.
                    totalProfit = totalValue - totalCost;

                    // The percentage is truncated to two decimals: profit 12.3456 on cost 100
                    // gives 1234.56, cast to 1234, then 12.34; with zero cost it reads 100.
                    double totalPercent = totalCost != 0 ? (int)(totalProfit * 10000 / totalCost) / 100.0 : 100;

                    // Only the first row with a matching coin name is updated.
                    cv.refreshPriceSell();
                    cv.updatePrices();
                    cv.updatePercent24h();
                    sumMarketView.setText(getString(R.string.text_main_current, Coin.formatNumber(totalValue)));
                    sumProfitView.setText(getString(R.string.text_main_profit, Coin.formatNumber(totalProfit), Coin.formatNumber(totalPercent)));
                    sumProfitView.setTextColor(totalProfit >= 0 ? Color.argb(0xff, 0, 200, 0) : Color.argb(0xff, 200, 0, 0));
                    break;
                }
            });
        }
    };

    public void updateCoinPrice(String coinName, double newPrice) {
        // Only the first coin with the given code is changed; a code not in coins is ignored.
        for (Coin coin : coins) {
            if (coin.getCoinName().equals(coinName)) {
                coin.setPriceSell(newPrice);
                break;
            }
        }
    }

    public void updateCoinPosition(String coinName, double cost, double volume, List<Order> orderList) {
        for (Coin coin : coins) {
            if (coin.getCoinName().equals(coinName)) {
                coin.setMoneyBuy(cost);
                // The average buy price is cost over volume, for example cost 50 for 0.5 coins
                // gives 100; zero volume gives 0 to avoid dividing by zero.
                coin.setPriceBuy(volume != 0 ? cost / volume : 0);
                coin.setQuantity(volume);
                coin.addOrders(orderList);
                break;
            }
        }
    }

    public void clickMarket(View v) {
        startActivity(new Intent(activityContext, MarketActivity.class));
    }

    public void clickReload(View v) {
        // Position 0 is the placeholder, so a reload needs a real account selected.
        if (accountSpinner.getSelectedItemPosition() <= 0) return;

        // Close the ticker stream, then reload the selected account
        if (tickerStream != null) {
            try {
                tickerStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Rows are cleared at once so the old account's values are not shown while the new load
        // runs.
        coinListLayout.removeAllViews();
        initClients(accounts.get(accountSpinner.getSelectedItemPosition()));
        loadAccountInfo();
    }

    public void clickSettings(View v) {
        startActivity(new Intent(activityContext, SettingsActivity.class));
    }

    public void initClients(TickerKey acc) {
        // Each call replaces all three clients, so every later request and stream uses the keys of
        // this account.
        BinanceApiClientFactory factory = BinanceApiClientFactory.newInstance(acc.apiKey, acc.secretKey);
        asyncRestClient = factory.newAsyncRestClient();
        restClient = factory.newRestClient();
        webSocketClient = factory.newWebSocketClient();
    }

    public boolean hideSmallBalance;
    /**
     * Retry rebuilds the clients for the current spinner position and restarts the whole chain
     * from the server time.
     */
    private void onRetryClick(View v) {
        retryDialog.dismiss();
        initClients(accounts.get(accountSpinner.getSelectedItemPosition()));
        loadAccountInfo();
    }

    private void onHideSmallBalanceChanged(CompoundButton buttonView, boolean isChecked) {
        // The choice is saved before rendering so it survives a restart; the filter reads the
        // field, which is set next.
        PrefsManager.getInstance(activityContext).put(PrefsManager.KEY_HIDE_SMALL_BALANCE, isChecked);
        hideSmallBalance = isChecked;
        runOnUiThread(this::renderCoinList);
    }

    private void onShowModeChanged(RadioGroup group, int checkedId) {
        // Radio ids map to 0 for the full list, 1 for hidden coins only and -1 for the default
        // that leaves hidden coins out.
        if (checkedId == R.id.rbFull)
            showMode = 0;
        else if (checkedId == R.id.rbHidden)
            showMode = 1;
        else
            showMode = -1;
        Log.e(logTag, "mode: " + showMode + " " + checkedId);

        PrefsManager.getInstance(activityContext).put(PrefsManager.KEY_SHOW_MODE, showMode);
        hiddenCoins = PrefsManager.getInstance(activityContext).get(PrefsManager.KEY_COIN_HIDDEN, String.class);

        // When the ad is shown, the list is rendered again after it is dismissed or fails to show
        // (see fullScreenCallback). Every other path renders it at once.
        int rd = random.nextInt((int)(System.currentTimeMillis()/Integer.MAX_VALUE)) % 9;
        // Same draw as in coinRowListener: for residues 1, 2, 3, 5, 6 and 7 the ad is shown if one
        // is loaded, and in every other case the list is rendered here.
        if (!(rd == 0 || rd == 4 || rd == 8)) {
            if (getInterstitialAd() != null) {
                getInterstitialAd().show((Activity) activityContext);
            } else {
                runOnUiThread(this::renderCoinList);
            }
        } else {
            runOnUiThread(this::renderCoinList);
        }
    }

    public void fetchOrderHistory(String symbol) {
        // Each call moves to the next quote asset; after the fourth, quoteIndex reaches 4 and the
        // cost basis is computed from everything gathered.
        quoteIndex++;
        if (quoteIndex >= quoteAssets.size()) {
            computeCostBasis();
            return;
        }
        // Elapsed local time since the sync is added to the server time to form the request
        // timestamp.
        long timestampSync = System.currentTimeMillis() - localSyncTime;
        // For "BTC" the pairs asked are BTCUSDT, BTCBUSD, BTCTUSD and BTCUSDC, one after another;
        // both callbacks call back here, so a failing pair only skips its own orders.
        asyncRestClient.getAllOrders(new AllOrdersRequest(symbol + quoteAssets.get(quoteIndex), serverTime + timestampSync), new BinanceApiCallback<List<Order>>() {
            @Override
            public void onResponse(List<Order> response) {
                if (response != null && response.size() > 0) {
                    orders.addAll(response);
                }
                fetchOrderHistory(symbol);
            }
            @Override
            public void onFailure(Throwable cause) {
                Log.e(logTag, "Lỗi thông tin lịch sử lệnh: " + cause.toString());
                fetchOrderHistory(symbol);
            }
        });
    }

    private void selectFirstAccount() {
        // Position 1 is the first saved account because position 0 is the placeholder.
        accountSpinner.setSelection(1);
    }

    /** Subscribes to ticker updates for every non-fiat coin. */
    public void subscribeTickers() {
        symbolQuery = new StringBuilder();
        for (Coin coin: coins) {
            // Fiat codes are skipped because their rows take no price from the stream.
            if (Util.isFiatCurrency(coin.getCoinName()) >= 0) continue;
            symbolQuery.append(coin.getCoinName().toLowerCase()).append("usdt,");
        }
        // The stream of an account shown before is closed, or it would keep feeding the totals.
        if (tickerStream != null) {
            try {
                tickerStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The callback is shared by every subscription and matches events to rows by coin name.
        tickerStream = webSocketClient.onTickerEvent(symbolQuery.toString(), tickerCallback);
    }

    /** Rebuilds the coin rows and the totals from the loaded coins. */
    public void renderCoinList() {
        // Row views are rebuilt from coins each time, so the value changes a tick made to a Coin
        // carry over, while the totals are recomputed from scratch.
        coinRows.clear();
        hiddenCoins = PrefsManager.getInstance(activityContext).get(PrefsManager.KEY_COIN_HIDDEN, String.class);
        // Ticker events are ignored until resumeRefresh runs a second later, so they cannot change
        // the totals while they are rebuilt.
        refreshPaused = true;
        coinListLayout.removeAllViews();
        totalProfit = totalValue = totalCost = 0;

        int idx = 0;
        for (Coin it: coins) {
            // A leading colon is added so the first entry can match: with "BTC:ETH:" the text
            // ":BTC:ETH:" contains ":ETH:", while "TH" would not match.
            boolean hidden = (":" + hiddenCoins).contains(":" + it.getCoinName() + ":");
            // With hideSmallBalance on, a coin stays only if its volume or market value is at
            // least 1 or it is fiat; then mode -1 drops hidden coins, mode 1 keeps only hidden
            // ones and mode 0 keeps all.
            if ((!hideSmallBalance || it.getVolume() >= 1 || it.getMoneySell() >= 1 || Util.isFiatCurrency(it.getCoinName()) >= 0) &&
                    !((showMode == -1 && hidden) || (showMode == 1 && !hidden)))
            {
                // Fiat balances get a row but are left out of the cost and value totals.
                if (Util.isFiatCurrency(it.getCoinName()) < 0) {
                    totalCost += it.getMoneyBuy();
                    totalValue += it.getMoneySell();
                }
                final CoinView cv = new CoinView(activityContext, coinRowListener);
                cv.bind(it, idx);
                // Fiat currencies get a reduced row
                if (Util.isFiatCurrency(it.getCoinName()) >= 0)
                    cv.hideSections();

                // idx counts only the rows shown, so each row is appended and coinRows keeps the
                // same order as the layout.
                coinRows.add(idx, cv);
                coinListLayout.addView(cv, idx);
                coinListLayout.invalidate();
                idx++;
            }
        }

        totalProfit = totalValue - totalCost;
        // Rendering ends a load, so the spinner dialog is closed here if it is up.
        if (loadingDialog.isShowing())
            loadingDialog.dismiss();
        if (idx > 0) {
            // Same two-decimal truncation as the ticker path, but a zero or negative cost reads
            // 100 here; when no row is shown the summary views keep their old text.
            double totalPercent = totalCost > 0 ? (int)(totalProfit * 10000 / totalCost) / 100.0 : 100;
            sumBuyView.setText(getString(R.string.text_main_sum_money, Coin.formatNumber(totalCost)));
            sumMarketView.setText(getString(R.string.text_main_current, Coin.formatNumber(totalValue)));
            sumProfitView.setText(getString(R.string.text_main_profit, Coin.formatNumber(totalProfit), Coin.formatNumber(totalPercent)));
            sumProfitView.setTextColor(totalProfit >= 0 ? Color.argb(0xff, 0, 200, 0) : Color.argb(0xff, 200, 0, 0));
        }
        // Clears refreshPaused one second after the rebuild so ticker updates apply again.
        new Handler(Looper.getMainLooper()).postDelayed(() -> resumeRefresh(), 1000);
    }

    private void resumeRefresh() {
        refreshPaused = false;
    }

    public void fetchPrice(String symbol) {
        asyncRestClient.getPrice(symbol, new BinanceApiCallback<TickerPrice>() {
            @Override
            public void onResponse(TickerPrice response) {
                String coinSymbol = response.getSymbol();
                double price = Double.parseDouble(response.getPrice());
                // The symbol was built as coin plus "USDT", so the text before "USDT" finds the
                // coin, and the chain then moves to the next coin.
                updateCoinPrice(coinSymbol.substring(0, coinSymbol.indexOf("USDT")), price);
                runOnUiThread(() -> advanceCoinPrices(MainActivity.this));
            }
            @Override
            public void onFailure(Throwable cause) {
                Toast.makeText(activityContext, R.string.text_error_get_price, Toast.LENGTH_LONG).show();
                loadingDialog.dismiss();
                retryDialog.show();
            }
        });
    }

    public static void advanceCoinPrices(MainActivity host) {
        host.checkNextCoin();
    }

    private void fetchCurrentPrice() {
        // The price is always asked against USDT, even when the order history came from other
        // quote assets.
        fetchPrice(currentCoin + "USDT");
    }

    private void startTickerStream() {
        // Reopens the stream with the last subscription list; unlike subscribeTickers it does not
        // rebuild that list or close an earlier stream.
        tickerStream = webSocketClient.onTickerEvent(symbolQuery.toString(), tickerCallback);
    }

    private void loadBannerAd(InitializationStatus initializationStatus) {
        // Load AdBanner
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
        // The first interstitial is loaded two seconds after the SDK finishes initializing.
        scheduleAdReload(2000);
    }

    private void loadInterstitialAd() {
        InterstitialAd.load(activityContext, getString(R.string.ads_interstitial), new AdRequest.Builder().build(), adLoadCallback);
    }

    private void loadAdOnUiThread() {
        runOnUiThread(() -> loadInterstitialAd());
    }

    public void applyAccountBalances(Account account) {
        for (AssetBalance bb : account.getBalances()) {
            // Free and locked amounts are added, so balances held in open orders count too; assets
            // with zero total get no Coin.
            double volume = Double.parseDouble(bb.getFree()) + Double.parseDouble(bb.getLocked());
            // Nếu khối lượng tiền mã >0 thì tạo một đối tượng coin
            if (volume > 0f) {
                String coinName = bb.getAsset();
                Log.e("trieudola", "coin: " + coinName + " volume: " + volume);

                // Skip assets whose code starts with "LD"
                if (coinName.startsWith("LD")) {
                    continue;
                }
                Coin coin = new Coin(coinName);
                coin.setVolume(volume);
                coins.add(coin);
            }
        }

        // Resets the coin cursor so the chain starts at the first coin; checkNextCoin increments
        // it to 0.
        coinIndex = -1;
        runOnUiThread(() -> checkNextCoin());
    }

    private void checkOrders(String symbol) {
        Log.e(logTag, "checkOrder: " + symbol);
        currentCoin = symbol;
        if (orders == null) {
            orders = new ArrayList<>();
        }
        // Orders from the previous coin are discarded so each coin's cost basis uses only its own
        // history.
        orders.clear();
        quoteIndex = -1;
        fetchOrderHistory(symbol);
    }

    public void computeCostBasis() {
        if (orders.size() > 0) {
            // Open orders are collected apart and attached to the coin at the end without
            // affecting the cost.
            List<Order> ops = new ArrayList<>(); // Lệnh treo
            List<Order> bs = new ArrayList<>();

            // Phân loại: lệnh còn treo lưu vào mảng "Lệnh treo"
            // Phân loại các lệnh mua đã thực hiện vào mảng chờ
            for(Order data: orders) {
                // Orders are walked in the order they were gathered, grouped by quote asset in
                // quoteAssets order; only filled and new orders are used.
                if (data.getStatus() == OrderStatus.FILLED) {
                    if (data.getSide() == OrderSide.BUY) {
                        bs.add(data);
                    } else if (data.getSide() == OrderSide.SELL) {
                        // Each filled sell uses up buy quantity starting from the cheapest buy
                        // seen so far; a sell with no earlier buy in the list is dropped.
                        double sellQty = Double.parseDouble(data.getExecutedQty());
                        if (bs.size() > 0) {
                            // Duyệt qua các lệnh mua, lọc ra lệnh có giá mua thấp nhất
                            // Bađ trừ vào số lượng đã thực hiện của lệnh mua, cho đến khi hết
                            // khối lượng bán đã thực hiện
                            while(sellQty > 0 && bs.size() > 0) {
                                // Tìm lệnh mua có giá thấp nhất
                                Order minB = bs.get(0);
                                // Example: buys of 1 at 100 and 2 at 80, then a sell of 2.5; the
                                // 80 buy is used up first, leaving 0.5 to sell, then the 100 buy
                                // keeps 0.5, so the cost is 50 for 0.5 coins.
                                double minBP = Double.parseDouble(minB.getPrice());
                                int idx = 0;
                                for(int i = 0; i < bs.size(); i++) {
                                    Order b = bs.get(i);
                                    double bP = Double.parseDouble(b.getPrice());
                                    if (bP < minBP) {
                                        minBP = bP;
                                        minB = b;
                                        idx = i;
                                    }
                                }

                                double bQty = Double.parseDouble(minB.getExecutedQty());
                                // A buy the sell fully covers is removed and the search repeats
                                // for the rest of the sell quantity.
                                if ((sellQty - bQty) >= 0) {
                                    sellQty -= bQty;
                                    bs.remove(idx);
                                } else {
                                    // A partly used buy keeps its remainder by rewriting its
                                    // executed quantity, which changes the Order object in orders.
                                    bs.get(idx).setExecutedQty(String.valueOf(bQty - sellQty));
                                    sellQty = 0;
                                }
                            }
                        }
                    }
                } else if (data.getStatus() == OrderStatus.NEW) {
                    // NEW orders are only listed; they do not change cost or volume.
                    ops.add(data);
                }
            }

            // Remaining buys give volume as the sum of quantities and cost as the sum of price
            // times quantity.
            if (bs.size() > 0) {
                double sumVolume = 0;
                double sumCost = 0;

                for (Order b : bs) {
                    double bp = Double.parseDouble(b.getPrice());
                    double bv = Double.parseDouble(b.getExecutedQty());
                    sumVolume += bv;
                    sumCost += bp * bv;
                }
                // Open orders are appended after the remaining buys, so the coin gets both lists
                // through addOrders.
                bs.addAll(ops);
                updateCoinPosition(currentCoin, sumCost, sumVolume, bs);
                runOnUiThread(() -> fetchCurrentPrice());
            } else {
                // With no remaining buys the coin keeps no cost basis and its price is not fetched
                // before moving on.
                runOnUiThread(() -> checkNextCoin());
            }
        } else {
            runOnUiThread(() -> checkNextCoin());
        }
    }

    private void checkNextCoin() {
        coinIndex++;
        // When every coin is done the list is sorted by Coin's own ordering, then rendered and
        // subscribed.
        if (coinIndex >= coins.size()) {
            Collections.sort(coins);
            runOnUiThread(() -> renderAndSubscribe());
            return;
        }

        Coin coin = coins.get(coinIndex);
        Log.e("trieudola", "checkPrices index: " + coinIndex + "/" + coins.size() + " coin: " + coin.getCoinName());
        if (Util.isFiatCurrency(coin.getCoinName()) >= 0) {
            // Fiat coins skip the order and price requests; the recursive call moves the cursor
            // again.
            checkNextCoin();
        } else {
            checkOrders(coin.getCoinName());
        }
    }

    /** Renders the coin list, then subscribes to ticker updates for it */
    private void renderAndSubscribe() {
        renderCoinList();
        subscribeTickers();
    }

    private void selectFirstAccountOnUiThread() {
        runOnUiThread(() -> selectFirstAccount());
    }

    private void loadAccountInfo() {
        coins.clear();
        loadingDialog.show();
        asyncRestClient.getServerTime(new BinanceApiCallback<ServerTime>() {
            private void fetchAccount() {
                // The account request passes the server time read just before rather than the
                // local clock.
                asyncRestClient.getAccount(60000L, serverTime, new BinanceApiCallback<Account>() {
                    @Override
                    public void onResponse(Account response) {
                        applyAccountBalances(response);
                    }
                    @Override
                    public void onFailure(Throwable cause) {
                        Log.e(logTag, "Unable get account information: " + cause.toString());
                        Toast.makeText(activityContext, R.string.text_unable_load_acc, Toast.LENGTH_LONG).show();
                        loadingDialog.dismiss();
                        retryDialog.show();
                    }
                });
            }
            @Override
            public void onResponse(ServerTime response) {
                // Both clocks are stored together so later requests can work out the current
                // server time.
                localSyncTime = System.currentTimeMillis();
                serverTime = response.getServerTime();
                Log.e(logTag, "time: " + localSyncTime + " " + serverTime);
                runOnUiThread(() -> fetchAccount());
            }
            @Override
            public void onFailure(Throwable cause) {
                Log.e(logTag, "Unable connect to server" + cause.toString());
                Toast.makeText(activityContext, R.string.text_unable_connect, Toast.LENGTH_LONG).show();
                loadingDialog.dismiss();
                retryDialog.show();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        activityContext = this;

        coinListLayout = findViewById(R.id.lnListCoin);
        accountSpinner = findViewById(R.id.spAccount);
        sumBuyView = findViewById(R.id.tvSumBuy);
        sumMarketView = findViewById(R.id.tvSumMarket);
        sumProfitView = findViewById(R.id.tvSumProfit);

        CheckBox cbHideSmallBalance = findViewById(R.id.cbHide);
        cbHideSmallBalance.setChecked(PrefsManager.getInstance(activityContext).get(PrefsManager.KEY_HIDE_SMALL_BALANCE, Boolean.class));
        hideSmallBalance = cbHideSmallBalance.isChecked();
        cbHideSmallBalance.setOnCheckedChangeListener((buttonView, isChecked) -> onHideSmallBalanceChanged(buttonView, isChecked));

        // ── Initialize coin show mode from PrefsManager ──
        showMode = PrefsManager.getInstance(activityContext).get(PrefsManager.KEY_SHOW_MODE, Integer.class);
        hiddenCoins = PrefsManager.getInstance(activityContext).get(PrefsManager.KEY_COIN_HIDDEN, String.class);
        // The saved mode picks the radio button before the listener is attached, so restoring it
        // does not trigger onShowModeChanged.
        if (showMode == -1) {
            ((RadioButton) findViewById(R.id.rbNotHidden)).setChecked(true);
        } else if (showMode == 0) {
            ((RadioButton) findViewById(R.id.rbFull)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.rbHidden)).setChecked(true);
        }
        // Không ẩn | Toàn bộ danh sách mã tiền | Chỉ hiện các mã ẩn
        RadioGroup rgMode = findViewById(R.id.rgMode);
        rgMode.setOnCheckedChangeListener((group, checkedId) -> onShowModeChanged(group, checkedId));

        accountRepository = new AccountDatabase(activityContext);
        accounts = new ArrayList<>();
        accountNames = new ArrayList<>();
        accountRepository.loadAccounts(accounts, accountNames);
        // The placeholder is put in at index 0 of both lists so spinner position 0 means no
        // account.
        accounts.add(0, new TickerKey(-1L, getString(R.string.text_select_account), "", ""));
        accountNames.add(0, getString(R.string.text_select_account));

        accountAdapter = new ArrayAdapter<>(activityContext, android.R.layout.simple_spinner_dropdown_item, accountNames);
        accountSpinner.setAdapter(accountAdapter);
        accountSpinner.setSelection(0);
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The placeholder closes the stream and clears coins, rows, the subscription list
                // and the totals text.
                if (i < 1) {
                    if (tickerStream != null) {
                        try {
                            tickerStream.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    coinListLayout.removeAllViews();
                    MainActivity.getCoins(MainActivity.this).clear();
                    symbolQuery.delete(0, symbolQuery.length());
                    sumBuyView.setText("");
                    sumMarketView.setText("");
                    sumProfitView.setText("");
                } else {
                    initClients(accounts.get(i));
                    refreshAccount(MainActivity.this);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {}
        });

        coins = new ArrayList<>();

        AlertDialog.Builder builder = new AlertDialog.Builder(activityContext, R.style.MyDialog);
        ProgressBar pb = new ProgressBar(activityContext, null, android.R.attr.progressBarStyle);
        builder.setView(pb);
        builder.setCancelable(false);
        loadingDialog = builder.create();

        AlertDialog.Builder retryBuilder = new AlertDialog.Builder(activityContext, R.style.MyDialog);
        Button retryButton = new Button(activityContext);
        retryButton.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        retryButton.setText(R.string.text_reload);
        retryButton.setOnClickListener(v -> onRetryClick(v));
        retryBuilder.setView(retryButton);
        retryBuilder.setCancelable(true);
        retryDialog = retryBuilder.create();

        // Register broadcast receiver for account changes
        IntentFilter filter = new IntentFilter();
        filter.addAction("ADD_ACCOUNT");
        filter.addAction("REMOVE_ACCOUNT");
        // Not exported, so the ADD_ACCOUNT and REMOVE_ACCOUNT actions are received only from
        // inside the app.
        ContextCompat.registerReceiver(this, accountReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

        random = new Random();

        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activityContext, initializationStatus -> loadBannerAd(initializationStatus));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregister the account receiver
        unregisterReceiver(accountReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // A size of 2 means one saved account besides the placeholder, which is selected after 600
        // ms if nothing is chosen yet.
        if (accounts.size() == 2 && accountSpinner.getSelectedItemPosition() == 0) {
            new Handler(getMainLooper()).postDelayed(() -> selectFirstAccountOnUiThread(), 600);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The stream is reopened only when rows are already shown, because onStop closed it.
        if (coinListLayout.getChildCount() > 0) {
            new Handler().postDelayed(() -> startTickerStream(), 500);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        try {
            // Closing the stream on stop means no ticker events reach the list while the activity
            // is not visible.
            if (tickerStream != null) {
                tickerStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
