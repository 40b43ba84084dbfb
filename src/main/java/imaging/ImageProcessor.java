/*
 * Provides the bitmap steps that turn a picture into a print. These are decoding in two passes to
 * bound memory, turning, scaling and cropping, a grey tone curve, checks on black-and-white
 * output, and building blocks for text and stacked layouts. No state is held beyond the MAX_SIDE
 * constant, so calls can come in any order. The steps work on the bitmaps they are given and their
 * results, and the caller decides the order.
 */
package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * The picture work of the app: decoding, turning, scaling and cropping, the grey tone adjustment
 * that the dithering reads, and the bitmaps that make up a print.
 */
public class ImageProcessor {

    /** The longer side that a picture decoded from a URI is brought down to. */
    private static final int MAX_SIDE = 1024;

    /**
     * Decodes the image file at path with its longer side brought down to about maxSide.
     * Returns null when the path holds no image.
     */
    public Bitmap loadBitmapFromPath(String path, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the dimensions into outWidth and outHeight, so even a huge
        // file costs no pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing file or one that is not an image leaves the sizes non-positive.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Downsampling in the decoder does the coarse reduction; fitLongerSide then does the exact
        // scale.
        options.inSampleSize = sampleSize(options, maxSide);
        options.inJustDecodeBounds = false;
        // The second decode can still return null, which fitLongerSide passes through.
        return fitLongerSide(BitmapFactory.decodeFile(path, options), maxSide);
    }

    /** Decodes the image behind a content or file URI, its longer side brought down to 1024. */
    public Bitmap loadBitmapFromUri(Context context, Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // A stream can be read only once, so the bounds and the pixels each open the URI anew.
        try (InputStream in = open(context, uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // Unlike the path variant, a URI without an image is an error rather than null.
            throw new IOException("No image at " + uri);
        }
        options.inSampleSize = sampleSize(options, MAX_SIDE);
        options.inJustDecodeBounds = false;
        try (InputStream in = open(context, uri)) {
            return fitLongerSide(BitmapFactory.decodeStream(in, null, options), MAX_SIDE);
        }
    }

    private static InputStream open(Context context, Uri uri) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null for a provider that fails; turning that into
        // FileNotFoundException keeps the decoder from getting a null stream.
        if (in == null) {
            throw new FileNotFoundException("Cannot open " + uri);
        }
        return in;
    }

    /** The largest power of two that keeps the decoded longer side at maxSide or more. */
    private static int sampleSize(BitmapFactory.Options options, int maxSide) {
        int longer = Math.max(options.outWidth, options.outHeight);
        int sample = 1;
        // Doubles while the halved side would still reach maxSide: for a 4000-pixel side and 1024,
        // sample 2 gives 2000 and sample 4 would give 1000, so 2 is kept.
        while (longer / (sample * 2) >= maxSide) {
            sample *= 2;
        }
        return sample;
    }

