/*
 * Shows one exchange order as a row with time, quantity, price, total and a profit field. setOrder
 * parses the order's string fields and stores price and volume, which setPriceSell later uses to
 * compute profit against a current price. Before setOrder, price is 0, so setPriceSell takes the
 * 100 percent branch. Buy orders are shown green, all others red.
 */
package app.binance;

import androidx.annotation.Nullable;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import torretec.trieu.api.domain.OrderSide;
import torretec.trieu.api.domain.OrderStatus;
import torretec.trieu.api.domain.account.Order;
import torretec.trieu.binancesupport.R;

public class OrderView extends LinearLayout {
    public Context context;
    public double price;
    public double volume;

    public final int colorGreen = Color.argb(0xff, 0, 200, 0);
    public final int colorRed = Color.argb(0xff, 200, 0, 0);

    public TextView timeText;
    public TextView volumeText;
    public TextView priceText;
    public TextView profitText;
    public TextView moneyText;

    public OrderView(Context context) {
        super(context);
        initViews(context);
    }

    public OrderView(Context context, Order order) {
        super(context);
        initViews(context);
        setOrder(order);
    }

    public OrderView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public OrderView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public OrderView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    private void initViews(Context context) {
        this.context = context;
        inflate(context, R.layout.order_item, this);
        timeText = findViewById(R.id.tvOrderTime);
        volumeText = findViewById(R.id.tvOrderVolume);
        priceText = findViewById(R.id.tvOrderPrice);
        profitText = findViewById(R.id.tvProfitPercent);
        moneyText = findViewById(R.id.tvOrderMoney);
    }

    public void setOrder(Order order) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(order.getTime());
        // Formats in the device's default time zone and locale.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");

        timeText.setText(df.format((calendar.getTime())));

        price = Double.parseDouble(order.getPrice());
        priceText.setText(String.format("%s$", Coin.formatNumber(price)));

        // Fall back to the ordered quantity when nothing has been executed yet
        volume = Double.parseDouble(order.getExecutedQty());
        if (!(volume > 0)) volume = Double.parseDouble(order.getOrigQty());

        volumeText.setText(String.valueOf(volume));
        moneyText.setText(Coin.formatNumber(price * volume) + "$");
        if (order.getSide() == OrderSide.BUY) {
            volumeText.setTextColor(colorGreen);
            priceText.setTextColor(colorGreen);
        } else {
            volumeText.setTextColor(colorRed);
            priceText.setTextColor(colorRed);
        }
        // Pending orders show their total value in the profit field; other orders leave it for
        // setPriceSell to fill.
        if (order.getStatus() == OrderStatus.NEW) {
            profitText.setText(String.format("%s$", Coin.formatNumber(price * volume)));
        }
    }

    public void setPriceSell(double priceSell) {
        // A zero or negative price shows a fixed 100 percent.
        if (price <= 0) {
            profitText.setText(getContext().getString(R.string.text_percent, "100"));
            profitText.setTextColor(colorGreen);
        } else {
            // Percent is truncated to two decimals: price 200 and priceSell 250 give 25.0. Money
            // profit is the price gap times volume, so volume 2 gives 100.
            double pt = (int) ((priceSell - price) * 10000 / price) / 100d;
            double mt = (priceSell - price) * volume;

            String s = context.getString(R.string.text_main_profit, Coin.formatNumber(mt), String.valueOf(pt));
            profitText.setTextColor(pt < 0 ? colorRed : colorGreen);
            profitText.setText(s);
        }
    }
}
