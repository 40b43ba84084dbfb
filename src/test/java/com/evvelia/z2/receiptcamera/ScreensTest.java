/*
 * Builds MainActivity and SettingsActivity under Robolectric and checks that the views and
 * preferences they look up are present. The main-screen test also checks that the print button and
 * the save action refuse until a picture exists. The settings test walks from the header fragment
 * to each sub-screen and back, and it uses shown() so that fragment transactions finish before
 * each lookup.
 */
package com.evvelia.z2.receiptcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The main screen and the settings screens open with what their code looks up. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void mainScreenWaitsForAPictureBeforePrintingOrSaving() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A view missing from the layout would be null here.
        for (int id : new int[]{R.id.top_toolbar, R.id.previewImageView, R.id.seekBarBrightness,
                R.id.seekBarContrast, R.id.cropToggleButton, R.id.editTextCaption, R.id.bottom_appbar}) {
            assertNotNull(main.findViewById(id));
        }
        assertFalse(main.findViewById(R.id.fab).isEnabled());
        // Saving before any picture gives the no-preview toast.
        shadowOf(main).clickMenuItem(R.id.action_save_ps_jpg);
        assertEquals(main.getString(R.string.err_preview_not_available), ShadowToast.getTextOfLatestToast());
    }

    private static PreferenceFragmentCompat shown(SettingsActivity settings) {
        // Idling runs pending fragment transactions, so the fragment returned is the one now
        // shown.
        shadowOf(Looper.getMainLooper()).idle();
        return (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
    }

    @Test
    public void settingsHeaderLeadsToEachScreenWithItsKeysAndBack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        // The settings activity is built from the intent that the menu item started, so it opens
        // as the app would open it.
        Intent intent = shadowOf(main).getNextStartedActivity();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        // Each row holds the header preference to click, the title expected after the click, and
        // then the keys that screen must contain.
        String[][] screens = {
                {"picture_header", "Picture", "dithering_method", "shrink_to_fit_switch", "stretch_to_fit_switch",
                        "auto_rotate_switch", "instant_camera_mode_switch"},
                {"page_header", "Page", "pref_crop_aspect_ratio", "pref_crop_aspect_ratio_custom", "pref_header",
                        "pref_footer", "caption_font_size", "caption_bold_switch", "timestamp_switch",
                        "feed_after_print_switch", "feed_after_print_list", "paper_cut_list"},
                {"printer_header", "Printer", "bluetooth_printer_selection", "printer_pixel_width", "bm_slice_list",
                        "bm_delay_list"}};
        for (String[] screen : screens) {
            shown(settings).findPreference(screen[0]).performClick();
            PreferenceFragmentCompat fragment = shown(settings);
            assertEquals(screen[1], settings.getTitle().toString());
            for (int i = 2; i < screen.length; i++) {
                assertNotNull(screen[i], fragment.findPreference(screen[i]));
            }
            settings.onSupportNavigateUp();
            // Navigating up must return to HeaderFragment with the Settings title before the next
            // row is clicked.
            assertEquals(SettingsActivity.HeaderFragment.class, shown(settings).getClass());
            assertEquals("Settings", settings.getTitle().toString());
        }
    }
}
