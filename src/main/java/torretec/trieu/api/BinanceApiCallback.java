/*
 * One callback type serves both REST answers and stream messages; implementers need only write
 * onResponse, since onFailure defaults to CallbackDefaults.
 */
package torretec.trieu.api;

import app.callback.CallbackDefaults;

/**
 * Receives the answer of one exchange call, or of each message of a stream.
 */
public interface BinanceApiCallback<T> {
    void onResponse(T response);

    default void onFailure(Throwable cause) {
        CallbackDefaults.onFailure(this, cause);
    }
}