    private static Bitmap fitLongerSide(Bitmap bitmap, int maxSide) {
        if (bitmap == null) {
            return null;
        }
        int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
        // Already small enough: returned as it is, not copied.
        if (longer <= maxSide) {
            return bitmap;
        }
        double scale = (double) maxSide / longer;
        // Both sides use the same factor: a 2000 by 1500 bitmap at 1024 becomes 1024 by 768, and
        // no side drops below 1.
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) Math.round(bitmap.getWidth() * scale)),
                Math.max(1, (int) Math.round(bitmap.getHeight() * scale)), true);
    }

    /** Turns the bitmap clockwise by degrees (negative turns it anticlockwise). */
    public Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // For 90 or -90 degrees the result swaps width and height; the filter flag smooths other
        // angles.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /** Scales the bitmap to width, keeping its aspect ratio. */
    public Bitmap scaleToWidth(Bitmap bitmap, int width) {
        // Height keeps the ratio, rounded and at least 1: a 64 by 32 bitmap at width 384 becomes
        // 384 by 192.
        int height = Math.max(1, (int) Math.round((double) bitmap.getHeight() * width / bitmap.getWidth()));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /** Cuts the middle width columns out of a wider bitmap, keeping its full height. */
    public Bitmap cropToWidth(Bitmap bitmap, int width) {
        // Needs width no larger than the bitmap's; halving the surplus centres the cut.
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, 0, width, bitmap.getHeight());
    }

    /** Cuts the largest middle part whose width / height is widthOverHeight. */
    public Bitmap cropToAspectRatio(Bitmap bitmap, double widthOverHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // A bitmap wider than the target loses columns, otherwise rows: 64 by 32 at 0.75 keeps 24
        // columns starting at x = 20.
        if ((double) width / height > widthOverHeight) {
            width = Math.max(1, (int) Math.round(height * widthOverHeight));
        } else {
            height = Math.max(1, (int) Math.round(width / widthOverHeight));
        }
        return Bitmap.createBitmap(bitmap, (bitmap.getWidth() - width) / 2, (bitmap.getHeight() - height) / 2,
                width, height);
    }

    /**
     * Turns the bitmap grey, by luminance, then spreads the grey around the middle by contrast
     * (1 leaves it) and shifts it by brightness (0 leaves it). Alpha is kept.
     */
    public Bitmap adjustContrastBrightness(Bitmap bitmap, float contrast, float brightness) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = pixels(bitmap);
        for (int i = 0; i < pixels.length; i++) {
            int pixel = pixels[i];
            // Colour is dropped here, so the output is grey whatever the input.
            double grey = 0.299 * Color.red(pixel) + 0.587 * Color.green(pixel) + 0.114 * Color.blue(pixel);
            // Contrast scales the distance from mid-grey 127.5 and brightness is added afterwards:
            // grey 100, contrast 1.5 and brightness 10 give 96.
            int value = (int) Math.round((grey - 127.5) * contrast + 127.5 + brightness);
            // Clamped so that a strong contrast or brightness saturates at black or white instead
            // of wrapping.
            value = Math.max(0, Math.min(255, value));
            pixels[i] = Color.argb(Color.alpha(pixel), value, value, value);
        }
        // A fresh ARGB_8888 bitmap, whatever the input's config.
        Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        output.setPixels(pixels, 0, width, 0, 0, width, height);
        return output;
    }

    private static int[] pixels(Bitmap bitmap) {
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return pixels;
    }

    /** True when every pixel is opaque black or opaque white. */
    public boolean isDithered(Bitmap bitmap) {
        for (int pixel : pixels(bitmap)) {
            // Compares whole ARGB values, so any partial alpha or grey fails the check.
            if (pixel != Color.BLACK && pixel != Color.WHITE) {
                return false;
            }
        }
        return true;
    }

    /** An opaque copy, laid on white, so that transparent pixels print as paper. */
    public Bitmap toPrintableBitmap(Bitmap bitmap) {
        // Transparent areas show the white fill, and partial alpha blends towards white.
        Bitmap output = createFilledBitmap(bitmap.getWidth(), bitmap.getHeight(), Color.WHITE);
        new Canvas(output).drawBitmap(bitmap, 0, 0, null);
        return output;
    }

    /** How many pixels are exactly the colour given as "#RRGGBB" or "#AARRGGBB". */
    public int countColorPixels(Bitmap bitmap, String colour) {
        // parseColor throws IllegalArgumentException on a malformed string; a six-digit colour is
        // opaque, so it matches only opaque pixels.
        int target = Color.parseColor(colour);
        int count = 0;
        for (int pixel : pixels(bitmap)) {
            if (pixel == target) {
                count++;
            }
        }
        return count;
    }

    public Bitmap createFilledBitmap(int width, int height, int colour) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        return bitmap;
    }

    /** Black text on white, wrapped at width, as tall as the text needs. */
    public Bitmap renderText(String text, int width, int fontSize, boolean bold) {
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(fontSize);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        // The layout wraps lines at width, and its height is the total of the wrapped lines.
        StaticLayout layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, width).build();
        // At least one pixel tall, so empty text still gives a valid bitmap.
        Bitmap bitmap = createFilledBitmap(width, Math.max(1, layout.getHeight()), Color.WHITE);
        layout.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** The bitmaps stacked top to bottom in list order, on white, as wide as the widest. */
    public Bitmap combineBitmaps(ArrayList<Bitmap> bitmaps) {
        int width = 0;
        int height = 0;
        // The first pass only measures: the widest width and the summed height.
        for (Bitmap bitmap : bitmaps) {
            width = Math.max(width, bitmap.getWidth());
            height += bitmap.getHeight();
        }
        Bitmap combined = createFilledBitmap(width, height, Color.WHITE);
        Canvas canvas = new Canvas(combined);
        int top = 0;
        for (Bitmap bitmap : bitmaps) {
            // Narrower bitmaps sit at the left edge, and the rest of their band stays white.
            canvas.drawBitmap(bitmap, 0, top, null);
            top += bitmap.getHeight();
        }
        return combined;
    }
}
