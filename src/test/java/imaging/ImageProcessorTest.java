/*
 * Exercises ImageProcessor on small bitmaps built in memory: decoding from a path and from a Uri,
 * rotation, scaling and cropping, contrast and brightness on grey, black-and-white checks, and the
 * text and stacking that build a page. columns() gives images whose colour is known per column, so
 * each assertion can name the exact colour expected at a position.
 */
package imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageProcessorTest {

    private final ImageProcessor processor = new ImageProcessor();
    private final Context context = RuntimeEnvironment.getApplication();

    /** A bitmap whose columns take the given colours in turn. */
    private static Bitmap columns(int height, int... colours) {
        // One column per colour, so the width equals the number of colours.
        Bitmap bitmap = Bitmap.createBitmap(colours.length, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < colours.length; x++) {
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, colours[x]);
            }
        }
        return bitmap;
    }

    @Test
    public void decodingBringsTheLongerSideToMaxSideAndRefusesWhatIsNoImage() throws IOException {
        File png = new File(context.getCacheDir(), "wide.png");
        try (OutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Bringing 3000 × 1000 to a longer side of 1024 keeps the ratio: 1000 × 1024 / 3000 =
        // 341.3, giving 341 rows.
        Bitmap fromPath = processor.loadBitmapFromPath(png.getPath(), 1024);
        assertEquals(Arrays.asList(1024, 341), Arrays.asList(fromPath.getWidth(), fromPath.getHeight()));
        // Given no size, the Uri loader also lands on a width of 1024 for this file.
        assertEquals(1024, processor.loadBitmapFromUri(context, Uri.fromFile(png)).getWidth());

        File text = new File(context.getCacheDir(), "note.txt");
        Files.write(text.toPath(), "no picture".getBytes());
        // A file that is no image, and a content Uri string used as a path, give null from the
        // path loader, while the Uri loader throws IOException.
        assertNull(processor.loadBitmapFromPath(text.getPath(), 1024));
        assertNull(processor.loadBitmapFromPath("content://media/external/images/media/1", 1024));
        assertThrows(IOException.class, () -> processor.loadBitmapFromUri(context, Uri.fromFile(text)));
    }

    @Test
    public void rotateScaleAndCropKeepTheRightPart() {
        Bitmap twoByOne = columns(1, Color.RED, Color.BLUE);
        // Turning 90 puts the left red pixel on top of a 1 × 2 result; −90 and 270 put blue on
        // top, and 180 swaps the two pixels.
        Bitmap right = processor.rotate(twoByOne, 90);
        assertEquals(Arrays.asList(Color.RED, Color.BLUE), Arrays.asList(right.getPixel(0, 0), right.getPixel(0, 1)));
        Bitmap left = processor.rotate(twoByOne, -90);
        assertEquals(Arrays.asList(Color.BLUE, Color.RED), Arrays.asList(left.getPixel(0, 0), left.getPixel(0, 1)));
        assertEquals(Color.BLUE, processor.rotate(twoByOne, 180).getPixel(0, 0));
        assertEquals(Color.BLUE, processor.rotate(twoByOne, 270).getPixel(0, 0));

        // Width 40 down to 10 scales the height of 20 by the same quarter, to 5.
        Bitmap scaled = processor.scaleToWidth(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), 10);
        assertEquals(Arrays.asList(10, 5), Arrays.asList(scaled.getWidth(), scaled.getHeight()));

        // Cutting four columns to two drops one from each side, keeping green and blue.
        Bitmap middle = processor.cropToWidth(columns(3, Color.RED, Color.GREEN, Color.BLUE, Color.RED), 2);
        assertEquals(Arrays.asList(2, 3, Color.GREEN, Color.BLUE),
                Arrays.asList(middle.getWidth(), middle.getHeight(), middle.getPixel(0, 0), middle.getPixel(1, 2)));

        Bitmap wide = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        // The ratio is width over height: 40 × 20 at 1.0 keeps the height and trims the width to
        // 20, while at 4.0 it keeps the width and trims the height to 40 / 4 = 10.
        Bitmap square = processor.cropToAspectRatio(wide, 1.0);
        assertEquals(Arrays.asList(20, 20), Arrays.asList(square.getWidth(), square.getHeight()));
        Bitmap wider = processor.cropToAspectRatio(wide, 4.0);
        assertEquals(Arrays.asList(40, 10), Arrays.asList(wider.getWidth(), wider.getHeight()));
    }

    @Test
    public void contrastAndBrightnessWorkOnTheGreyOfEachPixel() {
        Bitmap bitmap = columns(1, Color.RED, Color.rgb(100, 100, 100), Color.argb(0, 255, 255, 255));
        Bitmap neutral = processor.adjustContrastBrightness(bitmap, 1f, 0f);
        // At contrast 1 and brightness 0, red becomes its grey of 76 (0.299 × 255 ≈ 76); grey 100
        // is unchanged, and an alpha of 0 is kept.
        assertEquals(Color.rgb(76, 76, 76), neutral.getPixel(0, 0));
        assertEquals(Color.rgb(100, 100, 100), neutral.getPixel(1, 0));
        assertEquals(0, Color.alpha(neutral.getPixel(2, 0)));
        Bitmap adjusted = processor.adjustContrastBrightness(bitmap, 2f, 50f);
        // Contrast 2 with brightness 50 takes grey 100 to 123.
        assertEquals(Color.rgb(123, 123, 123), adjusted.getPixel(1, 0));
        // Results are clamped: +200 on grey 76 stops at 255, and −127.5 stops at 0.
        assertEquals(Color.rgb(255, 255, 255), processor.adjustContrastBrightness(bitmap, 1f, 200f).getPixel(0, 0));
        assertEquals(Color.rgb(0, 0, 0), processor.adjustContrastBrightness(bitmap, 1f, -127.5f).getPixel(0, 0));
    }

    @Test
    public void blackAndWhiteChecksCountingAndPaperWhite() {
        // Only pure black and white count as dithered, so a grey or a transparent pixel fails the
        // check.
        assertTrue(processor.isDithered(columns(2, Color.BLACK, Color.WHITE)));
        assertFalse(processor.isDithered(columns(2, Color.BLACK, Color.GRAY)));
        assertFalse(processor.isDithered(columns(2, Color.BLACK, Color.TRANSPARENT)));

        // Two black columns of two rows give 4; transparent black counts as none even though its
        // RGB is zero, so alpha is taken into account.
        assertEquals(4, processor.countColorPixels(columns(2, Color.BLACK, Color.WHITE, Color.BLACK), "#000000"));
        assertEquals(0, processor.countColorPixels(columns(2, Color.TRANSPARENT), "#000000"));

        // Transparent becomes white for printing, while black stays black.
        Bitmap printable = processor.toPrintableBitmap(columns(1, Color.TRANSPARENT, Color.BLACK));
        assertEquals(Arrays.asList(Color.WHITE, Color.BLACK), Arrays.asList(printable.getPixel(0, 0), printable.getPixel(1, 0)));
    }

    @Test
    public void textAndStackedBitmapsMakeUpThePage() {
        Bitmap filled = processor.createFilledBitmap(3, 2, Color.RED);
        assertEquals(Arrays.asList(3, 2, Color.RED), Arrays.asList(filled.getWidth(), filled.getHeight(), filled.getPixel(2, 1)));

        Bitmap line = processor.renderText("Caption", 384, 24, true);
        // Twenty repeats of the caption must wrap onto at least three lines at width 384.
        Bitmap wrapped = processor.renderText("Caption ".repeat(20), 384, 24, false);
        assertEquals(384, line.getWidth());
        assertTrue(wrapped.getHeight() >= 3 * line.getHeight());
        // The text image keeps the full width, with a white background at its right edge and some
        // black dots of text.
        assertEquals(Color.WHITE, line.getPixel(383, 0));
        assertTrue(processor.countColorPixels(line, "#000000") > 0);

        ArrayList<Bitmap> parts = new ArrayList<>(Arrays.asList(filled, processor.createFilledBitmap(5, 1, Color.BLUE)));
        // Stacking 3 × 2 over 5 × 1 gives the widest width and the summed height, 5 × 3, and the
        // area the narrower part leaves, such as (4, 0), is white.
        Bitmap combined = processor.combineBitmaps(parts);
        assertEquals(Arrays.asList(5, 3), Arrays.asList(combined.getWidth(), combined.getHeight()));
        assertEquals(Arrays.asList(Color.RED, Color.BLUE, Color.WHITE),
                Arrays.asList(combined.getPixel(0, 0), combined.getPixel(4, 2), combined.getPixel(4, 0)));
    }
}
