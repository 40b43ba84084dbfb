/*
 * Turns a photo into a dithered image at printer width and sends it to a Bluetooth thermal
 * printer. A photo comes from the camera, the document picker or the crop screen. It is loaded
 * into photoBitmap, turned by its EXIF orientation and passed to updatePreview, which queues a
 * PreviewTask on one background thread. That task writes printBitmap and posts the image to show
 * back to the main thread. printPhoto reads printBitmap and builds a single tall bitmap with
 * header, caption, footer and paper feed on a worker thread; PrintCallback slices it and
 * runPrintSequence streams the slices. The printing flag and the enable and disable helpers keep
 * the print button and editing actions off while a job runs.
 */
package com.evvelia.z2.receiptcamera;

import common.UriPathResolver;

import com.canhub.cropper.CropImageContract;
import com.canhub.cropper.CropImageContractOptions;
import com.canhub.cropper.CropImageOptions;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;
import androidx.preference.PreferenceManager;

import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import image.dither.Dither;

import imaging.ImageProcessor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import bluetoothprinter.ThermalPrinter;

public class MainActivity extends AppCompatActivity {

    /**
     * Shared between threads: updatePreview sets its mode from the settings on the main thread,
     * and PreviewTask calls dither on the preview thread.
     */
    private final Dither ditherer = new Dither(128);
    /**
     * URI of the current photo. It is handed to the crop screen, and startCameraCapture points it
     * at the new MediaStore record before the camera opens.
     */
    private Uri photoUri;
    /**
     * photoUri from before the last capture started; deleteCapture puts it back when a capture is
     * thrown away.
     */
    private Uri previousPhotoUri;
    private String photoPath;
    private Boolean cropEnabled = false;
    Bitmap photoBitmap;
    Bitmap previewBitmap;
    Bitmap croppedBitmap;

    /**
     * Dithered image at printer width, written only by PreviewTask. printPhoto refuses to print
     * while it is null, so nothing prints until a preview has been rendered.
     */
    private Bitmap printBitmap;

    private final ImageProcessor imageProcessor = new ImageProcessor();

    /**
     * One thread, so preview renders run in the order they were asked for and never overlap. It is
     * shut down in onDestroy.
     */
    private final ExecutorService previewExecutor = Executors.newSingleThreadExecutor();

    /**
     * True from the start of printPhoto until a finish, failure or error handler clears it. While
     * it is true, a finished preview does not turn the print button back on.
     */
    private Boolean printing = false;

    private float brightness = 0f;
    private float contrast = 1f;
    private Boolean instantCameraMode = false;
    private String dateTimeText = "";
    private Boolean cropWarned = false;
    /**
     * Set before the camera, picker, crop screen or a print is launched, so that the next onResume
     * discards the saved state instead of restoring it over the new result.
     */
    private Boolean awaitingResult = false;
    private Rect pendingCropRect = null;
    private Rect lastCropRect = null;
    /**
     * Set by PreviewTask when the photo already has printer width and is already dithered;
     * applyToolbarState then keeps crop, rotate and save turned off.
     */
    private Boolean alreadyDithered = false;
    private int exifRotation = 0;
    private ActivityResultLauncher cameraLauncher;
    private ActivityResultLauncher pickImageLauncher;
    private ActivityResultLauncher settingsLauncher;
    private ActivityResultLauncher cropLauncher;
    private ActivityResultLauncher bluetoothLauncher;
    private ActivityResultLauncher cameraPermissionLauncher;
    private ActivityResultLauncher storagePermissionLauncher;
    private MenuItem menuItemCrop, menuItemRotateLeft, menuItemRotateRight, menuItemSavePrintReady;

