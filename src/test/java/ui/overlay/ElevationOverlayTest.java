/*
 * Checks ElevationOverlay against the app's theme in the night and light configurations, and
 * against fixed constructor arguments. The themed tests build the expected colour from the theme's
 * overlay colour and calculateOverlayAlpha, so they follow the theme rather than fixed numbers.
 * The last test pins the edges of the alpha curve.
 */
package ui.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.view.ContextThemeWrapper;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ElevationOverlay in the app's own theme, light and night. */
@RunWith(RobolectricTestRunner.class)
public class ElevationOverlayTest {

    /**
     * Wrapping the application in the app theme makes colorSurface and elevationOverlayColor
     * resolve from that theme; magenta is only the fallback for a missing attribute.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
            com.evvelia.z2.receiptcamera.R.style.Theme_ReceiptCamera);
    private final int surface = MaterialColors.getColor(context, R.attr.colorSurface, Color.MAGENTA);

    @Test
    @Config(qualifiers = "night")
    public void nightThemeLightensTheSurfaceByTheOverlayAlpha() {
        ElevationOverlay overlay = new ElevationOverlay(context);
        assertTrue(overlay.isEnabled());
        int overlayColor = MaterialColors.getColor(context, R.attr.elevationOverlayColor, Color.MAGENTA);
        // The overlay colour's own alpha is scaled by the computed overlay alpha and rounded, then
        // the colour is composited over the surface.
        int alpha = Math.round(Color.alpha(overlayColor) * overlay.calculateOverlayAlpha(8));
        int expected = ColorUtils.compositeColors(ColorUtils.setAlphaComponent(overlayColor, alpha), surface);
        int lighter = overlay.applyOverlay(surface, 8);
        assertEquals(expected, lighter);
        assertTrue(ColorUtils.calculateLuminance(lighter) > ColorUtils.calculateLuminance(surface));
        // A colour other than the theme's surface is returned unchanged.
        assertEquals(Color.RED, overlay.applyOverlay(Color.RED, 8));
    }

    @Test
    public void lightThemeLeavesColoursAsTheyAre() {
        ElevationOverlay overlay = new ElevationOverlay(context);
        // The light theme leaves the overlay disabled, so even the surface colour passes through
        // unchanged.
        assertFalse(overlay.isEnabled());
        assertEquals(surface, overlay.applyOverlay(surface, 8));
    }

    @Test
    public void overlayAlphaIsZeroWithoutElevationAndCapsAtOne() {
        ElevationOverlay overlay = new ElevationOverlay(true, Color.WHITE, 0, Color.BLACK, 2f);
        assertEquals(0f, overlay.calculateOverlayAlpha(0f), 0f);
        assertEquals(0f, overlay.calculateOverlayAlpha(-4f), 0f);
        // At elevation 8 the expected alpha is (4.5 × ln 5 + 2) / 100 ≈ 0.0924; zero or negative
        // elevation gives 0, a huge one is capped at 1, and a last argument of 0 gives 0 at
        // elevation 8.
        assertEquals((4.5f * (float) Math.log1p(4f) + 2f) / 100f, overlay.calculateOverlayAlpha(8f), 1e-6f);
        assertEquals(1f, overlay.calculateOverlayAlpha(1e30f), 0f);
        assertEquals(0f, new ElevationOverlay(true, Color.WHITE, 0, Color.BLACK, 0f).calculateOverlayAlpha(8f), 0f);
    }
}
