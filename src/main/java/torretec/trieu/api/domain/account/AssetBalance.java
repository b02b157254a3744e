/*
 * One asset's balance; the free and locked amounts stay the exchange's decimal strings, so callers
 * parse them.
 */
package torretec.trieu.api.domain.account;

public class AssetBalance {
    private String asset;
    private String free;
    private String locked;

    public String getAsset() {
        return asset;
    }

    public String getFree() {
        return free;
    }

    public String getLocked() {
        return locked;
    }
}
