package res;

import com.evvelia.z2.receiptcamera.R;

/** The layout resources that SettingsActivity reads, under camelCase names. */
public final class Layouts {
    public static final int settingsActivity = R.layout.settings_activity;
}
