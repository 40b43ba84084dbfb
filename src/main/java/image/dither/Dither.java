/*
 * Turns an Android Bitmap into black and white: each method reads only the red channel of a pixel,
 * compares it (plus any carried error or matrix offset) with the threshold field, and writes 0 or
 * 255 into red, green and blue while keeping the pixel's alpha. dither() dispatches on the mode
 * field to one of seventeen methods, and each of them allocates a fresh output bitmap of the
 * input's size and config. Error-diffusion methods carry quantization error in an int array
 * indexed [x][y] and push fractions of it to pixels not yet visited in row-major order. The
 * space-filling method instead visits pixels along the path built by curveOrder, curvePoint and
 * rotateQuadrant.
 */
package image.dither;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Dither library
 */
public class Dither {

    /**
     * Cut point for every method except ditherRandom: a red value, after adding carried error or a
     * matrix offset, below it becomes black (0), and at or above it becomes white (255). It is
     * read on each call, so changing it affects later calls.
     */
    public int threshold;
    /**
     * Selects the method in dither(): values 1 through 17 each map to a method, and any other
     * value makes dither() return its input unchanged.
     */
    public int mode;

    /**
     * Dither constructor
     * @param threshold   threshold for thresholding
     */
    public Dither(int threshold) {
        this.threshold = threshold;
        this.mode = 10; // Default to Atkinson
    }

    // Pixel indices in space-filling curve order
    private int[] curveOrder(int w, int h) {
        // The curve is laid over the smallest power-of-two square that covers the image. For w=5
        // and h=3, log2(5)≈2.32 rounds up to 3, so order is 8 and the walk spans 64 cells, of
        // which 15 fall inside the image. A 1×1 image gives order 1.
        int order = 1 << (int) Math.ceil(Math.log(Math.max(w, h)) / Math.log(2.0));
        int[] indices = new int[w * h];
        int count = 0;
        // Distances d run along the whole square, and the loop ends as soon as w*h in-image cells
        // are found. Because each d maps to a different cell, every pixel index is stored exactly
        // once, which ditherSpaceFilling relies on.
        for (int d = 0; d < order * order && count < indices.length; d++) {
            int[] xy = curvePoint(order, d);
            // Cells beyond the right or bottom edge exist only because the square is larger than
            // the image; skipping them keeps the walk's order for the remaining cells.
            if (xy[0] >= w || xy[1] >= h) continue;
            // Stored as the row-major index y*w+x, the same layout that getPixels fills in
            // ditherSpaceFilling.
            indices[count++] = xy[1] * w + xy[0];
        }
        return indices;
    }

    /**
     * Standard Hilbert-curve conversion from a distance d to an (x, y) cell in an order×order
     * grid. Each pass consumes two bits of d for a square of side s, starting at s=1 and doubling.
     * It rotates the point built so far and then shifts it into the chosen quadrant. For order 2,
     * d=0,1,2,3 give (0,0), (0,1), (1,1), (1,0). For d=2, rx=1 and ry=1, so there is no rotation
     * and the point becomes (1,1).
     */
    private int[] curvePoint(int order, int d) {
        int[] xy = {0, 0};
        for (int s = 1; s < order; s *= 2) {
            int rx = 1 & (d / 2);
            int ry = 1 & (d ^ rx);
            rotateQuadrant(s, xy, rx, ry);
            xy[0] += s * rx;
            xy[1] += s * ry;
            d /= 4;
        }
        return xy;
    }

    /**
     * Adjusts the partial point in place for the quadrant chosen by rx and ry. When ry is 1,
     * nothing changes. When ry is 0, the point is mirrored within the n×n square if rx is 1, and
     * then x and y are swapped, so that consecutive sub-curves join end to end. For d=3 at n=1,
     * the mirror and swap leave (0,0), and curvePoint then adds 1 to x, giving (1,0).
     */
    private void rotateQuadrant(int n, int[] xy, int rx, int ry) {
        if (ry == 0) {
            if (rx == 1) {
                xy[0] = n - 1 - xy[0];
                xy[1] = n - 1 - xy[1];
            }
            int t = xy[0];
            xy[0] = xy[1];
            xy[1] = t;
        }
    }

