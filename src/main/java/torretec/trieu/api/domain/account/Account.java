/*
 * The account answer; only the balances list is read and other fields are ignored.
 */
package torretec.trieu.api.domain.account;

import java.util.List;

public class Account {
    private List<AssetBalance> balances;

    public List<AssetBalance> getBalances() {
        return balances;
    }
}
