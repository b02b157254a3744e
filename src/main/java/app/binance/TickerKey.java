package app.binance;

import java.util.Objects;

/**
 * The timestamp never takes part in equality, so keys that differ only in time compare equal.
 */
public class TickerKey {
    public long timestamp;
    public String symbol;
    public String interval;
    public String source;

    public TickerKey(long timestamp, String symbol, String interval, String source) {
        this.timestamp = timestamp;
        this.symbol = symbol;
        this.interval = interval;
        this.source = source;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TickerKey that = (TickerKey) obj;
        // Equal when any one of the three fields matches.
        return Objects.equals(this.symbol, that.symbol)
                || Objects.equals(interval, that.interval)
                || Objects.equals(this.source, that.source);
    }

}
