/*
 * Works out the tinted colour a Material surface shows at a given elevation. An overlay colour is
 * laid over the background at an alpha that grows with the logarithm of the elevation in dp, and a
 * faint accent colour may be added on top. The theme-based constructor reads the enabled flag, the
 * colours and the screen density. applyOverlay tints a colour only when the overlay is enabled and
 * that colour is the theme surface.
 */
package ui.overlay;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.resources.MaterialAttributes;

/** Calculates elevation overlay colors based on the given parameters. */
public class ElevationOverlay {

  /**
   * round(255 × 0.02) = round(5.1) = 5, the fixed alpha of the accent layer.
   */
  private static final int BLEND_ALPHA = (int) Math.round(255 * 0.02);

  private final boolean enabled;

  private final int elevationOverlayColor;
  private final int elevationOverlayAccentColor;

  private final int colorSurface;

  private final float density;

  public ElevationOverlay(Context context) {
    // Theme attributes that are missing fall back to a disabled overlay and colours of 0.
    this(
        MaterialAttributes.resolveBoolean(
            context,
            R.attr.elevationOverlayEnabled,
            false),
        MaterialColors.getColor(
            context,
            R.attr.elevationOverlayColor,
            0),
        MaterialColors.getColor(
            context,
            R.attr.elevationOverlayAccentColor,
            0),
        MaterialColors.getColor(
            context,
            R.attr.colorSurface,
            0),
        context.getResources().getDisplayMetrics().density);
  }

  private boolean isThemeSurfaceColor(int color) {
    // Alpha is forced to 255, so only RGB must match; a colorSurface below full alpha never
    // matches.
    return ColorUtils.setAlphaComponent(color, 255) == colorSurface;
  }

  /** Calculates the overlay alpha for the given elevation, capped at 1. */
  public float calculateOverlayAlpha(float elevation) {
    if (density <= 0 || elevation <= 0) {
      return 0F;
    }

    // Elevation is in pixels, and dividing by density turns it into dp. For example, 16 px at
    // density 2 is 8 dp, log1p(8) ≈ 2.197, so alpha ≈ (9.89 + 2) / 100 ≈ 0.119. Any positive
    // elevation gives an alpha of at least 0.02.
    float alpha = (4.5F * (float) Math.log1p(elevation / density) + 2F) / 100F;

    return Math.min(alpha, 1F);
  }

  public int compositeOverlay(int backgroundColor, float elevation) {
    float translucentColorAlpha = calculateOverlayAlpha(elevation);
    int backgroundAlpha = Color.alpha(backgroundColor);
    // Layering is done on the opaque colour and the original alpha is put back at the end, so a
    // translucent background keeps its transparency.
    backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, 255);
    int colorOpaque = MaterialColors.layer(backgroundColor, elevationOverlayColor, translucentColorAlpha);
    // The accent layer is skipped at zero elevation and when the accent colour is 0, the
    // constructor's fallback.
    if (translucentColorAlpha > 0F && elevationOverlayAccentColor != 0) {
      colorOpaque = MaterialColors.layer(colorOpaque, ColorUtils.setAlphaComponent(elevationOverlayAccentColor, BLEND_ALPHA));
    }
    return ColorUtils.setAlphaComponent(colorOpaque, backgroundAlpha);
  }

  public int applyOverlay(int backgroundColor, float elevation) {
    return enabled && isThemeSurfaceColor(backgroundColor)
        ? compositeOverlay(backgroundColor, elevation)
        : backgroundColor;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public ElevationOverlay(
      boolean enabled,
      int elevationOverlayColor,
      int elevationOverlayAccentColor,
      int colorSurface,
      float density) {
    this.enabled = enabled;
    this.elevationOverlayColor = elevationOverlayColor;
    this.elevationOverlayAccentColor = elevationOverlayAccentColor;
    this.colorSurface = colorSurface;
    this.density = density;
  }
}
