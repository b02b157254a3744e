/*
 * Manages the stored exchange accounts: it lists saved accounts, deletes one on long press after a
 * yes/no dialog, and adds one from the three text fields once a ping made with those keys answers.
 * The fields can be filled from a JSON QR code, either picked as an image or read live from the
 * back camera through CameraX and ML Kit. Adds and deletes keep the database, the accounts list
 * and the names list in step by index, and announce each change by broadcast with the row id. The
 * camera path asks for permission first, then binds a preview and an analyzer whose frames come
 * back through onImageProxy.
 */
package torretec.trieu.binancesupport;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.Image;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import app.binance.AccountDatabase;
import app.binance.PreviewSurfaceAdapter;
import app.binance.TickerKey;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import torretec.trieu.api.BinanceApiAsyncRestClient;
import torretec.trieu.api.BinanceApiCallback;
import torretec.trieu.api.BinanceApiClientFactory;

public class SettingsActivity extends AppCompatActivity {

    public EditText apiKeyField, secretKeyField, accountNameField;
    public ListView accountListView;
    private BinanceApiClientFactory clientFactory;
    public BinanceApiAsyncRestClient asyncRestClient;
    public AccountDatabase accountDatabase;
    /**
     * Parallel to accountNames: entry i of one is entry i of the other, so every add or remove
     * touches both, then calls notifyDataSetChanged.
     */
    public List<TickerKey> accounts;
    public List<String> accountNames;
    public ArrayAdapter<String> accountAdapter;
    public Context context;
    public PreviewView previewView;
    /**
     * Completes on its own schedule, so startCamera reads it only from the listener added in
     * showCameraPreview.
     */
    public ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ExecutorService cameraExecutor;
    public String TAG  =  "BS/Settings";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        context = this;

