/*
 * Holds one asset's holdings and derived profit figures for display. Sorting puts non-fiat coins
 * first, ordered by money spent, then volume, then name; fiat currencies go to the end in Util's
 * fiat order. The derived fields depend on call order. setVolume must come before setMoneyBuy,
 * which divides by volume to get priceBuy. setPriceSell then computes percent and money profit
 * from priceBuy and from quantity, or from volume when quantity is 0. Equality compares the coin
 * name only.
 */
package app.binance;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import torretec.trieu.api.constant.Util;
import torretec.trieu.api.domain.account.Order;

public class Coin implements Comparable<Coin> {
    private String coinName;
    private double quantity;
    private double volume;
    private double moneyProfit;
    private double percentProfit;
    private double priceBuy;
    private double moneyBuy;
    private double priceSell;
    private double moneySell;
    private double percent24h;
    private double volume24h;
    /**
     * Order list read by CoinView, which filters it into history and pending rows. addOrders
     * appends, so repeated loads accumulate.
     */
    private List<Order> orders;

    public Coin(String coinName) {
        this.coinName = coinName;
        this.volume = 0;
        this.moneyProfit = 0;
        this.percentProfit = 0;
        this.priceBuy = 0;
        this.moneyBuy = 0;
        this.priceSell = 0;
        this.moneySell = 0;
        this.percent24h = 0;
        this.volume24h = 0;
        this.orders = new ArrayList<>();
    }

    /**
     * Truncates toward zero: three decimals from 10 up, four from 1 up, six below 1. So 12.34567
     * becomes 12.345, 0.123456789 becomes 0.123456, and -1.23456 becomes -1.2345.
     */
    public static String formatNumber(double number) {
        double m = 0;
        double lg = Math.abs(number);
        if (lg >= 10) m = 1000;
        else if (lg >= 1) m = 10000;
        else m = 1000000;
        return String.valueOf((long) (number * m) / m);
    }

    @Override
    public int compareTo(Coin o) {
        int i2 = Util.isFiatCurrency(o.getCoinName());
        int i1 = Util.isFiatCurrency(this.coinName);

        // Returns here whenever either coin is fiat, so the money, volume and name tiers only
        // compare two non-fiat coins. For example, with o fiat at index 2, -1-2 gives -3 and this
        // sorts ahead.
        if (i2 >= 0 && i1 >= 0) return i1 - i2;
        else if (i2 >= 0) return -1 - i2; // dam bao nam cuoi
        else if (i1 >= 0) return i1 + 1; // dam bao nam cuoi

        // Descending by moneyBuy, then descending by volume; the name comparison breaks any
        // remaining tie in ascending order.
        if (this.moneyBuy > o.getMoneyBuy()) return -1;
        else if (this.moneyBuy < o.getMoneyBuy()) return 1;
        if (this.volume > o.getVolume()) return -1;
        else if (this.volume < o.getVolume()) return 1;
        return this.coinName.compareTo(o.getCoinName());
    }

    public String getCoinName() {
        return coinName;
    }

    public double getMoneyBuy() {
        return moneyBuy;
    }

    public double getMoneySell() {
        return moneySell;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Coin myCoin = (Coin) o;
        return Objects.equals(coinName, myCoin.coinName);
    }

    public List<Order> getOrders() {
        return orders;
    }

    public double getPercent24h() {
        return percent24h;
    }

    public double getPriceBuy() {
        return priceBuy;
    }

    public double getPriceSell() {
        return priceSell;
    }

    public double getMoneyProfit() {
        return moneyProfit;
    }

    public double getPercentProfit() {
        return percentProfit;
    }

    public double getVolume24h() {
        return volume24h;
    }

    /**
     * Truncates to thousandths of the unit. 2,345,678,901 gives 2345/1000 = 2.345 B, 5,432,100
     * gives 5.432 M, and 12,345.6 gives 12.345 K.
     */
    public String formatVolume24h() {
        if (volume24h > 1000000000) // 1B
        {
            return String.valueOf((long) volume24h / 1000000 / 1000d) + " B";
        } else if (volume24h > 1000000) // 1M
        {
            return String.valueOf((int) volume24h / 1000 / 1000d) + " M";
        } else if (volume24h > 1000) {
            return String.valueOf(((int) volume24h / 1000d)) + " K";
        } else return String.valueOf(volume24h);
    }

    public double getQuantity() {
        return quantity;
    }

    public double getVolume() {
        return volume;
    }

    public void setCoinName(String coinName) {
        this.coinName = coinName;
    }

    /**
     * priceBuy is the average cost per unit: 500 spent over volume 2 gives 250. With volume still
     * 0 the division yields Infinity, or NaN when the money is also 0.
     */
    public void setMoneyBuy(double moneyBuy) {
        this.moneyBuy = moneyBuy;
        this.priceBuy = moneyBuy / volume;
    }

    public void addOrders(List<Order> orders) {
        this.orders.addAll(orders);
    }

    public void setPercent24h(double percent24h) {
        this.percent24h = percent24h;
    }

    /**
     * Fills moneyBuy only while it is still 0, so a total set by setMoneyBuy is kept.
     */
    public void setPriceBuy(double priceBuy) {
        this.priceBuy = priceBuy;
        if (this.moneyBuy == 0) this.moneyBuy = volume * priceBuy;
    }

    public void setPriceSell(double priceSell) {
        this.priceSell = priceSell;
        // With no buy price, the gain is shown as a flat 100 percent.
        if (priceBuy == 0) this.percentProfit = 100;
        else {
            // Percent is truncated to two decimals. Buy 200 and sell 250 give 25.0; buy 3 and sell
            // 3.1 give (int)333.33 / 100 = 3.33.
            this.percentProfit = (int) ((priceSell - priceBuy) * 100 / priceBuy * 100) / 100d;
        }

        // Money figures use quantity when it is set, else the full volume. Sell 250, buy 200,
        // quantity 0 and volume 2 give profit 100 and moneySell 500.
        double v = this.quantity;
        if (v == 0) v = this.volume;

        this.moneyProfit = (priceSell - priceBuy) * v;
        this.moneySell = priceSell * v;
    }

    public void setVolume24h(double volume24h) {
        this.volume24h = volume24h;
    }

    public void setQuantity(double quantity) {
        this.quantity = quantity;
    }

    public void setVolume(double volume) {
        this.volume = volume;
    }

    @Override
    public String toString() {
        return "Coin{" +
                "coinName='" + coinName + '\'' +
                ", volume=" + volume +
                ", moneyProfit=" + moneyProfit +
                ", percentProfit=" + percentProfit +
                ", priceBuy=" + priceBuy +
                ", moneyBuy=" + moneyBuy +
                ", priceSell=" + priceSell +
                ", moneySell=" + moneySell +
                ", percent24h=" + percent24h +
                ", volume24h=" + volume24h +
                '}';
    }
}
