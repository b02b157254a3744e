/*
 * The server-time answer; serverTime stays 0 if the field is absent.
 */
package torretec.trieu.api.domain.general;

public class ServerTime {
    private long serverTime;

    public long getServerTime() {
        return serverTime;
    }
}
