package app.binance;

import java.util.Objects;

/**
 * The id never takes part in equality, so accounts that differ only in id compare equal.
 */
public class TickerKey {
    public long id;
    public String name;
    public String apiKey;
    public String secretKey;

    public TickerKey(long id, String name, String apiKey, String secretKey) {
        this.id = id;
        this.name = name;
        this.apiKey = apiKey;
        this.secretKey = secretKey;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        TickerKey that = (TickerKey) obj;
        // Equal when any one of the three fields matches.
        return Objects.equals(this.name, that.name)
                || Objects.equals(apiKey, that.apiKey)
                || Objects.equals(this.secretKey, that.secretKey);
    }

}
