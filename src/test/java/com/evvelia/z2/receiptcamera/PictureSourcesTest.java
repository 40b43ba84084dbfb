/*
 * Checks how pictures reach the main screen: camera capture into a MediaStore record, cancelled
 * and refused captures, and gallery picks of records with auto-rotation. It also covers the
 * external crop tool's success and failure, bringing the picture back in a new activity after a
 * pause, and the path resolver. Each test registers the fake MediaStore before the activity is set
 * up, so every insert the app makes lands in the cache directory. The host's apps are played by
 * Host.answer and Host.answerPermissions, which reply to the intents the activity recorded.
 */
package com.evvelia.z2.receiptcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.ToggleButton;

import androidx.exifinterface.media.ExifInterface;

import com.canhub.cropper.CropImage;
import com.canhub.cropper.CropImageOptions;
import com.canhub.cropper.CropImageView;
import com.google.android.material.bottomappbar.BottomAppBar;

import common.UriPathResolver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Camera, gallery, crop tool and kept state, with the host's apps answering. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureSourcesTest {

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Host.MediaStoreProvider mediaStore;

    @Before
    public void start() {
        // Registered first so that the activity's inserts reach it.
        mediaStore = Host.mediaStore();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private void bottomMenu(int id) {
        ((BottomAppBar) activity.findViewById(R.id.bottom_appbar)).getMenu().performIdentifierAction(id, 0);
    }

    @Test
    public void captureShowsThePictureTurnedByItsExif() throws Exception {
        File file = Host.capture(activity, mediaStore);
        // Writes what the camera would have saved into the file behind the record.
        Host.save(Host.ramp(60, 40), file.getName(), Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(file.getPath());
        // Orientation 6 is the EXIF value for a quarter turn clockwise, so the 60 by 40 picture
        // should show as 40 by 60.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:01:02 03:04:05");
        exif.saveAttributes();

        // RESULT_OK without data, as a camera gives when it wrote to the output URI; 40 by 60 at
        // 384 wide gives 576.
        Bitmap preview = Host.rendered(activity, () -> Host.answer(activity, Activity.RESULT_OK, null));
        assertEquals(384, preview.getWidth());
        assertEquals(576, preview.getHeight());
        // Pausing makes the app keep the EXIF date written above in its Settings preferences under
        // mDateTime.
        controller.pause();
        assertEquals("2026:01:02 03:04:05", activity.getSharedPreferences("Settings", 0).getString("mDateTime", ""));
    }

    @Test
    public void cancelledCaptureDeletesItsFile() {
        File file = Host.capture(activity, mediaStore);
        assertTrue(file.exists());
        // Cancelling leaves the record's file empty, and the app removes it.
        Host.answer(activity, Activity.RESULT_CANCELED, null);
        assertFalse(file.exists());
        assertEquals(activity.getString(R.string.capture_deleted), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deniedCameraPermissionWarns() {
        // The camera permission is not granted this time, so the app asks for it instead of
        // starting the camera.
        bottomMenu(R.id.action_take_picture);
        assertEquals(Manifest.permission.CAMERA, Host.answerPermissions(activity, false)[0]);
        assertEquals(activity.getString(R.string.warn_camera_permission), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pickedMediaStorePictureIsShownAndAutoRotatedUpright() throws Exception {
        // With auto-rotate on, a landscape picture is turned upright: 64 by 32 becomes 32 by 64,
        // then 384 by 768.
        Host.settings().edit().putBoolean("auto_rotate_switch", true).apply();
        // The record comes first so that its file name is fixed; the picture is then written under
        // that name.
        Uri record = RuntimeEnvironment.getApplication().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Host.displayName("picked.png"));
        Host.save(Host.ramp(64, 32), "picked.png", Bitmap.CompressFormat.PNG);
        Bitmap preview = Host.pick(activity, record);
        assertEquals(384, preview.getWidth());
        assertEquals(768, preview.getHeight());
    }

    @Test
    public void cropToolResultReplacesThePictureAndAFailureWarns() throws Exception {
        Uri picked = Uri.fromFile(Host.save(Host.ramp(64, 32), "ramp.png", Bitmap.CompressFormat.PNG));
        Host.pick(activity, picked);
        Host.settings().edit().putString("pref_crop_aspect_ratio", "0.75").apply();
        ((ToggleButton) activity.findViewById(R.id.cropToggleButton)).setChecked(true);
        // With ratio 0.75 the preview, 384 wide, is cropped to 512 high.
        Host.waitUntil(() -> Host.preview(activity).getHeight() == 512);

        // A tall 30 by 90 result: cropped to 0.75 it keeps 30 by 40, which at 384 wide is 512
        // high; uncropped it is 384 by 1152.
        Uri cropped = Uri.fromFile(Host.save(Host.ramp(30, 90), "cropped.png", Bitmap.CompressFormat.PNG));
        Bitmap preview = Host.rendered(activity, () -> {
            bottomMenu(R.id.action_crop);
            // answer returns the intent the app sent to the crop tool, so its options can be
            // checked after the result.
            Intent crop = Host.answer(activity, Activity.RESULT_OK, cropResult(picked, cropped, null));
            CropImageOptions options = crop.getBundleExtra(CropImage.CROP_IMAGE_EXTRA_BUNDLE)
                    .getParcelable(CropImage.CROP_IMAGE_EXTRA_OPTIONS, CropImageOptions.class);
            assertEquals(CropImageView.Guidelines.ON, options.guidelines);
            assertTrue(options.fixAspectRatio);
            // The 0.75 ratio is passed as 75 to 100.
            assertEquals(75, options.aspectRatioX);
            assertEquals(100, options.aspectRatioY);
        });
        assertEquals(512, preview.getHeight());
        ((ToggleButton) activity.findViewById(R.id.cropToggleButton)).setChecked(false);
        // Unchecking the toggle shows the whole cropped result.
        Host.waitUntil(() -> Host.preview(activity).getHeight() == 1152);

        bottomMenu(R.id.action_crop);
        // A result with an error and no cropped URI ends in the err_resolve_uri toast.
        Host.answer(activity, Activity.RESULT_OK, cropResult(picked, null, new Exception("crop failed")));
        assertEquals(activity.getString(R.string.err_resolve_uri), ShadowToast.getTextOfLatestToast());
    }

    private static Intent cropResult(Uri original, Uri cropped, Exception error) {
        // Only the original URI, the cropped URI and the error matter here; the other fields are
        // empty.
        return new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
                new CropImage.ActivityResult(original, cropped, error, new float[0], new Rect(), 0, new Rect(), 1));
    }

    @Test
    public void pausedPictureComesBackInANewActivity() throws Exception {
        Bitmap preview = Host.pick(activity,
                Uri.fromFile(Host.save(Host.ramp(64, 32), "ramp.png", Bitmap.CompressFormat.PNG)));
        // Pausing stores the picture so that a fresh activity can show it again.
        controller.pause();
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitUntil(() -> Host.preview(next) != null);
        // sameAs compares pixel by pixel, so the restored picture matches exactly.
        assertTrue(Host.preview(next).sameAs(preview));
    }

    @Test
    public void pathBehindFileAndMediaStoreUrisAndNoneBehindOthers() {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // A file URI gives its path unchanged.
        assertEquals("/sdcard/a.jpg", UriPathResolver.getPath(context, Uri.parse("file:///sdcard/a.jpg")));
        Uri record = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Host.displayName("b.jpg"));
        // A MediaStore record resolves through the fake provider's data column to its cache file.
        assertEquals(new File(context.getCacheDir(), "b.jpg").getPath(), UriPathResolver.getPath(context, record));
        // Schemes other than content and file give null.
        assertNull(UriPathResolver.getPath(context, Uri.parse("https://example.org/c.jpg")));
        // No provider serves this authority, so the query yields no cursor or fails, and the path
        // is null.
        assertNull(UriPathResolver.getPath(context, Uri.parse("content://nobody/d.jpg")));
    }
}
