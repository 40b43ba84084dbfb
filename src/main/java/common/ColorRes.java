package common;

import com.evvelia.z2.receiptcamera.R;

/** The colour resources that MainActivity and PrintCallback read, under their resource names. */
public final class ColorRes {
    public static final int background_disabled = R.color.background_disabled;
    public static final int background_enabled = R.color.background_enabled;
}
