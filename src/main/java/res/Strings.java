package res;

import com.evvelia.z2.receiptcamera.R;

/** The string resources that SettingsActivity reads, under camelCase names. */
public final class Strings {
    public static final int bluetoothPermissionDenied = R.string.bluetooth_permission_denied;
    public static final int noPrinter = R.string.no_printer;
    public static final int settingsTitle = R.string.settings_title;
}
