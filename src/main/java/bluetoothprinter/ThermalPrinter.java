/*
 * Drives an ESC/POS printer over an RFCOMM socket: connect opens the socket on a worker thread and
 * reports the outcome through the callback. After that, each write method sends one command, or a
 * block of text or raster bytes, straight to the socket's stream. The socket and the stream are
 * fields set by that worker thread, so every write and disconnect needs onPrinterReady to have
 * come first; until then out is null. A print usually runs initialize, then alignment, text,
 * images and line feeds, then a cut, then disconnect.
 */
package bluetoothprinter;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** An ESC/POS thermal printer reached over a Bluetooth serial-port (RFCOMM) link. */
public class ThermalPrinter {

    /** The standard Serial Port Profile service. */
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final byte ESC = 0x1B;
    private static final byte GS = 0x1D;

    /** Told once whether the link could be opened. */
    public interface ThermalPrinterCallback {
        void onPrinterReady();

        void onPrinterError();
    }

    private final BluetoothDevice device;
    private BluetoothSocket socket;
    private OutputStream out;

    public ThermalPrinter(BluetoothDevice device) {
        this.device = device;
    }

    /** Opens the link on a thread of its own, then tells the callback how it went. */
    public void connect(ThermalPrinterCallback callback) {
        // Connecting blocks until the link is up or fails, so it stays off the caller's thread;
        // both callbacks run on this worker thread, not on the UI thread.
        new Thread(() -> {
            try {
                socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
                socket.connect();
                out = socket.getOutputStream();
            } catch (IOException | SecurityException e) {
                callback.onPrinterError();
                return;
            }
            // Reached only when all three steps succeeded, so out is set before the callback can
            // start writing.
            callback.onPrinterReady();
        }).start();
    }

    /** ESC @: resets the printer. */
    public void initialize() throws IOException {
        out.write(new byte[]{ESC, '@'});
    }

    /**
     * GS v 0: prints the bitmap as a raster image, one bit a dot, a dot for each dark pixel, each
     * row padded to whole bytes.
     */
    public void printImage(Bitmap bitmap) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Rounds the width up to whole bytes: a 10-dot row needs 2 bytes, a 384-dot row 48.
        int rowBytes = (width + 7) / 8;
        // Eight header bytes, then the rows one after another; a new array is all zero, so every
        // dot starts as paper and only dark pixels set bits.
        byte[] data = new byte[8 + rowBytes * height];
        data[0] = GS;
        data[1] = 'v';
        data[2] = '0';
        // The mode byte, then the width in bytes and the height in dots, each as low byte then
        // high byte: a height of 300 gives 44 then 1.
        data[3] = 0;
        data[4] = (byte) rowBytes;
        data[5] = (byte) (rowBytes >> 8);
        data[6] = (byte) height;
        data[7] = (byte) (height >> 8);
        int[] row = new int[width];
        for (int y = 0; y < height; y++) {
            // Reads one row at a time, so only width ints are held rather than the whole image.
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int x = 0; x < width; x++) {
                int pixel = row[x];
                // Weighted luminance in integer arithmetic: pure red (255, 0, 0) gives 76, dark
                // enough to print.
                int luminance = (Color.red(pixel) * 299 + Color.green(pixel) * 587 + Color.blue(pixel) * 114) / 1000;
                // Mostly transparent pixels stay paper whatever their colour.
                if (Color.alpha(pixel) >= 128 && luminance < 128) {
                    // The leftmost dot of each byte is its top bit: x = 9 lands in byte 1 of its
                    // row under mask 0x40.
                    data[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
                }
            }
        }
        out.write(data);
    }

    /** ESC a n with n = alignment - 100: 100 is left, 101 centre, 102 right. */
    public void setAlignment(int alignment) throws IOException {
        // 100, 101 and 102 map to n = 0, 1 and 2.
        out.write(new byte[]{ESC, 'a', (byte) (alignment - 100)});
    }

    public void printText(String text) throws IOException {
        // Nothing prints until a line feed; characters outside US-ASCII become the encoder's
        // replacement byte, a question mark.
        out.write(text.getBytes(StandardCharsets.US_ASCII));
    }

    /** LF: prints the buffered text and feeds one line. */
    public void newLine() throws IOException {
        out.write('\n');
    }

    /** GS V 0. */
    public void fullCut() throws IOException {
        out.write(new byte[]{GS, 'V', 0});
    }

    /** GS V 1. */
    public void partialCut() throws IOException {
        out.write(new byte[]{GS, 'V', 1});
    }

    public void disconnect() throws IOException {
        // Flushes first so that buffered bytes reach the printer before the socket closes.
        out.flush();
        socket.close();
    }
}
