/*
 * Exercises the main screen's picture jobs on one picked grey ramp: a dithered preview at printer
 * width, brightness, rotation, aspect-ratio cropping and saving the preview. Before each test a 64
 * by 32 ramp is saved as a PNG and picked through the gallery flow, so every test starts from a
 * 384 by 192 preview. The sizes expected below follow from scaling pictures to 384 dots unless the
 * printer_pixel_width setting is changed.
 */
package com.evvelia.z2.receiptcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.widget.SeekBar;
import android.widget.ToggleButton;

import com.google.android.material.bottomappbar.BottomAppBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Preview, rotate, crop to ratio and save print-ready, from the main screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureJobsTest {

    private MainActivity activity;
    private Bitmap preview;

    @Before
    public void pickRamp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Uri ramp = Uri.fromFile(Host.save(Host.ramp(64, 32), "ramp.png", Bitmap.CompressFormat.PNG));
        // A file URI, so picking needs no MediaStore record.
        preview = Host.pick(activity, ramp);
    }

    @Test
    public void pickedPictureIsDitheredAtPrinterWidthAndFollowsBrightness() {
        // 64 by 32 scaled to 384 wide keeps the 2 to 1 ratio, giving 192 rows.
        assertEquals(384, preview.getWidth());
        assertEquals(192, preview.getHeight());
        double share = Host.blackShare(preview);
        // A ramp that is dark over its left half dithers to about half black.
        assertEquals(0.5, share, 0.1);
        assertTrue(activity.findViewById(R.id.fab).isEnabled());

        SeekBar brightness = activity.findViewById(R.id.seekBarBrightness);
        Bitmap brighter = Host.rendered(activity, () -> {
            brightness.setProgress(80);
            // The stop-tracking call is made by hand, as the end of a drag would make it.
            shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        });
        // Brighter means fewer dark dots, by more than 15 points of share.
        assertTrue(Host.blackShare(brighter) < share - 0.15);

        // Two releases in quick succession, the first at a slower width: they show in turn.
        Host.settings().edit().putString("printer_pixel_width", "1200").apply();
        shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness);
        Host.settings().edit().putString("printer_pixel_width", "600").apply();
        // The render started at width 1200 is the next preview to appear, ahead of the one at 600.
        assertEquals(1200, Host.rendered(activity,
                () -> shadowOf(brightness).getOnSeekBarChangeListener().onStopTrackingTouch(brightness)).getWidth());
        // An empty action just waits for the following preview, the 600 one.
        assertEquals(600, Host.rendered(activity, () -> { }).getWidth());
    }

    @Test
    public void rotateTurnsThePicture() {
        BottomAppBar appBar = activity.findViewById(R.id.bottom_appbar);
        Bitmap turned = Host.rendered(activity,
                () -> appBar.getMenu().performIdentifierAction(R.id.action_rotate_left, 0));
        // The ramp turned a quarter is 32 by 64, which at 384 wide is 768 high.
        assertEquals(384, turned.getWidth());
        assertEquals(768, turned.getHeight());
    }

    @Test
    public void cropToggleCropsToTheSetRatio() {
        Host.settings().edit().putString("pref_crop_aspect_ratio", "0.75").apply();
        ToggleButton crop = activity.findViewById(R.id.cropToggleButton);
        Bitmap cropped = Host.rendered(activity, () -> crop.setChecked(true));
        // Ratio 0.75 on a picture 384 wide gives 384 / 0.75 = 512 rows.
        assertEquals(384, cropped.getWidth());
        assertEquals(512, cropped.getHeight());
        assertEquals(activity.getString(R.string.crop_photo_warning), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savePrintReadyWritesThePreviewAsPng() {
        Host.MediaStoreProvider mediaStore = Host.mediaStore();
        shadowOf(activity).clickMenuItem(R.id.action_save_ps_jpg);
        // The fake provider's first record holds the saved file.
        Bitmap saved = BitmapFactory.decodeFile(mediaStore.files.get(0).getPath());
        assertTrue(saved.sameAs(preview));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(activity.getString(R.string.picture_saved)));

        // Before Android 10 MediaStore has no relative path column.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        // With SDK_INT lowered, the fake provider rejects a relative path, so this second save
        // succeeds only without one.
        shadowOf(activity).clickMenuItem(R.id.action_save_ps_jpg);
        assertTrue(BitmapFactory.decodeFile(mediaStore.files.get(1).getPath()).sameAs(preview));
    }
}
