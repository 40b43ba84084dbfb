package res;

import com.evvelia.z2.receiptcamera.R;

/** The view id resources that SettingsActivity reads, under camelCase names. */
public final class Ids {
    public static final int settings = R.id.settings;
}