        apiKeyField = findViewById(R.id.edApiKey);
        secretKeyField = findViewById(R.id.edSecretKey);
        accountNameField = findViewById(R.id.edAccountName);
        accountListView = findViewById(R.id.lvAccount);
        accountDatabase = new AccountDatabase(context);
        accounts = new ArrayList<>();
        accountNames = new ArrayList<>();
        // Both lists start empty and are handed to loadAccounts before the adapter wraps them.
        accountDatabase.loadAccounts(accounts, accountNames);
        // The adapter wraps accountNames itself rather than a copy, so later edits to that list
        // show once notifyDataSetChanged is called.
        accountAdapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_dropdown_item, accountNames);
        accountListView.setAdapter(accountAdapter);

        accountListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int i, long l) {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.ThemeOverlay_AppCompat_Dialog);
                alertDialog.setMessage(R.string.text_delete_account);
                alertDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                    }
                });
                alertDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        // The row id is read before removal, since afterwards index i points at a
                        // different account or past the end.
                        long id = accounts.get(i).id;
                        accountDatabase.deleteAccount(id);
                        accountNames.remove(i);
                        accounts.remove(i);
                        accountAdapter.notifyDataSetChanged();
                        // Listeners for REMOVE_ACCOUNT get the deleted row id, matching the
                        // ADD_ACCOUNT broadcast in saveAccount.
                        Intent intent = new Intent("REMOVE_ACCOUNT");
                        intent.putExtra("id", id);
                        context.sendBroadcast(intent);
                    }
                });
                alertDialog.create().show();
                return true;
            }
        });

    }

    /**
     * Offers a chooser of content pickers plus a gallery pick; the chosen image comes back to
     * onActivityResult under request code 1506.
     */
    public void imageQR(View view) {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        Intent pickIntent = new Intent(Intent.ACTION_PICK);
        pickIntent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        Intent chooserIntent = Intent.createChooser(intent, "Select Image");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] {pickIntent});
        startActivityForResult(chooserIntent, 1506);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            this.finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Code 1506 is the number scanQR passes when asking for the camera permission.
        if (requestCode == 1506) {
            //If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showCameraPreview();
            } else {
                Toast.makeText(context, R.string.text_no_camera_permission, Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Without a result Intent there is no image URI to read, so every request code ends here.
        if (data == null) {
            return;
        }
        if (requestCode == 1506) {
            InputImage image;

            try {
                // Throws IOException when the URI cannot be opened, which shows the error toast
                // below.
                image = InputImage.fromFilePath(context, data.getData());

                // Pass image to an ML Kit Vision API
                BarcodeScanner scanner = BarcodeScanning.getClient();

                // Only success is handled; the barcode list then goes to handleImageBarcodes,
                // which fills the fields.
                scanner.process(image)
                        .addOnSuccessListener(barcodes -> {
                            // Task completed successfully
                            handleImageBarcodes(barcodes);
                        });

            } catch (IOException e) {
                Toast.makeText(context, R.string.error_qr_from_image, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }

        }

    }

    /**
     * Checks that all three fields are filled and the account is new, then pings with the given
     * keys and saves only after that ping succeeds.
     */
    public void saveAccount(View view) {
        String apiKey = apiKeyField.getText().toString();
        String secretKey = secretKeyField.getText().toString();
        String accountName = accountNameField.getText().toString();

        if (TextUtils.isEmpty(accountName) || TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(secretKey)) {
            Toast.makeText(context, R.string.please_input_info, Toast.LENGTH_LONG).show();
            return;
        }

        // Built with id -1; after insert the stored copy is read back by its real id.
        final TickerKey account = new TickerKey(-1, accountName, apiKey, secretKey);

        // The duplicate test relies on TickerKey's equals and runs before any network call.
        if (accounts.contains(account)) {
            Toast.makeText(context, R.string.acc_invalid, Toast.LENGTH_LONG).show();
            return;
        }

        // A fresh client is made per save, built from the keys just typed, so the ping tests those
        // keys.
        clientFactory  =  BinanceApiClientFactory.newInstance(apiKey, secretKey);
        asyncRestClient  =  clientFactory.newAsyncRestClient();
        Toast.makeText(context, R.string.checking_acc, Toast.LENGTH_LONG).show();
        asyncRestClient.ping(new BinanceApiCallback<Void>() {
            @Override
            public void onResponse(Void response) {
                Toast.makeText(context, R.string.connected_acc, Toast.LENGTH_LONG).show();
                long id = accountDatabase.insertAccount(account);
                // A negative id means the insert gave no row, so the lists and broadcast are
                // skipped.
                if (id >= 0) {
                    accounts.add(accountDatabase.getAccount(id));
                    accountNames.add(accountName);
                    accountAdapter.notifyDataSetChanged();
                    Intent intent = new Intent("ADD_ACCOUNT");
                    intent.putExtra("id", id);
                    context.sendBroadcast(intent);
                }
            }
        });
    }

    /**
     * With the permission already granted the preview starts at once; otherwise
     * onRequestPermissionsResult starts it after a grant.
     */
    public void scanQR(View view) {

        // check permission first
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions((Activity) context, new String[]{Manifest.permission.CAMERA}, 1506);
        } else {
            showCameraPreview();
        }

    }

    @SuppressLint("UnsafeOptInUsageError")
    public void showCameraPreview() {
        // Looked up once and reused on later scans.
        if (previewView == null) {
            previewView = findViewById(R.id.scanPreview);
        }
        previewView.setVisibility(View.VISIBLE);
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        // The listener runs on the main thread after the future completes, so the camera is bound
        // from the UI thread.
        cameraProviderFuture.addListener(() -> {
            startCamera();
        }, ContextCompat.getMainExecutor(context));

    }

    private void startCamera() {
        try  {
            Log.e(TAG, "camera run");
            // Does not wait, because this runs only after the future has completed.
            ProcessCameraProvider cameraProvider  =  cameraProviderFuture.get();
            if (cameraProvider != null) {
                Preview preview  =  new Preview.Builder().build();
                // Takes the rotation from the screen so preview frames match the device
                // orientation.
                int rotation  =  previewView.getDisplay().getRotation();
                preview.setTargetRotation(rotation);
                CameraSelector cameraSelector  =  new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                        .build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                // Preview and analysis are bound in two calls with the same back-camera selector
                // and this activity's lifecycle.
                cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview);


                // One single-thread executor, made on the first call, serves every scan, so frames
                // are handled one at a time and no thread is left behind.
                if (cameraExecutor == null) cameraExecutor = Executors.newSingleThreadExecutor();
                ImageAnalysis imageAnalysis =
                        new ImageAnalysis.Builder()
                                .build();
                imageAnalysis.setTargetRotation(previewView.getDisplay().getRotation());

                // The adapter receives the provider and both use cases so a successful scan can
                // unbind them.
                imageAnalysis.setAnalyzer(cameraExecutor,
                        new PreviewSurfaceAdapter(this, cameraProvider, imageAnalysis, preview));
                cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, imageAnalysis);
            }
        } catch (IllegalArgumentException | InterruptedException | ExecutionException ignored) {
        }

    }

    // Called by the image analyzer for every camera frame.
    public void onImageProxy(ProcessCameraProvider cameraProvider, ImageAnalysis imageAnalysis, Preview preview, ImageProxy imageProxy) {
        scanImageProxy(cameraProvider, imageAnalysis, preview, imageProxy);
    }

    /**
     * Turns one camera frame into an ML Kit image and scans it for barcodes.
     */
    private void scanImageProxy(ProcessCameraProvider cameraProvider, ImageAnalysis imageAnalysis, Preview preview, ImageProxy imageProxy) {

        BarcodeScanner scanner = BarcodeScanning.getClient();

        @SuppressLint("UnsafeExperimentalUsageError") Image mediaImage = imageProxy.getImage();
        if (mediaImage == null) {
            return;
        }
        // The frame's rotation is passed along so ML Kit reads the code upright.
        InputImage image = InputImage.fromMediaImage(mediaImage, imageProxy.getImageInfo().getRotationDegrees());


        scanner.process(image).addOnSuccessListener(barcodes -> {
            handleLiveBarcodes(cameraProvider, imageAnalysis, preview, barcodes);

        })
                .addOnCompleteListener(details -> {
                    imageProxy.close();
                });

    }

    /**
     * Each barcode is first screened by substring for both key names, which avoids JSON parsing
     * for unrelated codes.
     */
    private void handleImageBarcodes(List<Barcode> barcodes) {
        for (Barcode barcode :
                barcodes) {
            String rawValue = barcode.getRawValue();
            Log.e(TAG, "scan done");
            if (TextUtils.isEmpty(rawValue) || !rawValue.contains("apiKey") || !rawValue.contains("secretKey")) {
                Toast.makeText(context, R.string.error_qr_from_image, Toast.LENGTH_LONG).show();
                continue;
            }
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                JsonNode json = objectMapper.readTree(rawValue);

                // The account name comes from the "comment" field, empty when there is none. Every
                // valid barcode overwrites the fields, so the last one in the list wins. A code
                // without both key fields shows the error toast.
                String accName = json.path("comment").asText();
                // required throws IllegalArgumentException when the key is missing, caught below
                // with the error toast.
                String apiKey = json.required("apiKey").asText();
                String secretKey = json.required("secretKey").asText();

                accountNameField.setText(accName);
                apiKeyField.setText(apiKey);
                secretKeyField.setText(secretKey);

            } catch (IOException | IllegalArgumentException e) {
                Toast.makeText(context, R.string.error_qr_from_image, Toast.LENGTH_LONG).show();
                e.printStackTrace();
            }
        }
    }

    /**
     * Handles barcodes from live frames, where codes without the two key names are skipped
     * silently because another frame will follow.
     */
    private void handleLiveBarcodes(ProcessCameraProvider cameraProvider, ImageAnalysis imageAnalysis, Preview preview, List<Barcode> barcodes) {
        for (Barcode barcode :
                barcodes) {
            String rawValue = barcode.getRawValue();
            Log.e(TAG, "scan done");
            if (TextUtils.isEmpty(rawValue) || !rawValue.contains("apiKey") || !rawValue.contains("secretKey")) {
                continue;
            }
            // The camera is unbound and the preview hidden as soon as a likely code is seen,
            // before parsing, so a parse failure here is only logged.
            cameraProvider.unbind(imageAnalysis);
            cameraProvider.unbind(preview);
            previewView.setVisibility(View.GONE);
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                JsonNode json = objectMapper.readTree(rawValue);

                // For raw value {"apiKey":"a","secretKey":"b","comment":"main"} the fields become
                // main, a and b; without "comment" the name field is cleared.
                String accName = json.path("comment").asText();
                String apiKey = json.required("apiKey").asText();
                String secretKey = json.required("secretKey").asText();

                accountNameField.setText(accName);
                apiKeyField.setText(apiKey);
                secretKeyField.setText(secretKey);

            } catch (IOException | IllegalArgumentException e) {
                e.printStackTrace();
            }

        }
    }
}
