/*
 * Base class for the activity tests. It starts one ExchangeServer per test class, points both
 * client URLs at it, clears the PrefsManager singleton before each test, and offers helpers to
 * save keys, open MainActivity and wait on the main looper. Tests must poll through idleUntil,
 * because answers arrive on OkHttp threads but are delivered to the paused main looper.
 */
package torretec.trieu.binancesupport;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.binance.PrefsManager;
import standin.ExchangeServer;

/**
 * Runs the app in Robolectric against the exchange stand-in, which each test class starts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    static ExchangeServer exchange;

    @BeforeClass
    public static void startExchange() throws Exception {
        exchange = new ExchangeServer();
        exchange.start();
        // These are set before any activity runs, since the factory reads these properties each
        // time it builds a client.
        System.setProperty("exchange.api.url", exchange.apiUrl());
        System.setProperty("exchange.stream.url", exchange.streamUrl());
    }

    @AfterClass
    public static void stopExchange() throws Exception {
        exchange.stop();
    }

    @Before
    public void freshApp() throws Exception {
        // Each test has a new application: the shared PrefsManager must not keep the last one's.
        java.lang.reflect.Field instance = PrefsManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so null is passed as the instance.
        instance.set(null, null);
    }

    static PrefsManager prefs() {
        return PrefsManager.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Keys saved as an earlier install leaves them; MainActivity makes them its first account. */
    static void saveKeys(int account) {
        // account selects one of the server's key pairs; openLoaded uses pair 0.
        prefs().put(PrefsManager.KEY_API_KEY, exchange.apiKey(account));
        prefs().put(PrefsManager.KEY_SECRET_KEY, exchange.secret(account));
    }

    static MainActivity openMain() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** Lets the main looper and its clock run until done holds, for at most 20 s. */
    static void idleUntil(BooleanSupplier done) {
        long end = System.nanoTime() + 20_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > end) fail("timed out");
            // Each round advances the looper's clock by 100 ms and runs what is due, then sleeps
            // 20 ms of real time so network threads can post more work.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            sleep(20);
        }
    }

    /** Waits in real time: network and worker threads run while the main looper stands still. */
    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
