package common;

import com.evvelia.z2.receiptcamera.R;

/** The menu resources that MainActivity and PrintCallback read, under their resource names. */
public final class MenuRes {
    public static final int bottom_menu = R.menu.bottom_menu;
    public static final int main_menu = R.menu.main_menu;
}
