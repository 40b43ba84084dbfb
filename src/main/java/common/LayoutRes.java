package common;

import com.evvelia.z2.receiptcamera.R;

/** The layout resources that MainActivity and PrintCallback read, under their resource names. */
public final class LayoutRes {
    public static final int activity_main = R.layout.activity_main;
}
