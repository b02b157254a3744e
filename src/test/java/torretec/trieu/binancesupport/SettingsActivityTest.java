/*
 * Drives SettingsActivity as a user would: saving an account from its three fields, deleting one
 * by long press and confirmation, and filling the fields from a QR code that is either picked as a
 * picture or seen by the camera. QR pictures are drawn with ZXing into temporary PNG files. The
 * camera reads the file named by the camera.image property, which tests set before scanning and
 * the @After step clears. Saves and deletes are also checked in a MainActivity opened beforehand.
 */
package torretec.trieu.binancesupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.google.mlkit.common.sdkinternal.MlKitContext;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics gives real Bitmap pixels and PNG encoding under Robolectric, which drawing and
 * reading the QR pictures needs.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest extends AppTestBase {

    @Before
    public void startMlKit() {
        // What ML Kit's content provider does when the app starts.
        MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
    }

    @After
    public void cameraSeesNothing() {
        // Otherwise a picture set by one test would be what the camera sees in the next; with no
        // property it sees nothing.
        System.clearProperty("camera.image");
    }

    private static SettingsActivity openSettings() {
        return Robolectric.buildActivity(SettingsActivity.class).setup().get();
    }

    private static void fill(SettingsActivity settings, String name, String apiKey, String secret) {
        settings.accountNameField.setText(name);
        settings.apiKeyField.setText(apiKey);
        settings.secretKeyField.setText(secret);
    }

    /** A picture of the QR code that the exchange's site shows for an API key. */
    private static File qrPicture() throws Exception {
        return qrPicture("{\"apiKey\":\"qrKey\",\"secretKey\":\"qrSecret\",\"comment\":\"From QR\"}");
    }

    /** The same for a key saved without a comment. */
    private static File plainQrPicture() throws Exception {
        return qrPicture("{\"apiKey\":\"plainKey\",\"secretKey\":\"plainSecret\"}");
    }

    /**
     * Paints the 240x240 QR matrix pixel by pixel, set bits black, and saves it as a lossless PNG
     * in a new temp file.
     */
    private static File qrPicture(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap picture = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 240; x++) {
            for (int y = 0; y < 240; y++) picture.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
        }
        File file = File.createTempFile("qrcode", ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static void assertFilledFromQr(SettingsActivity settings) {
        assertEquals("From QR", settings.accountNameField.getText().toString());
        assertEquals("qrKey", settings.apiKeyField.getText().toString());
        assertEquals("qrSecret", settings.secretKeyField.getText().toString());
    }

    private static void assertFilledFromPlainQr(SettingsActivity settings) {
        // The fields still hold the earlier QR's values, so a non-empty check would pass at once;
        // the wait is for the new key.
        idleUntil(() -> settings.apiKeyField.getText().toString().equals("plainKey"));
        // A code without a comment clears the account name rather than leaving the earlier From
        // QR.
        assertEquals("", settings.accountNameField.getText().toString());
        assertEquals("plainSecret", settings.secretKeyField.getText().toString());
    }

    @Test
    public void addingAnAccount() {
        MainActivity main = openMain();
        SettingsActivity settings = openSettings();
        // Saving with all fields empty gives the please_input_info prompt.
        settings.saveAccount(null);
        assertEquals(settings.getString(R.string.please_input_info), ShadowToast.getTextOfLatestToast());

        fill(settings, "Second", exchange.apiKey(1), exchange.secret(1));
        settings.saveAccount(null);
        // The wait ends when the MainActivity opened first lists the new name.
        idleUntil(() -> main.accountNames.contains("Second"));
        assertEquals(settings.getString(R.string.connected_acc), ShadowToast.getTextOfLatestToast());
        assertEquals(1, settings.accounts.size());
        // The account list and the database agree: the stored key is the one entered.
        assertEquals(exchange.apiKey(1), settings.accountDatabase.getAccount(settings.accounts.get(0).id).apiKey);

        fill(settings, "Other name", exchange.apiKey(1), "other secret");
        settings.saveAccount(null);
        // Reusing the saved API key with another name and secret is expected to fail as invalid
        // and to leave one account.
        assertEquals(settings.getString(R.string.acc_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals(1, settings.accounts.size());
    }

    @Test
    public void deletingAnAccount() {
        saveKeys(0);
        MainActivity main = openMain();
        SettingsActivity settings = openSettings();
        settings.accountListView.getOnItemLongClickListener().onItemLongClick(settings.accountListView, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Main's names are expected to shrink to one, not to zero, once the saved account is gone.
        idleUntil(() -> main.accountNames.size() == 1);
        assertTrue(settings.accounts.isEmpty());
        assertTrue(settings.accountListView.getAdapter().isEmpty());
        // A newly opened settings screen finds none either, so the delete reached storage and not
        // only this list.
        assertEquals(0, openSettings().accounts.size());
    }

    @Test
    public void qrPictureFillsTheAccount() throws Exception {
        SettingsActivity settings = openSettings();
        settings.imageQR(null);
        // imageQR only starts a chooser; the test takes its intent and answers it with a file Uri
        // as the picked picture.
        Intent chooser = shadowOf(settings).getNextStartedActivityForResult().intent;
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(qrPicture())));
        idleUntil(() -> settings.apiKeyField.length() > 0);
        assertFilledFromQr(settings);

        // A second answer to the same chooser, without calling imageQR again, replaces all three
        // fields.
        shadowOf(settings).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(plainQrPicture())));
        assertFilledFromPlainQr(settings);
    }

    @Test
    public void cameraScanFillsTheAccountUnlessDenied() throws Exception {
        SettingsActivity settings = openSettings();
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        settings.scanQR(null);
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        // Robolectric records the permission request without answering it, so the test delivers
        // the denial itself.
        settings.onRequestPermissionsResult(1506, asked, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(settings.getString(R.string.text_no_camera_permission), ShadowToast.getTextOfLatestToast());

        // Set before scanQR, since the camera decodes the picture when it is bound.
        System.setProperty("camera.image", qrPicture().getPath());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        settings.scanQR(null);
        idleUntil(() -> settings.apiKeyField.length() > 0);
        assertFilledFromQr(settings);
        // The preview is hidden once a code has been read.
        assertEquals(View.GONE, settings.previewView.getVisibility());

        System.setProperty("camera.image", plainQrPicture().getPath());
        settings.scanQR(null);
        assertFilledFromPlainQr(settings);
    }
}
