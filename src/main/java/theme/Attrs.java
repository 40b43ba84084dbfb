package theme;

import com.google.android.material.R;

/** The Material Components theme attributes that ElevationOverlay reads. */
public final class Attrs {
    public static final int elevationOverlayEnabled = R.attr.elevationOverlayEnabled;
    public static final int elevationOverlayColor = R.attr.elevationOverlayColor;
    public static final int elevationOverlayAccentColor = R.attr.elevationOverlayAccentColor;
    public static final int colorSurface = R.attr.colorSurface;
}
