package res;

import com.evvelia.z2.receiptcamera.R;

/** The preference screen resources that SettingsActivity reads, under camelCase names. */
public final class Xmls {
    public static final int headerPreferences = R.xml.header_preferences;
    public static final int pagePreferences = R.xml.page_preferences;
    public static final int picturePreferences = R.xml.picture_preferences;
    public static final int printerPreferences = R.xml.printer_preferences;
}
