package torretec.trieu.api;

/**
 * Blocking REST client. The app only creates it; every call goes through the async client.
 */
public class BinanceApiRestClient {
}
