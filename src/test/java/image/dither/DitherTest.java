/*
 * Checks Dither's output on flat grey bitmaps for several values of its mode field. The tests
 * cover a cut at the constructor's 128, border pixels left transparent, and every pixel written
 * black or white. They also check that modes 0 and 18 return their input unchanged.
 */
package image.dither;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DitherTest {

    private final Dither dither = new Dither(128);

    private static Bitmap grey(int width, int height, int grey) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(grey, grey, grey));
        return bitmap;
    }

    @Test
    public void thresholdSimpleTurnsWhiteAtTheThreshold() {
        // Grey 127 turns black and grey 128 turns white, so the cut sits at 128, with 128 itself
        // counted as white.
        dither.mode = 16;
        assertEquals(Color.BLACK, dither.dither(grey(1, 1, 127)).getPixel(0, 0));
        assertEquals(Color.WHITE, dither.dither(grey(1, 1, 128)).getPixel(0, 0));
    }

    @Test
    public void errorDiffusionLeavesItsBorderUnwritten() {
        dither.mode = 5;
        // Pixels in the left and right columns and in the bottom row stay transparent, while an
        // inner pixel of the top row is written.
        Bitmap output = dither.dither(grey(4, 3, 128));
        assertEquals(Color.TRANSPARENT, output.getPixel(0, 0));
        assertEquals(Color.TRANSPARENT, output.getPixel(3, 1));
        assertEquals(Color.TRANSPARENT, output.getPixel(1, 2));
        assertEquals(Color.WHITE, output.getPixel(1, 0));
    }

    @Test
    public void spaceFillingWritesEveryPixel() {
        dither.mode = 17;
        // Grey 100 must come out as a mix, with some but not all of the 15 pixels black.
        Bitmap output = dither.dither(grey(5, 3, 100));
        int black = 0;
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 5; x++) {
                int pixel = output.getPixel(x, y);
                assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
                black += pixel == Color.BLACK ? 1 : 0;
            }
        }
        assertTrue(black > 0 && black < 15);
    }

    @Test
    public void unknownModeReturnsItsInput() {
        Bitmap input = grey(2, 2, 100);
        dither.mode = 0;
        // The very same object comes back, not a copy.
        assertSame(input, dither.dither(input));
        dither.mode = 18;
        assertSame(input, dither.dither(input));
    }
}
