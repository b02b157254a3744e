/*
 * Renders one Coin as a list row that expands on tap to show that coin's orders. bind must run
 * before any click or update, because every handler reads the coin field. It fills the fields,
 * alternates the background by row index and collapses the details. Tapping toggles the orders
 * panel, whose tabs show filled history or new pending orders, tracked by showingHistory and
 * detailsOpen. A long press toggles the coin's name in a colon-separated hidden list stored in
 * PrefsManager. updatePrices, updatePercent24h and refreshPriceSell let the owner push fresh
 * prices without rebinding.
 */
package app.binance;

import androidx.annotation.Nullable;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Objects;

import torretec.trieu.api.constant.Util;
import torretec.trieu.api.domain.OrderStatus;
import torretec.trieu.api.domain.account.Order;
import torretec.trieu.binancesupport.R;

public class CoinView extends LinearLayout {
    public Context context;
    public LinearLayout ordersLayout;
    public LinearLayout orderListLayout;
    public LinearLayout pendingListLayout;

    public TextView moneyBuyText;
    public TextView moneySellText;
    public TextView moneyProfitText;
    public TextView percent24hText;
    public TextView volume24hText;
    public TextView nameText;
    public TextView priceBuyText;
    public TextView priceSellText;
    public TextView amountBuyText;
    public TextView percentProfitText;
    public TextView amountText;
    public TextView historyOrderText;
    public TextView pendingOrdersText;
    public LinearLayout coinLayout;
    public LinearLayout rootLayout;

    public Coin coin;
    /**
     * Remembers which tab to reopen when the panel expands again; bind resets it to history.
     */
    public boolean showingHistory = true;
    public boolean detailsOpen = false;
    /**
     * Holds only the history rows, so refreshPriceSell can update their profit; pending rows are
     * not tracked here.
     */
    public ArrayList<OrderView> orderViews = new ArrayList<>();

    public final int colorGreen = Color.argb(0xff, 0, 200, 0);
    public final int colorRed = Color.argb(0xff, 200, 0, 0);
    /**
     * Called only on collapse, before the panel is hidden. Only the two-argument constructor sets
     * it.
     */
    public CollapseListener listener;
    /**
     * Names each followed by a colon, for example "ABC:XYZ:". It is reloaded from prefs on every
     * long press.
     */
    public String hiddenCoins = "";

    public interface CollapseListener {
        void onCollapse();
    }

    public CoinView(Context context, CollapseListener listener) {
        super(context);
        this.listener = listener;
        initViews(context);
    }

    /**
     * Hides the bought-amount text and four sections found by id. bind later restores
     * amountBuyText's visibility but not the sections'.
     */
    public void hideSections() {
        this.amountBuyText.setVisibility(GONE);
        findViewById(R.id.ln1).setVisibility(GONE);
        findViewById(R.id.ln2).setVisibility(GONE);
        findViewById(R.id.ln3).setVisibility(GONE);
        findViewById(R.id.ln24h).setVisibility(GONE);
    }