    /**
     * Spreads one eighth of the error to each of six neighbours: two to the right, three in the
     * next row and one two rows down. Only six eighths travel on, so a quarter of each pixel's
     * error is dropped. The loop limits keep x-1, x+2 and y+2 in range, so column 0, the last two
     * columns and the last two rows are never written to output.
     */
    public Bitmap ditherAtkinson(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Zero-filled on creation and indexed [x][y]. Each entry collects error from earlier
        // pixels before its own pixel is reached.
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel, nerror;

        for (int y = 0; y < height - 2; y++) {
            for (int x = 1; x < width - 2; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                // The sum can leave 0–255. With threshold 128, r=200 and a carried error of -60
                // give 140, so the pixel turns white and rerr is 140-255 = -115.
                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;

                }
                // Distribute error

                nerror = rerr / 8;

                // The share is computed once per pixel and truncates toward zero: rerr = -115
                // gives -14 for each of the six cells, -84 in total.
                error[x+1][y] += nerror;
                error[x+2][y] += nerror;
                error[x-1][y+1] += nerror;
                error[x][y+1] += nerror;
                error[x+1][y+1] += nerror;
                error[x][y+2] += nerror;

                // The same grey goes into red, green and blue, with the source alpha kept.
                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Sends weights 8, 4 and 2 out of 32 to seven cells in the current and next row. Columns start
     * at 2 and end before width-2 so that x-2 and x+2 stay in range, and rows stop before height-1
     * because of y+1.
     */
    public Bitmap ditherBurkes(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel, nerror1, nerror2, nerror3;

        for (int y = 0; y < height - 1; y++) {
            for (int x = 2; x < width - 2; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;

                }
                // Distribute error

                nerror1 = rerr * 8 / 32;
                // The three weights are computed once and shared. For example, rerr = 100 gives
                // 25, 12 and 6, and 2×25 + 3×12 + 2×6 = 98, so truncation loses 2 of the 100.
                nerror2 = rerr * 4 / 32;
                nerror3 = rerr * 2 / 32;

                error[x+1][y] += nerror1;
                error[x+2][y] += nerror2;
                error[x-2][y+1] += nerror3;
                error[x-1][y+1] += nerror2;
                error[x][y+1] += nerror1;
                error[x+1][y+1] += nerror2;
                error[x+2][y+1] += nerror3;

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Unknown modes return the very same bitmap object rather than a new one, so callers cannot
     * assume the result is a separate copy.
     */
    public Bitmap dither(Bitmap bitmap) {
        switch (mode) {
            case 1: return ditherOrdered2(bitmap);
            case 2: return ditherOrdered3(bitmap);
            case 3: return ditherOrdered4(bitmap);
            case 4: return ditherOrdered8(bitmap);
            case 5: return ditherFloydSteinberg(bitmap);
            case 6: return ditherJarvis(bitmap);
            case 7: return ditherSierra(bitmap);
            case 8: return ditherSierraTwoRow(bitmap);
            case 9: return ditherRowError(bitmap);
            case 10: return ditherAtkinson(bitmap);
            case 11: return ditherStucki(bitmap);
            case 12: return ditherBurkes(bitmap);
            case 13: return ditherTwoNeighbor(bitmap);
            case 14: return ditherSerialError(bitmap);
            case 15: return ditherRandom(bitmap);
            case 16: return thresholdSimple(bitmap);
            case 17: return ditherSpaceFilling(bitmap);
        }

        // Return input image if not dithered

        return bitmap;
    }

    /**
     * Passes three eighths of the error right, three eighths down and two eighths diagonally
     * down-right, which sums to the whole error before truncation. Rows stop before height-1 and
     * columns before width-1 because of the +1 offsets. Column 0 is also skipped, so both edge
     * columns and the last row are never written.
     */
    public Bitmap ditherTwoNeighbor(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;

                }
                // Distribute error

                error[x+1][y] += rerr * 3 / 8;
                error[x][y+1] += rerr * 3 / 8;
                error[x+1][y+1] += rerr * 2 / 8;

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Sends weights 7, 3, 5 and 1 out of 16 to the right, lower-left, below and lower-right
     * neighbours. The column range 1..width-2 keeps x-1 and x+1 inside the array.
     */
    public Bitmap ditherFloydSteinberg(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;

                }
                // Distribute error

                error[x+1][y] += rerr * 7 / 16;
                // Multiplying before dividing keeps precision. For example, rerr = -100 sends -43
                // right, -18 lower-left, -31 below and -6 lower-right, -98 in all.
                error[x-1][y+1] += rerr * 3 / 16;
                error[x][y+1] += rerr * 5 / 16;
                error[x+1][y+1] += rerr / 16;

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Twelve-cell kernel over the current row and the two below, with weights out of 48 that add
     * up to 48: 7 and 5 to the right, then 3, 5, 7, 5, 3 and 1, 3, 5, 3, 1 in the next two rows.
     * Because x±2 and y+2 are written, two columns on each side and the last two rows are never
     * written to output.
     */
    public Bitmap ditherJarvis(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height - 2; y++) {
            for (int x = 2; x < width - 2; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;

                }
                // Distribute error

                error[x+1][y] += rerr * 7 / 48;
                error[x+2][y] += rerr * 5 / 48;
                error[x-2][y+1] += rerr * 3 / 48;
                error[x-1][y+1] += rerr * 5 / 48;
                error[x][y+1] += rerr * 7 / 48;
                error[x+1][y+1] += rerr * 5 / 48;
                error[x+2][y+1] += rerr * 3 / 48;
                error[x-2][y+2] += rerr / 48;
                error[x-1][y+2] += rerr * 3 / 48;
                error[x][y+2] += rerr * 5 / 48;
                error[x+1][y+2] += rerr * 3 / 48;
                error[x+2][y+2] += rerr / 48;

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Ordered method with no carried error. The red value is raised by a fraction of itself taken
     * from a 2×2 matrix tiled over the image, so neighbouring pixels of the same grey can fall on
     * different sides of the threshold. Every pixel is written.
     */
    public Bitmap ditherOrdered2(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        // lut crossreference
        int[][] lut = {
                { 1, 3 },
                { 4, 2 }
        };

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                // The first index is x, so the matrix is read column-wise. Here rerr holds a
                // matrix entry, not an error.
                rerr = lut[x % 2][y % 2];

                // Adds one to four fifths of r. With threshold 128, r=100 gives 120 (black) where
                // the entry is 1 and 160 (white) where it is 3. An r of 0 stays 0 at every
                // position.
                if ((r + rerr*r/5) < threshold) {
                    r = 0x00;
                } else {
                    r = 0xff;
                }

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    public Bitmap ditherOrdered3(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        // lut crossreference
        int[][] lut = {
                { 3, 7, 4, },
                { 6, 1, 9 },
                { 2, 8, 5 }
        };

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                rerr = lut[x % 3][y % 3];

                // Same scheme on a 3×3 tile with entries 1 to 9 and divisor 10. With threshold 128
                // and r=80, entry 5 gives 80+40=120 (black) and entry 9 gives 80+72=152 (white).
                if ((r + rerr*r/10) < threshold) {
                    r = 0x00;
                } else {
                    r = 0xff;
                }

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    public Bitmap ditherOrdered4(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        // lut crossreference
        int[][] lut = {
                { 1, 9, 3, 11 },
                { 13, 5, 15, 7 },
                { 4, 12, 2, 10 },
                { 16, 8, 14, 6 }
        };

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                rerr = lut[x % 4][y % 4];

                // Uses a 4×4 tile with entries 1 to 16 divided by 17. With threshold 128 and
                // r=100, entry 1 gives 100+5=105 (black) and entry 5 gives 100+29=129 (white).
                if ((r + rerr*r/17) < threshold) {
                    r = 0x00;
                } else {
                    r = 0xff;
                }

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    public Bitmap ditherOrdered8(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        // lut crossreference
        int[][] lut = {
                { 1, 49, 13, 61, 4, 52, 16, 64 },
                { 33, 17, 45, 29, 36, 20, 48, 32 },
                { 9, 57, 5, 53, 12, 60, 8, 56 },
                { 41, 25, 37, 21, 44, 28, 40, 24 },
                { 3, 51, 15, 63, 2, 50, 14, 62 },
                { 35, 19, 47, 31, 34, 18, 46, 30 },
                { 11, 59, 7, 55, 10, 58, 6, 54 },
                { 43, 27, 39, 23, 42, 26, 38, 22 }
        };

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                rerr = lut[x % 8][y % 8];

                // Uses an 8×8 tile with entries 1 to 64 and divisor 65. With threshold 128 and
                // r=100, entry 17 adds 26 for 126 (black) and entry 33 adds 50 for 150 (white).
                if ((r + rerr * r / 65 ) < threshold) {
                    r = 0x00;
                }else{
                    r = 0xff;
                }

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Ignores the threshold field: each pixel is compared with its own random cut in 0..255, so
     * the output changes from call to call.
     */
    public Bitmap ditherRandom(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int alpha, r, pixel;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                // (int)(Math.random()*1000) lies in 0..999, and %256 folds it into 0..255. Since
                // 1000 = 3×256 + 232, cuts 0..231 come up four times in a thousand and cuts
                // 232..255 three times.
                if (r < (int) (Math.random() * 1000) % 256) {
                    r = 0x00;
                } else {
                    r = 0xff;
                }

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    public Bitmap ditherSpaceFilling(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // Reads the whole image at once into a row-major array with stride width, so an index
        // y*width+x from curveOrder addresses the right pixel.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        int[] order = curveOrder(width, height);
        int[] error = new int[pixels.length];

        // Each pixel index occurs once in the walk, so every pixel is written to output.
        for (int i = 0; i < order.length; i++) {
            int index = order[i];
            int x = index % width;
            int y = index / width;
            int pixel = pixels[index];
            int r = Color.red(pixel);
            int alpha = Color.alpha(pixel);

            // With threshold 128, a val of 100 turns black and keeps error 100, while a val of 200
            // turns white and keeps error -55.
            int val = r + error[index];
            int out;
            if (val < threshold) {
                out = 0x00;
                error[index] = val;
            } else {
                out = 0xff;
                error[index] = val - 255;
            }

            // The last pixel in the walk has no successor, so its error stays in place.
            if (i < order.length - 1) {
                int next = order[i + 1];
                // Uses assignment rather than +=, because a slot is written here only by its
                // single predecessor in the walk. Half goes on, truncated toward zero (-55 gives
                // -27). The other half stays in the visited pixel's slot, which is never read
                // again, so it is dropped.
                error[next] = error[index] / 2;
                error[index] /= 2;
            }

            pixel = Color.argb(alpha, out, out, out);
            output.setPixel(x, y, pixel);
        }

        return output;
    }

    /**
     * Ten-cell kernel over three rows, with weights out of 32 that sum to 32: 5 and 3 to the
     * right, 2, 4, 5, 4, 2 in the next row and 2, 3, 2 two rows down. The loop limits keep x±2 and
     * y+2 in range.
     */
    public Bitmap ditherSierra(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height - 2; y++) {
            for (int x = 2; x < width - 2; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;
                }

                // Distribute error

                error[x+1][y] += rerr * 5 / 32;
                error[x+2][y] += rerr * 3 / 32;
                error[x-2][y+1] += rerr * 2/32;
                error[x-1][y+1] += rerr * 4 / 32;
                error[x][y+1] += rerr * 5 / 32;
                error[x+1][y+1] += rerr * 4/32;
                error[x+2][y+1] += rerr * 2 / 32;
                error[x-1][y+2] += rerr * 2/32;
                error[x][y+2] += rerr * 3/32;
                error[x+1][y+2] += rerr * 2/32;


                pixel = Color.argb(alpha, r, r, r);

                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    public Bitmap ditherRowError(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel;

        // Rows stop before height-1 because the next row is written. One half plus two quarters
        // pass on the whole error before truncation.
        for (int y = 0; y < height - 1; y++) {
            for (int x = 1; x < width - 1; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;
                }

                // Distribute error

                error[x+1][y] += rerr * 2 / 4;
                // Half the error goes right, a quarter below-left and a quarter below. Columns
                // start at 1 and stop before width-1 so that x-1 and x+1 stay in range.
                error[x-1][y+1] += rerr / 4;
                error[x][y+1] += rerr / 4;

                pixel = Color.argb(alpha, r, r, r);

                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Carries a single running error along each row instead of an array, resetting it at the start
     * of every row, so errors never cross rows. The decision uses r plus rerr, but the residual
     * added to rerr comes from r alone: r for black, r-255 for white. With threshold 128 and r=100
     * along a row, rerr goes from 0 to 100 (black). The next sum, 200, turns white, and rerr
     * becomes -55. Then 45 turns black with rerr 45, and 145 turns white with rerr -110.
     */
    public Bitmap ditherSerialError(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int alpha, r, rerr, pixel, out;

        for (int y = 0; y < height; y++) {
            rerr = 0;
            for (int x = 0; x < width; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + rerr) < threshold) {
                    out = 0x00;
                } else {
                    r -= 0xff;
                    out = 0xff;
                }

                // Residuals smaller than 10 in size are discarded, so near-black input (r=5,
                // black) and near-white input (r=250, white, giving -5) add nothing to the running
                // error.
                if (Math.abs(r) < 10) {
                    r = 0x00;
                }

                rerr += r;

                pixel = Color.argb(alpha, out, out, out);

                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Plain cut at the threshold, with no error or pattern; every pixel is written.
     */
    public Bitmap thresholdSimple(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int alpha, r, pixel;

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if (r < threshold) {
                    r = 0x00;
                } else {
                    r = 0xff;
                }

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Twelve-cell kernel over three rows, with weights out of 42 that sum to 42: 8 and 4 to the
     * right, 2, 4, 8, 4, 2 in the next row and 1, 2, 4, 2, 1 two rows down. Because x±2 and y+2
     * are written, two columns on each side and the last two rows are never written to output.
     */
    public Bitmap ditherStucki(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height - 2; y++) {
            for (int x = 2; x < width - 2; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;

                }
                // Distribute error

                error[x+1][y] += rerr * 8 / 42;
                error[x+2][y] += rerr * 4 / 42;
                error[x-2][y+1] += rerr * 2 / 42;
                error[x-1][y+1] += rerr * 4 / 42;
                error[x][y+1] += rerr * 8 / 42;
                error[x+1][y+1] += rerr * 4 / 42;
                error[x+2][y+1] += rerr * 2 / 42;
                error[x-2][y+2] += rerr / 42;
                error[x-1][y+2] += rerr * 2 / 42;
                error[x][y+2] += rerr * 4 / 42;
                error[x+1][y+2] += rerr * 2 / 42;
                error[x+2][y+2] += rerr / 42;

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }

    /**
     * Seven-cell kernel with weights out of 16 that sum to 16: 4 and 3 to the right, and 1, 2, 3,
     * 2, 1 in the next row. Only one row below is touched, so rows stop before height-1, while
     * columns still stay two away from each edge.
     */
    public Bitmap ditherSierraTwoRow(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());

        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[][] error = new int[width][height];

        int alpha, r, rerr, pixel;

        for (int y = 0; y < height - 1; y++) {
            for (int x = 2; x < width - 2; x++) {
                pixel = bitmap.getPixel(x, y);
                alpha = Color.alpha(pixel);
                r = Color.red(pixel);

                if ((r + error[x][y]) < threshold) {
                    rerr = (r + error[x][y]);
                    r = 0x00;
                } else {
                    rerr = (r + error[x][y]) - 0xff;
                    r = 0xff;

                }
                // Distribute error

                error[x+1][y] += rerr * 4 / 16;
                error[x+2][y] += rerr * 3 / 16;
                error[x-2][y+1] += rerr * 1 / 16;
                error[x-1][y+1] += rerr * 2 / 16;
                error[x][y+1] += rerr * 3 / 16;
                error[x+1][y+1] += rerr * 2 / 16;
                error[x+2][y+1] += rerr * 1 / 16;

                pixel = Color.argb(alpha, r, r, r);
                output.setPixel(x, y, pixel);
            }
        }

        return output;
    }
}