    /**
     * The camera writes into the record made in startCameraCapture. OK loads it through photoPath,
     * cancel deletes the empty file, and any other result code changes nothing.
     */
    private void onCaptureResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            loadCapture();
        } else if (result.getResultCode() == RESULT_CANCELED) {
            deleteCapture();
        }
    }

    private void onStoragePermissionResult(Boolean granted) {
        if (!granted) {
            showToast(getString(R.string.warn_storage_permission), Toast.LENGTH_LONG);
        }
    }

    /**
     * A grant calls startCameraCapture again, which finishes the capture the user asked for. The
     * storage callback above only warns on denial, so its action must be chosen again.
     */
    private void onCameraPermissionResult(Boolean granted) {
        if (granted) {
            startCameraCapture();
        } else {
            showToast(getString(R.string.warn_camera_permission), Toast.LENGTH_LONG);
        }
    }

    /**
     * OK runs printPhoto again from the start. Otherwise the controls and the flag that printPhoto
     * left set are restored here, because no print will follow.
     */
    private void onBluetoothEnableResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            printPhoto();
        } else {
            showToast(getString(R.string.enable_bluetooth), Toast.LENGTH_LONG);
            enablePrintControlsFab();
            printing = false;
        }
    }

    private void onPickImageResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            handleImageIntent(result.getData());
        }
    }

    private void onSettingsResult(ActivityResult result) {
        // Settings can change printer width, dithering and scaling, so the preview is redone
        // whatever the result code.
        updatePreview();
    }

    /**
     * A successful crop replaces photoUri and photoPath. The bitmap is loaded from the file path
     * when the library returns one, else from the content URI, then rotated and previewed. A null
     * URI or an IOException falls through to the error toast; a failed crop with no error object
     * returns without one.
     */
    private void onCropResult(CropImageView.CropResult result) {
        if (result.isSuccessful()) {
            Uri resultUri = result.getUriContent();
            if(resultUri != null){
                photoUri = resultUri;
                photoPath = result.getUriFilePath(this, true);
                try {
                    if (photoPath != null && !photoPath.isEmpty()) {
                        photoBitmap = imageProcessor.loadBitmapFromPath(photoPath, 1024);
                    } else {
                        photoBitmap = imageProcessor.loadBitmapFromUri(getApplicationContext(), resultUri);
                    }
                    loadRotatedPhoto(false);
                    return;
                } catch (IOException ignored) {
                }
            }
        } else {
            Throwable error = result.getError();
            if(error == null) return;
            error.printStackTrace();
        }
        showToast(getString(R.string.err_resolve_uri), Toast.LENGTH_LONG);
    }

    /**
     * Disables the editing controls while the image is already dithered, enables them otherwise.
     */
    private void applyToolbarState() {
        if (alreadyDithered) {
            disableToolbarControls();
        } else {
            enableToolbarControls();
        }
    }

    /**
     * Sends the processed image with caption, header and footer to the selected Bluetooth printer.
     */
    private void printPhoto() {
        // A null printBitmap means no preview has been rendered yet.
        if (printBitmap == null) {
            showToast(getString(R.string.take_picture_first), Toast.LENGTH_LONG);
            return;
        }
        // Controls go off and printing is set before any check, so each early return below turns
        // the button back on and clears the flag, as every branch does.
        disablePrintControls();
        printing = true;
        if (!checkBluetoothPermission()) {
            enablePrintControlsFab();
            printing = false;
            return;
        }
        try {
            final BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter == null) {
                showToast(getString(R.string.has_no_bluetooth_adapter), Toast.LENGTH_LONG);
                enablePrintControlsFab();
                printing = false;
                return;
            }
            // requestBluetoothEnable shows the system prompt; onBluetoothEnableResult runs
            // printPhoto again on OK, and the controls stay off until then.
            if (!bluetoothAdapter.isEnabled()) {
                // ask user to enable Bluetooth
                requestBluetoothEnable();
                return;
            }
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            String bMac = settings.getString("bluetooth_printer_selection", "0");
            // "0" is the default when no printer is saved; both it and "-1" count as no printer
            // chosen.
            if (bMac.equals("0") || bMac.equals("-1")) {
                showToast(getString(R.string.select_valid_printer), Toast.LENGTH_LONG);
                enablePrintControlsFab();
                printing = false;
                return;
            }
            Bitmap imagePrint = imageProcessor.toPrintableBitmap(printBitmap);
            EditText editText = findViewById(R.id.editTextCaption);
            String textCaption = editText.getText().toString();
            String textHeader = settings.getString("pref_header", "");
            String textFooter = settings.getString("pref_footer", "");
            // Caption, header and footer travel as one string joined by the separator.
            // sendPrintJob splits it back in this order: index 0 caption, 1 header, 2 footer.
            String editedText = textCaption + "```|```" + textHeader + "```|```" + textFooter;

            // Returns at once. Connecting and sending happen on a worker thread, and the controls
            // come back only through onPrintFinished, onPrintFailed or onPrintError.
            executePrintJob(MainActivity.this, imagePrint, editedText, dateTimeText);
            showToast(getString(R.string.sending_image_to_printer), Toast.LENGTH_LONG);
        } catch (Exception e) {
            showToast(getString(R.string.error_communicating_with_printer), Toast.LENGTH_LONG);
            enablePrintControlsFab();
            printing = false;
        }

    }

    /**
     * Runs `sendPrintJob()` on a new single-thread executor.
     * `sendPrintJob()` will create the `ThermalPrinter` object.
     */
    private void executePrintJob(MainActivity mainActivity, Bitmap imagePrint, String editedText, String printDateTime) {
        // A new executor for each job. Calling shutdown right after submitting still lets the task
        // finish, and then lets the thread end.
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> sendPrintJob(mainActivity, editedText, imagePrint, printDateTime));
        executor.shutdown();
    }

    private void launchPrintJob(ThermalPrinter printer,
                                ArrayList<Bitmap> bitmapSlices,
                                ArrayList<Double> bitmapSliceWaitFactors,
                                Bitmap line,
                                String timeStamp,
                                int buffer,
                                int bigBufferDelay) {
        // Same pattern for the print sequence, which needs its own thread because runPrintSequence
        // sleeps for seconds between steps.
        final ExecutorService printExecutor = Executors.newSingleThreadExecutor();
        printExecutor.execute(() -> runPrintSequence(printer, line, timeStamp, bitmapSlices, bigBufferDelay, bitmapSliceWaitFactors));
        printExecutor.shutdown();
    }

    ImageProcessor getImageProcessor() {
        return imageProcessor;
    }

    /**
     * Static bridge that lets PrintCallback, in the same package, reach the private
     * launchPrintJob.
     */
    static void startPrintJob(MainActivity activity,
                              ThermalPrinter printer,
                              ArrayList<Bitmap> bitmapSlices,
                              ArrayList<Double> bitmapSliceWaitFactors,
                              Bitmap line,
                              String timeStamp,
                              int buffer,
                              int bigBufferDelay) {
        activity.launchPrintJob(printer, bitmapSlices, bitmapSliceWaitFactors, line, timeStamp, buffer, bigBufferDelay);
    }

    /**
     * Bridge for PrintCallback; postPrintError moves the message to the main thread before any
     * toast or view is touched.
     */
    static void reportPrintError(MainActivity activity, String errorMessage) {
        activity.postPrintError(errorMessage);
    }

    /**
     * Orientation is read again from photoPath and applied first, then auto-rotate turns a
     * landscape bitmap upright. For example 4000x3000 turns to 3000x4000, while portrait and
     * square bitmaps are left alone. Any failure, a null bitmap included, ends in a toast and no
     * preview.
     */
    private void loadRotatedPhoto(boolean fromCapture){
        try {
            int rotation = readExifRotation(photoPath);
            if (rotation != 0) {
                photoBitmap = imageProcessor.rotate(photoBitmap, rotation);
            }
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
            boolean autoRotate = settings.getBoolean("auto_rotate_switch", false);
            if (autoRotate && photoBitmap.getHeight() < photoBitmap.getWidth()) {
                photoBitmap = imageProcessor.rotate(photoBitmap, 90);
            }
            updatePreview();
        } catch (Exception e) {
            showToast(getString(R.string.cant_load_photo), Toast.LENGTH_LONG);
        }
    }

    private void registerLaunchers() {
        // registerForActivityResult must run during onCreate, before the activity is started, so
        // every launcher is made here and routes its result to one handler.
        cameraLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onCaptureResult(result));
        storagePermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onStoragePermissionResult(isGranted));
        cameraPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> onCameraPermissionResult(isGranted));
        bluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onBluetoothEnableResult(result));
        pickImageLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onPickImageResult(result));
        settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onSettingsResult(result));
        cropLauncher = registerForActivityResult(new CropImageContract(), result -> onCropResult(result));
    }

    private void requestBluetoothEnable() {
        final Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        // Asking to enable Bluetooth needs BLUETOOTH_CONNECT on API 31 and later. Without it the
        // print attempt ends and the controls come back. Before API 31 no such permission exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            bluetoothLauncher.launch(enableBtIntent);
        } else {
            showToast(getString(R.string.bluetooth_connect_permission_required), Toast.LENGTH_LONG);
            enablePrintControlsFab();
            printing = false;
        }
    }

    /**
     * Stores the current photo and state in the "Settings" preferences.
     * Bitmaps of more than 2,000,000 pixels are not stored.
     */
    private void savePhotoState() {
        // 1024x1024 gives 1,048,576 pixels and is stored. 2000x1001 gives 2,002,000, so the method
        // returns and writes nothing, not even the path or the flags.
        boolean pixelsTooBig = false;
        if(photoBitmap != null){
            pixelsTooBig = (photoBitmap.getHeight() * photoBitmap.getWidth() > 2000000);
        }
        if (pixelsTooBig) {
            return;
        }
        // "Settings" is a private preferences file, separate from the default preferences that
        // hold the user's options.
        SharedPreferences sharedPreferences = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        if(photoBitmap != null) {
            ByteArrayOutputStream photoBitmapByteArrayOutputStream = new ByteArrayOutputStream();
            // PNG keeps the pixels exactly, and NO_WRAP makes one unbroken string that onResume
            // decodes with the same flag.
            photoBitmap.compress(Bitmap.CompressFormat.PNG, 100, photoBitmapByteArrayOutputStream);
            byte[] photoBitmapByteArray = photoBitmapByteArrayOutputStream.toByteArray();
            preferencesEditor.putString("mInitialBitmap", Base64.encodeToString(photoBitmapByteArray, Base64.NO_WRAP));
        }
        if(photoPath != null){
            preferencesEditor.putString("mCurrentPhotoPath", photoPath);
        }
        if(photoUri != null){
            preferencesEditor.putString("mCurrentPhotoURI", photoUri.toString());
        }
        if(previousPhotoUri != null){
            preferencesEditor.putString("mPrevPhotoURI", previousPhotoUri.toString());
        }
        preferencesEditor.putBoolean("mCropPhotoSwitch", cropEnabled);
        preferencesEditor.putBoolean("mCropWarned", cropWarned);
        preferencesEditor.putString("mDateTime", dateTimeText);
        preferencesEditor.apply();
    }

    /**
     * Shared by the top toolbar and the bottom bar. It returns true for every id it knows, even
     * when nothing happens because there is no photo, so only unknown ids go to the superclass.
     */
    private boolean handleMenuItemId(int id) {
        if (id == R.id.action_rotate_left) {
            if (photoBitmap != null) {
                photoBitmap = imageProcessor.rotate(photoBitmap, -90);
                updatePreview();
            }
            return true;
        }
        if (id == R.id.action_rotate_right) {
            if (photoBitmap != null) {
                photoBitmap = imageProcessor.rotate(photoBitmap, 90);
                updatePreview();
            }
            return true;
        }
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, SettingsActivity.class);
            settingsLauncher.launch(intent);
            return true;
        }
        if (id == R.id.action_crop) {
            awaitingResult = true;

            // Without the crop toggle the crop screen is free-form; with it, the ratio is fixed
            // from the settings.
            double cropAspectRatio = 1;
            CropImageOptions options = new CropImageOptions();
            options.guidelines = CropImageView.Guidelines.ON;
            if (cropEnabled) {
                //Create settings object to load saved settings
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                cropAspectRatio = Double.parseDouble(settings.getString("pref_crop_aspect_ratio", "1"));
                // The stored value "0" selects the custom ratio. Math.abs accepts a negative
                // entry, and an unreadable one falls back to 1 with a toast.
                if (cropAspectRatio == 0) {
                    try {
                        // get custom aspect ratio
                        cropAspectRatio = Math.abs(Double.parseDouble(settings.getString("pref_crop_aspect_ratio_custom", "1")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        showToast(getString(R.string.crop_aspect_ratio_error), Toast.LENGTH_LONG);
                        cropAspectRatio = 1;
                    }
                }
                options.fixAspectRatio = true;
                // The ratio becomes two integers: 1.5 gives 150:100, and 0.75 gives 75:100.
                options.aspectRatioX = (int) (cropAspectRatio * 100);
                options.aspectRatioY = 100;
            }
            // When the storage permission is missing, the request is launched and the crop screen
            // is not opened, so the user has to choose crop again after granting.
            if (checkStoragePermission()) {
                cropLauncher.launch(new CropImageContractOptions(photoUri, options));
            }
            return true;
        }
        if (id == R.id.action_save_ps_jpg) {
            savePrintReadyToGallery();
            return true;
        }
        if (id == R.id.action_take_picture) {
            awaitingResult = true;
            // A false result means a permission request was launched instead; the capture does not
            // start on its own afterwards.
            if (checkPermissionForMode(1)) {
                startCameraCapture();
            }
            return true;
        }
        if (id == R.id.fromGallery) {
            awaitingResult = true;
            if (checkPermissionForMode(2)) {
                openDocumentPicker();
            }
            return true;
        }
        return false;
    }

    private void updatePreview() {
        if (photoBitmap != null) {
            try {
                final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
                // The printer width defaults to 384 pixels. A value that is not a number throws
                // here and is caught below with a toast.
                final int printerPixels = Integer.parseInt(settings.getString("printer_pixel_width", "384"));
                final boolean shouldShrinkImageToFit = settings.getBoolean("shrink_to_fit_switch", true);
                final boolean shouldStretchImageToFit = settings.getBoolean("stretch_to_fit_switch", true);

                // The mode is set on the shared ditherer before the task is queued, so a render
                // already waiting will use the new mode.
                ditherer.mode = Integer.parseInt(settings.getString("dithering_method", "10"));

                final ImageView imageview = findViewById(R.id.previewImageView);
                // Rendering runs off the main thread, one update after the other. photoBitmap,
                // contrast, brightness and cropEnabled are read when the task runs, not at this call.
                new PreviewTask(MainActivity.this, imageview, printerPixels,
                        shouldShrinkImageToFit, shouldStretchImageToFit).run(previewExecutor);
            } catch (Exception e) {
                showToast(getString(R.string.error_scaling_image_for_print) + " " + e.getMessage(), Toast.LENGTH_LONG);
            }
        }
    }

    private boolean checkStoragePermission() {
        // API 33 and later need READ_MEDIA_IMAGES; older releases need READ_EXTERNAL_STORAGE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return checkPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, storagePermissionLauncher);
        } else {
            return checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionLauncher);
        }
    }

    /**
     * Only the first missing permission is requested on each call, and false is returned, so the
     * caller must run its action again after the grant.
     */
    private boolean checkPermissions(String[] requiredPermissions, ActivityResultLauncher permissionLauncher) {
        // Address partial permission state introduced in Android 14 (API 34).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            boolean hasBaseImagePermission = false;
            boolean hasVisualUserSelectedPermission = false;
            for (String permission : requiredPermissions) {
                if (permission.equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                    hasBaseImagePermission = true;
                }
                if (permission.equals(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
                    hasVisualUserSelectedPermission = ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
                }
            }
            // On API 34 the user may grant only selected photos. When the list asks for both and
            // only that partial grant exists, full READ_MEDIA_IMAGES is requested instead of
            // letting the check pass. Gallery mode with partial access is one example.
            if (hasBaseImagePermission && hasVisualUserSelectedPermission
                    && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_MEDIA_IMAGES) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(Manifest.permission.READ_MEDIA_IMAGES);
                return false;
            }
        }
        for (String permission : requiredPermissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionLauncher.launch(permission);
                return false;
            }
        }
        return true;
    }

    private boolean checkBluetoothPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            return true;
        }
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Request code 4. The current print attempt ends here, because printPhoto restores its
        // controls when this returns false.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.BLUETOOTH_CONNECT},
                4);
        return false;
    }

    /**
     * Only turns the flag on; showPreview turns it off after starting the print. loadCapture calls
     * this after the preview is queued, which is still in time: the render result is posted to the
     * main thread and cannot run until that main-thread call returns.
     */
    private void applyInstantCameraSetting() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean instantCamera = settings.getBoolean("instant_camera_mode_switch", false);
        if (instantCamera) {
            instantCameraMode = true;

        }
    }

    /**
     * On Android 14 (API 34)+, we must check more granularly for partial photo permission on API 34
     * and the newly requested READ_MEDIA_IMAGES permission exception in API 33 (TIRAMISU).
     */
    private boolean checkPermissionForMode(int requestCode) {
        // Mode 1 is camera capture and mode 2 is gallery. From API 29 the camera needs no storage
        // permission. Below API 29 WRITE_EXTERNAL_STORAGE is asked for either mode. From API 29
        // any other code returns false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            if (requestCode == 2) { // Gallery selection
                return checkPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}, storagePermissionLauncher);
            } else if (requestCode == 1) { // Camera capture
                return true;
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (requestCode == 2) { // Gallery selection
                return checkPermissions(new String[]{Manifest.permission.READ_MEDIA_IMAGES}, storagePermissionLauncher);
            } else if (requestCode == 1) { // Camera capture
                return true;
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return checkPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, storagePermissionLauncher);
        } else {
            if (requestCode == 2) { // Gallery selection
                return checkPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, storagePermissionLauncher);
            } else if (requestCode == 1) { // Camera capture
                return true;
            }
        }
        return false;
    }

    /**
     * Inserts an empty JPEG record named "Pnt_" + yyyyMMdd_HHmmss + "_.jpg", placed under
     * Pictures/Pointillist on API 29 and later. photoPath is set from it so that loadCapture and
     * deleteCapture can reach the file, and a null insert throws.
     */
    private Uri createMediaStoreUri() throws IOException{
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String imageFileName = "Pnt" +"_" + timeStamp + "_";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, imageFileName + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/Pointillist");
            }

            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            if (uri != null) {
                photoPath = UriPathResolver.getPath(this, uri);
                return uri;
            } else {
                throw new IOException("Failed to create new MediaStore record.");
            }
    }

    /**
     * Null tells startCameraCapture that no record could be made; the toast has already been
     * shown.
     */
    private Uri createCaptureUri() {
        try {
            return createMediaStoreUri();

        } catch (IOException e1) {
            showToast(getString(R.string.cant_create_img_file), Toast.LENGTH_LONG);
        }
        return null;
    }

    /**
     * Grays out the editing controls and leaves the print button alone. Before onCreateOptionsMenu
     * has found the menu items those fields are null, and the exception is caught.
     */
    private void disableToolbarControls() {
        try {
            final ToggleButton crop = findViewById(R.id.cropToggleButton);
            crop.setEnabled(false);

            menuItemCrop.setEnabled(false);
            menuItemCrop.getIcon().setAlpha(128);

            menuItemRotateRight.setEnabled(false);
            menuItemRotateRight.getIcon().setAlpha(128);

            menuItemRotateLeft.setEnabled(false);
            menuItemRotateLeft.getIcon().setAlpha(128);

            menuItemSavePrintReady.setEnabled(false);
            menuItemSavePrintReady.getIcon().setAlpha(128);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns off the print button and the editing menu items, but not the crop toggle.
     */
    private void disablePrintControls() {
        try {
            final FloatingActionButton fab = findViewById(R.id.fab);
            fab.setEnabled(false);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
                    R.color.background_disabled)));

            menuItemCrop.setEnabled(false);
            menuItemCrop.getIcon().setAlpha(128);

            menuItemRotateRight.setEnabled(false);
            menuItemRotateRight.getIcon().setAlpha(128);

            menuItemRotateLeft.setEnabled(false);
            menuItemRotateLeft.getIcon().setAlpha(128);

            menuItemSavePrintReady.setEnabled(false);
            menuItemSavePrintReady.getIcon().setAlpha(128);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openDocumentPicker() {
        final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        //Filter to only show results that can be opened.
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        //Filter to show only images
        intent.setType("image/*");
        pickImageLauncher.launch(intent);
    }

    /**
     * The camera permission is checked first; its callback retries this method. The old URI is
     * kept so that a cancelled capture can restore it, and the write grant lets the camera app
     * fill the record.
     */
    private void startCameraCapture() {
        if (checkPermissions(new String[]{Manifest.permission.CAMERA}, cameraPermissionLauncher)) {
            if (checkPermissionForMode(1)) {
                final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                Uri photoURI = createCaptureUri();
                if (photoURI != null) {
                    previousPhotoUri = photoUri;
                    photoUri = photoURI;
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                            photoURI);
                    takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    cameraLauncher.launch(takePictureIntent);
                } else {
                    showToast(getString(R.string.cant_create_img_file), Toast.LENGTH_LONG);
                }
            }
        }
    }

    /**
     * Counterpart of disableToolbarControls, also swallowing errors from menu items not found yet.
     */
    private void enableToolbarControls() {
        try {
            final ToggleButton crop = findViewById(R.id.cropToggleButton);
            crop.setEnabled(true);

            menuItemCrop.setEnabled(true);
            menuItemCrop.getIcon().setAlpha(255);

            menuItemRotateRight.setEnabled(true);
            menuItemRotateRight.getIcon().setAlpha(255);

            menuItemRotateLeft.setEnabled(true);
            menuItemRotateLeft.getIcon().setAlpha(255);

            menuItemSavePrintReady.setEnabled(true);
            menuItemSavePrintReady.getIcon().setAlpha(255);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Also turns the editing items back on, so showPreview calls applyToolbarState right after it
     * to gray them again for an already dithered photo.
     */
    private void enablePrintControlsFab() {
        try {
            final FloatingActionButton fab = findViewById(R.id.fab);
            fab.setEnabled(true);
            fab.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(),
                    R.color.background_enabled)));

            menuItemCrop.setEnabled(true);
            menuItemCrop.getIcon().setAlpha(255);

            menuItemRotateRight.setEnabled(true);
            menuItemRotateRight.getIcon().setAlpha(255);

            menuItemRotateLeft.setEnabled(true);
            menuItemRotateLeft.getIcon().setAlpha(255);

            menuItemSavePrintReady.setEnabled(true);
            menuItemSavePrintReady.getIcon().setAlpha(255);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the bitmap shown in the preview, which is the printable version, as PNG under
     * Pictures/Pointillist/Print-Ready on API 29 and later. An empty preview, a failed insert or
     * any exception only shows a toast.
     */
    public void savePrintReadyToGallery(){
        try {
            BitmapDrawable drawable = (BitmapDrawable) ((ImageView) findViewById(R.id.previewImageView)).getDrawable();
            if (drawable == null){
                showToast(getString(R.string.err_preview_not_available), Toast.LENGTH_LONG);
                return;
            }
            Bitmap returnedBitmap = drawable.getBitmap();
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
            String filename = "Pnt_BW" + "_" + timeStamp + ".png";

            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.Images.Media.RELATIVE_PATH,
                        Environment.DIRECTORY_PICTURES + "/Pointillist/Print-Ready");
            }
            ContentResolver resolver = getContentResolver();
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

            String message;
            if (uri != null) {
                try (OutputStream out = resolver.openOutputStream(uri)){
                    returnedBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                message = getString(R.string.picture_saved) + " Print-Ready";
            } else {
                message = getString(R.string.err_preview_not_available);
            }
            showToast(message, Toast.LENGTH_LONG);
        } catch (Exception e) {
            showToast(getString(R.string.err_preview_not_available), Toast.LENGTH_LONG);
            e.printStackTrace();
        }
    }

    /**
     * Gives the TAG_DATETIME string, or "" when the tag is absent or the file can't be read. The
     * result becomes dateTimeText, which is printed only when the timestamp switch is on.
     */
    private String readExifDate(String photoPath){
        try {
            final ExifInterface exif = new ExifInterface(photoPath);
            final String dateTime = exif.getAttribute(ExifInterface.TAG_DATETIME);
            return (dateTime != null) ? dateTime : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    private int readExifRotation(String photoPath){
        try {
            final ExifInterface exif = new ExifInterface(photoPath);
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // These three EXIF orientations need a 180, 90 or 270 degree turn.
            // Mirrored orientations and any read failure give 0.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Resolves the picked URI to a file path and loads from it, falling back to loading from the
     * URI. If anything throws, a second attempt loads only from the URI with the path cleared, so
     * the photo has no date and the rotation read gives 0.
     */
    private void handleImageIntent(Intent dataIntent) {
        try {
            photoUri = dataIntent.getData();
            photoPath = UriPathResolver.getPath(getApplicationContext(), photoUri);
            // With no file path the URI string stands in as the path; if loading from it gives
            // null, the URI load below takes over.
            if (photoPath == null) {
                photoPath = photoUri.toString();
            }
            Bitmap bitmap = null;
            if (photoPath != null && !photoPath.isEmpty()) {
                bitmap = imageProcessor.loadBitmapFromPath(photoPath, 1024);
            }
            if (bitmap == null) {
                bitmap = imageProcessor.loadBitmapFromUri(getApplicationContext(), photoUri);
            }
            if (bitmap != null) {
                dateTimeText = readExifDate(photoPath);
                photoBitmap = bitmap;
                exifRotation = readExifRotation(photoPath);
                loadRotatedPhoto(false);
            }
        } catch (Exception e1) {
            try {
                photoUri = dataIntent.getData();
                photoPath = null;
                dateTimeText = "";
                photoBitmap = imageProcessor.loadBitmapFromUri(getApplicationContext(), photoUri);
                loadRotatedPhoto(false);
            } catch (Exception e2) {
                showToast(getString(R.string.cant_retrieve_picture), Toast.LENGTH_LONG);
            }
        }
    }

    /**
     * Shows the print error on the main thread.
     */
    private void postPrintError(String errorMessage) {
        // Called from worker threads. A Handler on the main looper makes the toast and the control
        // changes run on the UI thread.
        final Handler uiHandler = new Handler(Looper.getMainLooper());
        uiHandler.post(() -> onPrintError(errorMessage));
    }

    /**
     * Runs when the camera is cancelled and removes the empty file. If delete returns false,
     * nothing is reset; if it throws, for example with a null photoPath, the previous URI is
     * restored anyway.
     */
    private void deleteCapture() {
        try {
            File file = new File(photoPath);
            if (file.delete()) {
                showToast(getString(R.string.capture_deleted), Toast.LENGTH_SHORT);
                photoPath = null;
                photoUri = previousPhotoUri;
            }
        } catch (Exception e) {
            photoPath = null;
            photoUri = previousPhotoUri;
        }
    }

    /**
     * Order matters: bitmap, date and rotation come first, then loadRotatedPhoto queues the
     * preview, then the instant-camera flag is set before that preview reaches showPreview.
     */
    private void loadCapture() {
        try {
            photoBitmap = imageProcessor.loadBitmapFromPath(photoPath, 1024);
            dateTimeText = readExifDate(photoPath);
            exifRotation = readExifRotation(photoPath);
            loadRotatedPhoto(true);
            applyInstantCameraSetting();
        } catch (Exception e) {
            showToast(getString(R.string.cant_create_img_file), Toast.LENGTH_LONG);
        }
    }

    private void onPrintError(String errorMessage) {
        showToast(errorMessage, Toast.LENGTH_LONG);
        enablePrintControlsFab();
        printing = false;
    }

    /**
     * The warning shows once; cropWarned lasts in memory and is saved to "Settings" in onPause.
     */
    private void onCropToggled(CompoundButton buttonView, boolean isChecked) {
        cropEnabled = isChecked;
        if (cropEnabled && !cropWarned) {
            showToast(getString(R.string.crop_photo_warning), Toast.LENGTH_SHORT);
            cropWarned = true;
        }
        updatePreview();
    }

    private boolean onBottomMenuItem(MenuItem item) {
        if (handleMenuItemId(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on the executor thread from executePrintJob and builds one tall bitmap: optional
     * header, image, space, optional caption, optional footer, space, then the feed spaces.
     */
    private void sendPrintJob(MainActivity mainActivity, String editedText, Bitmap imagePrint, String printDateTime) {
        try {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mainActivity.getApplicationContext());
            String bMac = settings.getString("bluetooth_printer_selection", "0");
            BluetoothManager bluetoothManager =
                    (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter == null) {
                throw new IOException(getString(R.string.has_no_bluetooth_adapter));
            }
            BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(bMac);
            ThermalPrinter printer = new ThermalPrinter(bluetoothDevice);
            // Rows per slice, 24 by default, handed to PrintCallback as the slice height; 0 or
            // less sends the whole image as one slice.
            int buffer = Integer.parseInt(settings.getString("bm_slice_list", "24"));
            int pixelsPerLine = Integer.parseInt(settings.getString("printer_pixel_width", "384"));
            // space is 8 white rows at printer width, line is a single white row.
            Bitmap space = imageProcessor.createFilledBitmap(pixelsPerLine, 8, Color.WHITE);
            Bitmap line = imageProcessor.createFilledBitmap(pixelsPerLine, 1, Color.WHITE);

            int caption_font_size = Integer.parseInt(settings.getString("caption_font_size", "24"));
            boolean caption_bold = settings.getBoolean("caption_bold_switch", true);

            // The limit of -1 keeps trailing empty strings. "cap```|```hdr```|```" splits into
            // ["cap", "hdr", ""], so index 2 exists even with no footer.
            Bitmap captionBitmap = imageProcessor.renderText(editedText.split("```\\|```", -1)[0], pixelsPerLine, caption_font_size, caption_bold);
            Bitmap headerBitmap = imageProcessor.renderText(editedText.split("```\\|```", -1)[1], pixelsPerLine, caption_font_size, caption_bold);
            Bitmap footerBitmap = imageProcessor.renderText(editedText.split("```\\|```", -1)[2], pixelsPerLine, caption_font_size, caption_bold);

            ArrayList<Bitmap> bitmapSlices = new ArrayList<>();
            // Empty parts add no slice; with only a caption the order is image, space, caption,
            // space.
            if (!editedText.split("```\\|```", -1)[1].isEmpty()) {
                bitmapSlices.add(headerBitmap);
            }
            bitmapSlices.add(imagePrint);
            bitmapSlices.add(space);
            if (!editedText.split("```\\|```", -1)[0].isEmpty()) {
                bitmapSlices.add(captionBitmap);
            }
            if (!editedText.split("```\\|```", -1)[2].isEmpty()) {
                bitmapSlices.add(footerBitmap);
            }
            bitmapSlices.add(space);
            int feed_after_print_list = Integer.parseInt(settings.getString("feed_after_print_list", "8"));
            boolean feed_after_print_switch = settings.getBoolean("feed_after_print_switch", true);
            // With the default of 8, eight more spaces add 64 white rows of paper feed.
            if(feed_after_print_switch){
                for (int i = 0; i < feed_after_print_list; i++) {
                    bitmapSlices.add(space);
                }
            }
            final Bitmap combined = imageProcessor.combineBitmaps(bitmapSlices);

            // Scales the per-slice pauses in runPrintSequence; the default 0 gives no pause.
            int bigBufferDelay = Integer.parseInt(settings.getString("bm_delay_list", "0"));

            boolean addTimeStamp = settings.getBoolean("timestamp_switch", false);

            if (!addTimeStamp) {
                printDateTime = "";
            }
            // PrintCallback.onPrinterReady slices the combined bitmap and starts runPrintSequence;
            // onPrinterError reports through reportPrintError.
            printer.connect(new PrintCallback(MainActivity.this, combined, buffer, printer, line, printDateTime, bigBufferDelay));

        } catch (Exception e) {
            // Any failure here, such as a stored address that getRemoteDevice rejects, reaches the
            // user on the main thread and restores the controls.
            postPrintError(e.getMessage());
        }
    }

    /**
     * Posted to the main thread by runPrintSequence after the printer disconnects.
     */
    private void onPrintFinished() {
        enablePrintControlsFab();
        printing = false;
    }

    private void onPrintFailed() {
        showToast(getApplicationContext().getResources().getString(R.string.error_communicating_with_printer), Toast.LENGTH_LONG);
        enablePrintControlsFab();
        printing = false;
    }

    /**
     * Runs on its own thread and blocks with sleeps; it must not run on the main thread.
     */
    private void runPrintSequence(ThermalPrinter printer,
                                  Bitmap line,
                                  String printDateTime,
                                  ArrayList<Bitmap> bitmapSlices,
                                  int bigBufferDelay,
                                  ArrayList<Double> bitmapSliceWaitFactors) {
        try {
            SystemClock.sleep(200);
            printer.initialize();
            SystemClock.sleep(200);

            // Three single white rows go out before any content.
            printer.printImage(line);
            printer.printImage(line);
            printer.printImage(line);

            if (!printDateTime.isEmpty()) {
                // alignment used for the timestamp line
                printer.setAlignment(101);
                printer.printText(printDateTime);
                printer.newLine();
            }
            // alignment used for the image slices
            printer.setAlignment(100);

            int estimatedLinesPrinted = 0;
            for (int i = 0; i < bitmapSlices.size(); i++) {
                Bitmap slice = bitmapSlices.get(i);
                printer.printImage(slice);
                estimatedLinesPrinted = estimatedLinesPrinted + slice.getHeight();
                // The first three slices go out without a pause. From index 3 on, the pause is
                // bigBufferDelay times that slice's wait factor, capped at 150 ms. With a delay of
                // 200, a factor of 0.5 gives 100 ms, and 1.2 gives 240, capped to 150.
                if (i > 2) {
                    SystemClock.sleep(
                            Math.min(150, (int) (bigBufferDelay * bitmapSliceWaitFactors.get(i)))
                    );
                }
            }

            //Delay is based on printer speed of 500 px per 4 seconds, plus 2-second padding
            final long delayMs = (estimatedLinesPrinted * 4000L / 500L) + 2000L;
            SystemClock.sleep(delayMs);

            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
            // Unknown values count as "no_cut".
            final String cutAfterPrint = settings.getString("paper_cut_list", "no_cut");
            switch (cutAfterPrint) {
                case "full_cut":
                    printer.fullCut();
                    break;
                case "partial_cut":
                    printer.partialCut();
                    break;
                case "no_cut":
                default:
                    break;
            }
            printer.disconnect();

            final Handler uiHandler = new Handler(Looper.getMainLooper());
            // Both outcomes are posted to the main thread because they show toasts and change
            // views.
            uiHandler.post(this::onPrintFinished);
        } catch (Exception e) {
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(this::onPrintFailed);
        }
    }

    //Utility method for building toasts with consistent syntax.
    public void showToast(String message, int length) {
        Context context = getApplicationContext();
        Toast.makeText(context, message, length).show();
    }

    //Initiates photo save and camera capture.
    public void takeSavePicture(View view) {
        // Set so the onResume that follows the camera does not restore older saved state.
        awaitingResult = true;
        startCameraCapture();
    }

    //Initiates photo file find activity.
    public void browseForPicture(View view) {
        awaitingResult = true;
        if (checkPermissionForMode(2)) {
            openDocumentPicker();
        }
    }

    public void printPictureButtonPressed(View view) {
        // Print button handler; it sets awaitingResult because the Bluetooth prompt may pause the
        // activity.
        awaitingResult = true;
        printPhoto();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before the activity is started.
        registerLaunchers();
        //brightness configuration
        final SeekBar brightnessSeekBar = findViewById(R.id.seekBarBrightness);
        // Progress 0 gives -127.5, 50 gives 0 and 100 gives 127.5. The value updates while
        // dragging, but the preview is redone only on release.
        brightness = (float) (brightnessSeekBar.getProgress() * 2.55 - 127.5);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                brightness = (float) (seekBar.getProgress() * 2.55 - 127.5);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePreview();
            }
        });

        //contrast configuration
        final SeekBar contrastSeekBar = findViewById(R.id.seekBarContrast);
        // Progress 50 gives 10^0 = 1.0 at start.
        contrast = (float) (Math.pow(10, (contrastSeekBar.getProgress() / 50.0 - 1)));
        contrastSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 0 gives 10^-0.5, about 0.316; 50 gives 1.0; 100 gives 10^0.5, about
                // 3.16.
                contrast = (float) (Math.pow(10, (seekBar.getProgress() / 100.0 - 0.5)));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                updatePreview();
            }
        });

        final ToggleButton cropToggleButton = findViewById(R.id.cropToggleButton);
        cropToggleButton.setOnCheckedChangeListener((buttonView, isChecked) -> onCropToggled(buttonView, isChecked));

        Toolbar topMenu = findViewById(R.id.top_toolbar);
        setSupportActionBar(topMenu);

        final BottomAppBar appBar = findViewById(R.id.bottom_appbar);
        appBar.replaceMenu(R.menu.bottom_menu);
        appBar.setOnMenuItemClickListener(item -> onBottomMenuItem(item));

        final FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::printPictureButtonPressed);

        EditText textView = findViewById(R.id.editTextCaption);
        // At most four lines show, and text wraps instead of scrolling sideways.
        textView.setMaxLines(4);
        textView.setHorizontallyScrolling(false);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        try {
            menuItemSavePrintReady = menu.findItem(R.id.action_save_ps_jpg);
            final BottomAppBar appBar = findViewById(R.id.bottom_appbar);
            Menu bottomMenu = appBar.getMenu();
            menuItemCrop = bottomMenu.findItem(R.id.action_crop);
            menuItemRotateLeft = bottomMenu.findItem(R.id.action_rotate_left);
            menuItemRotateRight = bottomMenu.findItem(R.id.action_rotate_right);
            // Printing and editing stay off until the first preview is shown.
            disablePrintControls(); //Gray out actions until image is selected
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public void onDestroy() {
        final SharedPreferences sharedPreferences = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        // The saved photo is dropped for good when the activity is destroyed.
        preferencesEditor.clear().apply();
        previewExecutor.shutdown();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItemId(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Writes "Settings"; onStop clears it again, so only a resume without a stop in between
        // finds the state.
        savePhotoState();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences sharedPreferences = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        // Coming back from a launched screen, or with a photo still in memory, the saved copy is
        // stale and is cleared. Otherwise the saved state is restored.
        if (awaitingResult || photoBitmap != null) {
            sharedPreferences.edit().clear().apply();
            awaitingResult = false;
        } else {
            String base64 = sharedPreferences.getString("mInitialBitmap", "");
            byte[] photoBitmapByteArray = Base64.decode(base64, Base64.NO_WRAP);
            // With nothing saved the decoded array is empty and no bitmap is made.
            if (photoBitmapByteArray != null && photoBitmapByteArray.length > 0){
                photoBitmap = BitmapFactory.decodeByteArray(photoBitmapByteArray, 0, photoBitmapByteArray.length);
            }
            if(sharedPreferences.contains("mCurrentPhotoPath")){
                photoPath = sharedPreferences.getString("mCurrentPhotoPath", "");
            }
            if(sharedPreferences.contains("mCurrentPhotoURI")){
                photoUri = Uri.parse(sharedPreferences.getString("mCurrentPhotoURI", ""));
            }
            if(sharedPreferences.contains("mPrevPhotoURI")){
                previousPhotoUri = Uri.parse(sharedPreferences.getString("mPrevPhotoURI", ""));
            }
            cropEnabled = sharedPreferences.getBoolean("mCropPhotoSwitch", false);
            if(cropEnabled){
                final ToggleButton cropToggleButton = findViewById(R.id.cropToggleButton);
                // When the button changes state this fires onCropToggled, which also queues a
                // preview.
                cropToggleButton.setChecked(true);
            }
            cropWarned = sharedPreferences.getBoolean("mCropWarned", false);
            dateTimeText = sharedPreferences.getString("mDateTime", "");
            if (photoBitmap != null){
                updatePreview();
            }
        }
    }

    @Override
    public void onStop() {
        // Clears the same "Settings" file that savePhotoState writes in onPause.
        final SharedPreferences sharedPreferences = this.getSharedPreferences("Settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor preferencesEditor = sharedPreferences.edit();
        preferencesEditor.clear().apply();
        super.onStop();
    }

    /**
     * Scales and dithers the photo in the background and shows the result in the preview.
     */
    class PreviewTask {

        /**
         * Weak references keep a queued task from holding the view or the activity.
         */
        private final WeakReference<ImageView> viewRef;
        private final int targetWidth;
        private final boolean shrinkToFit;
        private final boolean stretchToFit;

        private final WeakReference<MainActivity> activityRef;

        public PreviewTask(MainActivity mainActivity, ImageView imageView, int targetWidth, boolean shrinkToFit, boolean stretchToFit) {
            viewRef = new WeakReference<>(imageView);
            this.targetWidth = targetWidth;
            this.shrinkToFit = shrinkToFit;
            this.stretchToFit = stretchToFit;
            activityRef = new WeakReference<>(mainActivity);

        }

        /**
         * Returns true when the bitmap already has the target width and is already dithered.
         */
        private boolean tryUseDithered(Bitmap bitmap) {
            // Both conditions are needed: a photo exactly at printer width that is already
            // dithered is used as is, with no scaling, contrast or dithering.
            if (bitmap.getWidth() == targetWidth) {
                if (imageProcessor.isDithered(bitmap)) {
                    alreadyDithered = true;
                    return true;
                }
            }
            alreadyDithered = false;
            return false;
        }

        private void renderInBackground() {
            Bitmap output = null;
            try {
                // photoBitmap, contrast, brightness and cropEnabled are read now, on the preview
                // thread.
                if (tryUseDithered(photoBitmap)) {
                    previewBitmap = photoBitmap;
                    printBitmap = previewBitmap;
                    output = photoBitmap;
                } else {
                    // With a target of 384: a photo 1024 wide is scaled when shrinking is on and
                    // cut to 384 when it is off. A photo 300 wide is stretched only when
                    // stretching is on, otherwise kept.
                    if ((shrinkToFit && photoBitmap.getWidth() > targetWidth) || (stretchToFit && photoBitmap.getWidth() < targetWidth)) {
                        previewBitmap = imageProcessor.scaleToWidth(photoBitmap, targetWidth);
                    } else if (!shrinkToFit && photoBitmap.getWidth() > targetWidth) {
                        previewBitmap = imageProcessor.cropToWidth(photoBitmap, targetWidth);
                    } else {
                        previewBitmap = photoBitmap;
                    }
                    if (cropEnabled) {
                        Context mainActivityApplicationContext = activityRef.get().getApplicationContext();
                        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mainActivityApplicationContext);
                        double cropAspectRatio = Double.parseDouble(settings.getString("pref_crop_aspect_ratio", "1"));
                        if (cropAspectRatio == 0) {
                            try {
                                // get custom aspect ratio
                                cropAspectRatio = Math.abs(Double.parseDouble(settings.getString("pref_crop_aspect_ratio_custom", "1")));
                            } catch (Exception e) {
                                e.printStackTrace();
                                cropAspectRatio = 1;
                            }
                        }
                        double imgAspectRatio = (double) photoBitmap.getWidth() / photoBitmap.getHeight();
                        double allowedAspectDifference = 0.01; // +-0.01 difference is acceptable
                        // A crop ratio of 1 against a 1024x768 image gives 1 / 1.333 - 1 = -0.25,
                        // well past 0.01, so the image is cropped. Within 1 percent the scaled
                        // preview is used as is.
                        if (Math.abs((cropAspectRatio / imgAspectRatio)-1) > allowedAspectDifference) {
                            // Crops the full photo rather than the scaled preview, then scales to
                            // the target width whatever the shrink and stretch settings say.
                            croppedBitmap = imageProcessor.scaleToWidth(imageProcessor.cropToAspectRatio(photoBitmap, cropAspectRatio), targetWidth);
                            // printBitmap keeps the dithered image for printing; output is its
                            // printable form for the preview.
                            printBitmap = ditherer.dither(imageProcessor.adjustContrastBrightness(croppedBitmap, contrast, brightness));
                            output = imageProcessor.toPrintableBitmap(printBitmap);
                        } else {
                            printBitmap = ditherer.dither(imageProcessor.adjustContrastBrightness(previewBitmap, contrast, brightness));
                            output = imageProcessor.toPrintableBitmap(printBitmap);
                        }
                    } else {
                        printBitmap = ditherer.dither(imageProcessor.adjustContrastBrightness(previewBitmap, contrast, brightness));
                        output = imageProcessor.toPrintableBitmap(printBitmap);
                    }
                }
            } catch (Exception ignored) {
            }
            final Handler uiHandler = new Handler(Looper.getMainLooper());
            final Bitmap finalOutput = output;
            // The view may only be changed on the main thread.
            uiHandler.post(() -> onRendered(finalOutput));
        }

        private void onRendered(Bitmap filteredPreview) {
            showPreview(filteredPreview);
        }

        private void showPreview(Bitmap filteredPreview) {
            if (viewRef != null && filteredPreview != null) {
                ImageView imageView = viewRef.get();
                if (imageView != null) {
                    imageView.setImageBitmap(filteredPreview);
                }
                // During a print the controls stay off; they come back when the print ends.
                if (!printing) {
                    enablePrintControlsFab();
                    applyToolbarState();
                }
                // Instant-camera mode prints exactly once, right after the first preview of a new
                // capture.
                if (instantCameraMode) {
                    instantCameraMode = false;
                    printPhoto();
                }
            } else {
                showToast(getApplicationContext().getResources().getString(R.string.error_rendering_preview), Toast.LENGTH_LONG);
            }
        }

        public void run(Executor executor) {
            // On previewExecutor, so renders queue one after another.
            executor.execute(() -> renderInBackground());
        }
    }

}
