/*
 * Static failure hook that takes a callback and throwable and leaves both untouched.
 */
package app.callback;

import torretec.trieu.api.BinanceApiCallback;

public final class CallbackDefaults {
    public static void onFailure(final BinanceApiCallback callback, final Throwable throwable) {
    }
}