    public void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.item_coin_main, this);
        rootLayout = findViewById(R.id.lnRootView);
        nameText = findViewById(R.id.tvNameCoin);
        amountText = findViewById(R.id.tvAmount);
        amountBuyText = findViewById(R.id.tvAmountBuy);
        priceBuyText = findViewById(R.id.tvPriceBuy);
        priceSellText = findViewById(R.id.tvPriceSell);
        percentProfitText = findViewById(R.id.tvPercentProfit);
        percent24hText = findViewById(R.id.tvPercent24h);
        moneyBuyText = findViewById(R.id.tvMoneyBuy);
        moneySellText = findViewById(R.id.tvMoneySell);
        moneyProfitText = findViewById(R.id.tvMoneyProfit);
        volume24hText = findViewById(R.id.tvVolume24h);
        coinLayout = findViewById(R.id.lnCoin);
        ordersLayout = findViewById(R.id.lnOrders);
        orderListLayout = findViewById(R.id.lnListOrder);
        pendingListLayout = findViewById(R.id.lnListPending);
        historyOrderText = findViewById(R.id.tvHistoryOrder);
        pendingOrdersText = findViewById(R.id.tvOrderPending);

        coinLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fiat rows never expand.
                if (Util.isFiatCurrency(coin.getCoinName()) >= 0) return;
                // A coin with no orders at all shows a toast instead. A list whose orders all fail
                // the tab filters still expands, with no rows.
                if (coin.getOrders().size() <= 0) {
                    Toast.makeText(context, R.string.no_history, Toast.LENGTH_LONG).show();
                    return;
                }

                if (!detailsOpen) {
                    detailsOpen = true;
                    ordersLayout.setVisibility(VISIBLE);
                    // Reopens whichever tab was last selected.
                    if (showingHistory) showHistory();
                    else showPending();
                } else {
                    // Collapsing empties both lists, so the next expand rebuilds rows from the
                    // current orders.
                    listener.onCollapse();
                    detailsOpen = false;
                    ordersLayout.setVisibility(GONE);
                    orderListLayout.setVisibility(GONE);
                    pendingListLayout.setVisibility(GONE);

                    orderListLayout.removeAllViews();
                    pendingListLayout.removeAllViews();
                }
            }
        });

        coinLayout.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                hiddenCoins = PrefsManager.getInstance(context).
                        get(PrefsManager.KEY_COIN_HIDDEN, String.class);
                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog);

                builder.setTitle(R.string.information);
                // The leading ':' lets the first name match the ":name:" pattern too. "ABC" is
                // found in "ABC:XYZ:" but not inside "XABC:".
                boolean hidden = (":" + hiddenCoins).contains(":" + coin.getCoinName() + ":");
                builder.setMessage((hidden ? context.getString(R.string.remove_hide) :
                        context.getString(R.string.hide)) + " " + coin.getCoinName() + "?");

                builder.setNegativeButton(R.string.no, (dialog, which) -> dialog.dismiss());
                builder.setPositiveButton(R.string.yes, (dialog, which) -> {
                    // Removal turns ":ABC:XYZ:" into ":XYZ:" by replacing ":ABC:" with ":", and
                    // substring(1) drops the added colon, leaving "XYZ:".
                    if (hidden)
                        hiddenCoins = (":" + hiddenCoins).replace(":" + coin.getCoinName() + ":", ":").substring(1);
                    else hiddenCoins = hiddenCoins + coin.getCoinName() + ":";

                    PrefsManager.getInstance(context).put(PrefsManager.KEY_COIN_HIDDEN, hiddenCoins);
                    // The row is hidden straight away after the toggle, whichever way it went.
                    rootLayout.setVisibility(GONE);
                    dialog.dismiss();
                });

                builder.create().show();
                return true;
            }
        });

        historyOrderText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showHistory();
            }
        });

        pendingOrdersText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showPending();
            }
        });
    }

    /**
     * id only selects the alternating background: even ids get a light red tint, odd ids a light
     * blue one.
     */
    public void bind(Coin coin, int id) {
        showingHistory = true;
        this.coin = coin;
        nameText.setText(coin.getCoinName());
        amountText.setText(Coin.formatNumber(coin.getVolume()));
        amountBuyText.setText(Coin.formatNumber(coin.getQuantity()));
        priceBuyText.setText(Coin.formatNumber(coin.getPriceBuy()));
        moneyBuyText.setText(String.format("%s$", Coin.formatNumber(coin.getMoneyBuy())));

        if (id % 2 == 0) rootLayout.setBackgroundColor(Color.argb(0xff, 0xff, 240, 240));
        else rootLayout.setBackgroundColor(Color.argb(0xff, 240, 240, 0xff));

        // Both update methods read this.coin, so the field must be assigned above first.
        updatePrices();
        updatePercent24h();

        // A rebound view starts collapsed. The order lists are left as they are; the next expand
        // rebuilds them.
        detailsOpen = false;
        ordersLayout.setVisibility(GONE);
        showingHistory = true;

        // Fiat rows keep only the name and amount visible; other rows show these fields again.
        int visibility = Util.isFiatCurrency(coin.getCoinName()) >= 0 ? GONE : VISIBLE;
        for (View field : new View[]{priceSellText, moneySellText, moneyBuyText, priceBuyText, percent24hText,
                volume24hText, moneyProfitText, percentProfitText, amountBuyText}) field.setVisibility(visibility);
    }

    public void showHistory() {
        pendingListLayout.setVisibility(GONE);
        orderListLayout.setVisibility(VISIBLE);
        showingHistory = true;

        historyOrderText.setTextColor(Color.argb(255, 0, 0, 255));
        pendingOrdersText.setTextColor(Color.argb(255, 0, 0, 0));
        orderListLayout.removeAllViews();
        // orderViews is rebuilt together with the layout, so refreshPriceSell never touches
        // removed rows.
        orderViews.clear();

        for (Order order : coin.getOrders()) {
            // Lists only FILLED orders whose executed quantity times price is at least 1. For
            // example, 0.5 at 3 is 1.5 and shown, while 0.1 at 3 is 0.3 and skipped.
            if (order.getStatus() != OrderStatus.FILLED) continue;

            double worth = Double.parseDouble(order.getExecutedQty()) *
                    Double.parseDouble(order.getPrice());

            if (worth < 1) continue;

            OrderView o = new OrderView(context, order);
            orderViews.add(o);
            orderListLayout.addView(o);
        }
    }

    /**
     * Lists only NEW orders and does not add them to orderViews, so refreshPriceSell leaves these
     * rows alone.
     */
    public void showPending() {
        orderListLayout.setVisibility(GONE);
        pendingListLayout.setVisibility(VISIBLE);
        showingHistory = false;

        pendingOrdersText.setTextColor(Color.argb(255, 0, 0, 255));
        historyOrderText.setTextColor(Color.argb(255, 0, 0, 0));
        pendingListLayout.removeAllViews();

        for (Order order : coin.getOrders()) {
            if (order.getStatus() != OrderStatus.NEW) continue;
            pendingListLayout.addView(new OrderView(context, order));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CoinView coinView = (CoinView) o;
        // Equal when the bound coins are equal, which Coin decides by name alone.
        return Objects.equals(coin, coinView.coin);
    }

    public void updatePercent24h() {
        // Red for a negative 24h change, green for zero or above.
        if (coin.getPercent24h() < 0) percent24hText.setTextColor(colorRed);
        else percent24hText.setTextColor(colorGreen);
        this.percent24hText.setText(context.getString(R.string.text_percent, Coin.formatNumber(coin.getPercent24h())));
        this.volume24hText.setText(coin.formatVolume24h());
    }

    public void refreshPriceSell() {
        // Updates profit only on history rows while the panel is open; nothing happens while
        // collapsed or on the pending tab.
        if (showingHistory && detailsOpen) {
            for (OrderView view : orderViews) {
                view.setPriceSell(coin.getPriceSell());
            }
        }
    }

    public void updatePrices() {
        // Break-even counts as green.
        if (coin.getPriceSell() >= coin.getPriceBuy()) {
            priceSellText.setTextColor(colorGreen);
            moneySellText.setTextColor(colorGreen);
            moneyProfitText.setTextColor(colorGreen);
            percentProfitText.setTextColor(colorGreen);
        } else {
            priceSellText.setTextColor(colorRed);
            moneySellText.setTextColor(colorRed);
            moneyProfitText.setTextColor(colorRed);
            percentProfitText.setTextColor(colorRed);
        }
        priceSellText.setText(Coin.formatNumber(coin.getPriceSell()));
        moneySellText.setText(String.format("%s$", Coin.formatNumber(coin.getMoneySell())));
        moneyProfitText.setText(String.format("%s$", Coin.formatNumber(coin.getMoneyProfit())));
        percentProfitText.setText(context.getString(R.string.text_percent, Coin.formatNumber(coin.getPercentProfit())));
    }

    public CoinView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public CoinView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public CoinView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }
}
