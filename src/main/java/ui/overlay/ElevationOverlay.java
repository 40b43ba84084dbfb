package ui.overlay;

import theme.Attrs;

import android.content.Context;
import android.graphics.Color;

import androidx.core.graphics.ColorUtils;

/** Calculates elevation overlay colors based on the given parameters. */
public class ElevationOverlay {

  /**
   * 255 × 0.02 = 5.1 rounds to 5, the alpha for the accent layer.
   */
  private static final int BLEND_ALPHA = (int) Math.round(255 * 0.02);

  private final boolean enabled;

  private final int surfaceColor;
  private final int overlayColor;

  private final int surfaceAlpha;

  private final float density;

  public ElevationOverlay(Context context) {
    this(
        attrs.ThemeAttributes.resolveBoolean(
            context,
            Attrs.elevationOverlayEnabled,
            false),
        colors.ThemeColors.getColor(
            context,
            Attrs.elevationOverlayColor,
            0),
        colors.ThemeColors.getColor(
            context,
            Attrs.elevationOverlayAccentColor,
            0),
        colors.ThemeColors.getColor(
            context,
            Attrs.colorSurface,
            0),
        context.getResources().getDisplayMetrics().density);
  }

  private boolean hasSurfaceAlpha(int color) {
    // Alpha is forced to 255, so only RGB must match; a surfaceAlpha below full alpha never
    // matches.
    return ColorUtils.setAlphaComponent(color, 255) == surfaceAlpha;
  }

  /** Calculates the overlay alpha for the given elevation, capped at 1. */
  public float calculateOverlayAlpha(float elevation) {
    // Non-positive elevation gives no overlay; non-positive density would break the division.
    if (density <= 0 || elevation <= 0) {
      return 0F;
    }

    // E.g. elevation 8, density 2: (4.5 × ln 5 + 2) / 100 ≈ 0.092.
    float alpha = (4.5F * (float) Math.log1p(elevation / density) + 2F) / 100F;

    return Math.min(alpha, 1F);
  }

  public int compositeOverlay(int backgroundColor, float elevation) {
    float translucentColorAlpha = calculateOverlayAlpha(elevation);
    int backgroundAlpha = Color.alpha(backgroundColor);
    // Blends opaque RGB; the original alpha is restored on return.
    backgroundColor = ColorUtils.setAlphaComponent(backgroundColor, (255));
    int colorOpaque = colors.ThemeColors.blend(backgroundColor, surfaceColor, translucentColorAlpha);
    if (translucentColorAlpha > 0F && overlayColor != 0) {
      colorOpaque = colors.ThemeColors.composite(colorOpaque, ColorUtils.setAlphaComponent(overlayColor, (BLEND_ALPHA)));
    }
    return ColorUtils.setAlphaComponent(colorOpaque, backgroundAlpha);
  }

  public int applyOverlay(int backgroundColor, float elevation) {
    return enabled && hasSurfaceAlpha(backgroundColor)
        ? compositeOverlay(backgroundColor, elevation)
        : backgroundColor;
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * The Context constructor passes elevationOverlayColor, elevationOverlayAccentColor and
   * colorSurface as these three ints.
   */
  public ElevationOverlay(
      boolean enabled, int surfaceColor, int overlayColor, int surfaceAlpha, float density) {
    this.enabled = enabled;
    this.surfaceColor = surfaceColor;
    this.overlayColor = overlayColor;
    this.surfaceAlpha = surfaceAlpha;
    this.density = density;
  }
}
