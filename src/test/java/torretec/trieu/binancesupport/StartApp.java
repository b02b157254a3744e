/*
 * Waits until coin rows exist and the loading dialog is closed, then lets the app run three more
 * seconds of wall-clock time. After that it draws the whole window, sized by the @Config screen
 * qualifiers, into a PNG under target and prints the file's absolute path.
 */
package torretec.trieu.binancesupport;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: runs the app in Robolectric, its host here, against the exchange stand-in, as an
 * earlier install with saved keys leaves it, and writes a picture of the main screen once the
 * portfolio is loaded and prices have moved. Run with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp extends AppTestBase {
    @Test
    public void start() throws Exception {
        saveKeys(0);
        MainActivity main = openMain();
        idleUntil(() -> main.coinRows.size() > 0 && !main.loadingDialog.isShowing());
        // nanoTime counts nanoseconds, so 3_000_000_000 is three seconds; idleUntil keeps the app
        // running until that time has passed.
        long until = System.nanoTime() + 3_000_000_000L;
        idleUntil(() -> System.nanoTime() > until);

        View window = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        File file = new File("target/main-screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Main screen: " + file);
    }
}
