/*
 * Drives MainActivity's print button under Robolectric with a paired, enabled shadow Bluetooth
 * adapter, then checks the bytes that land on the printer's shadow socket. pairPrinter grants the
 * permission, enables the adapter and saves the printer before the activity is built, and
 * pickPrintReady supplies a picture. print() presses the button and drains the socket until the
 * button is enabled again. It then turns the byte stream into a short command string and collects
 * the raster rows into rows. The other tests reach each refusal (no picture, printer, adapter,
 * Bluetooth or connection) and check its toast, and they check the printer list on the settings
 * screen.
 */
package com.evvelia.z2.receiptcamera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.EditText;

import androidx.exifinterface.media.ExifInterface;
import androidx.preference.ListPreference;
import androidx.preference.PreferenceFragmentCompat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;

/** The print job, from the print button to the bytes that reach the printer's socket. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintJobTest {

    /**
     * The same address is saved as the chosen printer and used by socket(), so the shadow device
     * the app connects to is the one the tests read from.
     */
    private static final String PRINTER = "00:11:22:33:44:55";

    /**
     * Built only after the settings are written, so it starts with the printer selection in place;
     * every press in a test goes through this one instance.
     */
    private MainActivity activity;
    /**
     * Enabled in pairPrinter; some tests reconfigure its shadow to switch Bluetooth off or to list
     * bonded devices.
     */
    private BluetoothAdapter adapter;
    /** The raster rows that reached the printer, 48 bytes each. */
    private final List<byte[]> rows = new ArrayList<>();

    @Before
    public void pairPrinter() {
        // Granted before the adapter or the activity is touched; tests that need it denied revoke
        // it afterwards.
        Host.grant(Manifest.permission.BLUETOOTH_CONNECT);
        adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        // Feed after print is off, so the command strings the tests expect hold no feed; both
        // values must be stored before buildActivity below reads them.
        Host.settings().edit().putString("bluetooth_printer_selection", PRINTER)
                .putBoolean("feed_after_print_switch", false).apply();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Picks a black-and-white picture at the printer width, black in its top 20 of 40 rows, taken
     * (by its EXIF) at 2026:01:02 03:04:05.
     */
    private void pickPrintReady() throws IOException {
        // 384 dots wide packs into the 48 bytes per raster row that print() splits on: 20 black
        // rows, then 20 white ones.
        Bitmap page = Bitmap.createBitmap(384, 40, Bitmap.Config.ARGB_8888);
        page.eraseColor(Color.WHITE);
        int[] black = new int[384 * 20];
        Arrays.fill(black, Color.BLACK);
        // A stride of 384 over a 384 × 20 region fills exactly the top half.
        page.setPixels(black, 0, 384, 0, 0, 384, 20);
        File file = Host.save(page, "page.png", Bitmap.CompressFormat.PNG);
        ExifInterface exif = new ExifInterface(file.getPath());
        // The first test expects this EXIF time as the printed timestamp line, so the file's
        // metadata, not the time of the pick, sets it.
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2026:01:02 03:04:05");
        exif.saveAttributes();
        Host.pick(activity, Uri.fromFile(file));
    }

    /**
     * The shadow device hands out one socket until ShadowBluetoothDevice.reset(), so this returns
     * the socket the app writes to, and the random UUID makes no difference.
     */
    private BluetoothSocket socket() throws IOException {
        return adapter.getRemoteDevice(PRINTER).createRfcommSocketToServiceRecord(UUID.randomUUID());
    }

    /**
     * Presses print and reads the printer's socket until the controls come back. Returns the
     * ESC/POS commands in short: "@" initialize, "aN" alignment, "vWxH" a raster image of W bytes
     * by H rows (its rows go to this.rows), "VN" cut, other bytes as text.
     */
    private String print() throws IOException {
        // The sink is taken before the press, so no written byte is missed.
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        View fab = activity.findViewById(R.id.fab);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        activity.printPictureButtonPressed(fab);
        // The button stays disabled while the job runs, and its re-enabling is what waitUntil
        // treats as the end of the job.
        assertFalse(fab.isEnabled());
        Host.waitUntil(() -> drain(sink, out) && fab.isEnabled());
        // A last drain picks up bytes written after the condition's final drain but before the
        // button was seen enabled.
        drain(sink, out);
        byte[] b = out.toByteArray();
        StringBuilder commands = new StringBuilder();
        for (int i = 0; i < b.length; ) {
            // && binds tighter than ||, so this branch takes any ESC command or a GS V cut, and
            // every other GS falls to the raster branch. ESC @ is two bytes and the rest are
            // three, with the third appended as a signed number, so GS V 0 becomes V0.
            if (b[i] == 0x1B || b[i] == 0x1D && b[i + 1] == 'V') {
                commands.append(b[i + 1] == '@' ? "@ " : (char) b[i + 1] + "" + b[i + 2] + " ");
                i += b[i + 1] == '@' ? 2 : 3;
            } else if (b[i] == 0x1D) {
                // Width in bytes and height in rows are little-endian pairs after the command's
                // first four bytes; for example 0x30 0x00 0x18 0x00 gives 48 × 24, and 8 + 1152
                // bytes are consumed.
                int width = b[i + 4] & 0xFF | (b[i + 5] & 0xFF) << 8;
                int height = b[i + 6] & 0xFF | (b[i + 7] & 0xFF) << 8;
                commands.append("v").append(width).append('x').append(height).append(' ');
                for (int y = 0; y < height; y++) {
                    // rows is never cleared, so it keeps growing across prints within one test.
                    rows.add(Arrays.copyOfRange(b, i + 8 + y * width, i + 8 + (y + 1) * width));
                }
                i += 8 + width * height;
            } else {
                commands.append((char) b[i++]);
            }
        }
        return commands.toString();
    }

    /**
     * Reads only what is already available, so it never blocks; it always returns true so it can
     * run as a side effect at the head of a waitUntil condition, and an IOException fails the
     * test.
     */
    private static boolean drain(InputStream in, ByteArrayOutputStream out) {
        try {
            byte[] buffer = new byte[in.available()];
            out.write(buffer, 0, in.read(buffer, 0, buffer.length));
            return true;
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A row counts as dark if any of its bytes has a dot set.
     */
    private static boolean dark(byte[] row) {
        for (byte dots : row) {
            if (dots != 0) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void printsHeaderPictureCaptionTimestampAndCut() throws IOException {
        pickPrintReady();
        assertFalse(activity.findViewById(R.id.cropToggleButton).isEnabled());
        // These settings are written after the pick, and the header, cut and timestamp still
        // appear, so they are read at print time.
        Host.settings().edit().putString("pref_header", "Header").putString("paper_cut_list", "full_cut")
                .putBoolean("timestamp_switch", true).apply();
        ((EditText) activity.findViewById(R.id.editTextCaption)).setText("Caption");

        String commands = print();
        // Three one-row images come before the timestamp, which is centred with a1 and followed by
        // a0 before the page; rows.subList(3, …) below skips those three rows.
        assertTrue(commands, commands.startsWith("@ v48x1 v48x1 v48x1 a1 2026:01:02 03:04:05\na0 v48x24 "));
        assertTrue(commands, commands.endsWith("V0 "));
        // Rendering the same texts here gives their heights without fixing any font metrics in the
        // test.
        int header = activity.getImageProcessor().renderText("Header", 384, 24, true).getHeight();
        int caption = activity.getImageProcessor().renderText("Caption", 384, 24, true).getHeight();
        List<byte[]> page = rows.subList(3, rows.size());
        // The page is the header, the 40-row picture, 8 blank rows, the caption and 8 blank rows;
        // with a 30-row header and caption that would be 30 + 40 + 8 + 30 + 8 = 116.
        assertEquals(header + 40 + 8 + caption + 8, page.size());
        assertTrue(page.subList(0, header).stream().anyMatch(PrintJobTest::dark));
        byte[] black = new byte[48];
        Arrays.fill(black, (byte) 0xFF);
        // The picture's first and twentieth rows are all 0xFF, every dot black; rows header+20 to
        // header+47 are its 20 white rows followed by the 8 blank ones.
        assertArrayEquals(black, page.get(header));
        assertArrayEquals(black, page.get(header + 19));
        assertFalse(page.subList(header + 20, header + 48).stream().anyMatch(PrintJobTest::dark));
        assertTrue(page.subList(header + 48, header + 48 + caption).stream().anyMatch(PrintJobTest::dark));
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void slicesAreWholeExceptALastRemainder() throws IOException {
        pickPrintReady();
        // The page here comes to 56 rows: slices of 8 give seven whole slices, and slices of 24
        // give 24 + 24 plus a remainder of 8.
        Host.settings().edit().putString("bm_slice_list", "8").apply();
        String commands = print();
        assertTrue(commands, commands.endsWith("a0 v48x8 v48x8 v48x8 v48x8 v48x8 v48x8 v48x8 "));
        Host.settings().edit().putString("bm_slice_list", "24").apply();
        ShadowBluetoothDevice.reset(); // a new socket for the next print, as Android would give
        commands = print();
        assertTrue(commands, commands.endsWith("a0 v48x24 v48x24 v48x8 "));
    }

    @Test
    public void instantCameraModePrintsTheFirstPreviewOfACapture() throws IOException {
        // With instant mode on, answering the capture with RESULT_OK starts a print without a
        // button press, so the socket sink is taken before that answer.
        Host.settings().edit().putBoolean("instant_camera_mode_switch", true).apply();
        Host.MediaStoreProvider mediaStore = Host.mediaStore();
        InputStream sink = shadowOf(socket()).getOutputStreamSink();
        // The ramp is written to the file the capture handed out, so the returned result has a
        // picture to load.
        Host.save(Host.ramp(384, 40), Host.capture(activity, mediaStore).getName(), Bitmap.CompressFormat.PNG);
        Host.answer(activity, Activity.RESULT_OK, null);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Waits for some output and the button to be enabled again; a first byte of ESC shows that
        // the job began with a command.
        Host.waitUntil(() -> drain(sink, out) && out.size() > 0 && activity.findViewById(R.id.fab).isEnabled());
        assertEquals(0x1B, out.toByteArray()[0]);
    }

    @Test
    public void noPictureAsksForOne() {
        // A null view is enough here, because this refusal ends in the toast.
        activity.printPictureButtonPressed(null);
        assertEquals(activity.getString(R.string.take_picture_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void noPrinterChosenAsksForOne() throws IOException {
        pickPrintReady();
        // Removing the selection after the pick leaves a picture but no printer, and the button
        // must come back enabled.
        Host.settings().edit().remove("bluetooth_printer_selection").apply();
        activity.printPictureButtonPressed(null);
        assertEquals(activity.getString(R.string.select_valid_printer), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void noAdapterCannotPrint() throws IOException {
        pickPrintReady();
        // The shadow reports that Bluetooth is unsupported, which must lead to the no-adapter
        // toast.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        activity.printPictureButtonPressed(null);
        assertEquals(activity.getString(R.string.has_no_bluetooth_adapter), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.fab).isEnabled());
    }

    @Test
    public void bluetoothOffIsAskedOnAndDeclinedWarns() throws IOException {
        pickPrintReady();
        // With the adapter off, print asks to enable Bluetooth; Host.answer returns that request's
        // Intent, and cancelling it gives the warning.
        shadowOf(adapter).setEnabled(false);
        activity.printPictureButtonPressed(null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                Host.answer(activity, Activity.RESULT_CANCELED, null).getAction());
        assertEquals(activity.getString(R.string.enable_bluetooth), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.findViewById(R.id.fab).isEnabled());

        // Below API 31 there is no BLUETOOTH_CONNECT to hold, and the request goes out without it.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // SDK_INT is set to R (API 30), so the pre-31 path runs while the permission is denied.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.R);
        activity.printPictureButtonPressed(null);
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE,
                Host.answer(activity, Activity.RESULT_CANCELED, null).getAction());
    }

    @Test
    public void failedConnectionWarns() throws IOException {
        pickPrintReady();
        // Closing the shared socket first makes the app's use of it fail, so the job ends with the
        // communication error and the button enabled again.
        socket().close();
        View fab = activity.findViewById(R.id.fab);
        activity.printPictureButtonPressed(fab);
        Host.waitUntil(fab::isEnabled);
        assertEquals(activity.getString(R.string.error_communicating_with_printer), ShadowToast.getTextOfLatestToast());
    }

    /** Opens the printer screen from the settings header; returns its printer list. */
    private static ListPreference openPrinterScreen(SettingsActivity settings) {
        ((PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings))
                .findPreference("printer_header").performClick();
        // Idling the main looper commits the switch of fragments, so the fragment is looked up
        // again rather than reused.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return ((PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.settings)).findPreference("bluetooth_printer_selection");
    }

    @Test
    public void printerListHoldsThePairedDevices() {
        BluetoothDevice first = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(first).setName("Kitchen");
        BluetoothDevice second = adapter.getRemoteDevice("00:00:00:00:00:02");
        shadowOf(second).setName("Counter");
        // LinkedHashSet keeps insertion order, and the entries must follow it, with names as
        // entries and addresses as values.
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(first, second)));
        ListPreference printers = openPrinterScreen(Robolectric.buildActivity(SettingsActivity.class).setup().get());
        assertArrayEquals(new CharSequence[]{"Kitchen", "Counter"}, printers.getEntries());
        assertArrayEquals(new CharSequence[]{"00:00:00:00:00:01", "00:00:00:00:00:02"}, printers.getEntryValues());
    }

    @Test
    public void printerListAsksForBluetoothWarnsWhenDeniedAndFillsWhenGranted() {
        // Denied before the settings screen opens, so opening the printer screen requests it and
        // shows no toast yet.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothDevice printer = adapter.getRemoteDevice(PRINTER);
        shadowOf(printer).setName("Kitchen");
        shadowOf(adapter).setBondedDevices(new LinkedHashSet<>(Arrays.asList(printer)));
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ListPreference printers = openPrinterScreen(settings);
        assertNull(ShadowToast.getTextOfLatestToast());
        // Answering false returns the requested permissions; the denial shows a toast and leaves
        // the list without entries.
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, Host.answerPermissions(settings, false)[0]);
        assertEquals(settings.getString(R.string.bluetooth_permission_denied), ShadowToast.getTextOfLatestToast());
        assertNull(printers.getEntries());

        // Navigating up and reopening the screen asks again, and granting this time fills the list
        // with the bonded printer.
        settings.onSupportNavigateUp();
        printers = openPrinterScreen(settings);
        Host.answerPermissions(settings, true);
        assertArrayEquals(new CharSequence[]{"Kitchen"}, printers.getEntries());
    }
}
