/*
 * Receives the printer's connection result. When the printer is ready, it cuts the combined
 * receipt bitmap into horizontal slices of sliceHeight rows and gives each slice a wait factor
 * from its share of black pixels. It then hands both lists to MainActivity to print; on error it
 * reports a message through MainActivity.
 */
package com.evvelia.z2.receiptcamera;

import android.graphics.Bitmap;

import java.util.ArrayList;

import bluetoothprinter.ThermalPrinter;

class PrintCallback implements ThermalPrinter.ThermalPrinterCallback {
    final MainActivity activity;
    final Bitmap combined;
    final int sliceHeight; //Number of pixel rows in each slice sent to the printer.
    final ThermalPrinter printer;
    final Bitmap line;
    final String timestamp;
    final int delay;

    PrintCallback(MainActivity activity, Bitmap combined, int sliceHeight, ThermalPrinter printer, Bitmap line, String timestamp, int delay) {
        this.activity = activity;
        this.combined = combined;
        this.sliceHeight = sliceHeight;
        this.printer = printer;
        this.line = line;
        this.timestamp = timestamp;
        this.delay = delay;
    }

    @Override
    public void onPrinterReady() {
        int bitmapHeight = combined.getHeight();
        ArrayList<Bitmap> bitmapSlices = new ArrayList<>();
        ArrayList<Double> bitmapSliceWaitFactors = new ArrayList<>();

        if (sliceHeight > 0) {
            // A height of 100 with 24-row slices gives slices 0 to 4; the last starts at row 96
            // and takes 100 % 24 = 4 rows. At a height of exactly 96 the loop ends after four full
            // slices.
            for (int y = 0; y * sliceHeight < bitmapHeight; y++) {
                int sliceOrRemainder = (y + 1) * sliceHeight > bitmapHeight ? bitmapHeight % sliceHeight : sliceHeight;
                Bitmap slice = Bitmap.createBitmap(combined, 0, y * sliceHeight, combined.getWidth(), sliceOrRemainder);
                bitmapSlices.add(slice);

                //share of black pixels, scales the wait after this slice
                double blackDots = activity.getImageProcessor().countColorPixels(slice, "#000000");
                // The count is divided by half the slice's pixels: a 384x24 slice has 9216 pixels,
                // so 4608 black pixels give 1.0 and a fully black slice gives 2.0.
                double blackDotsPerSlicePixel = blackDots / ((double) slice.getWidth() * sliceOrRemainder / 2.0);
                bitmapSliceWaitFactors.add(blackDotsPerSlicePixel);
            }
        } else {
            // A slice height of 0 or less sends the whole bitmap as one slice with no wait.
            bitmapSlices.add(combined);
            bitmapSliceWaitFactors.add(0.0);
        }
        MainActivity.startPrintJob(activity, printer, bitmapSlices, bitmapSliceWaitFactors, line, timestamp, sliceHeight, delay);
    }

    @Override
    public void onPrinterError() {
        MainActivity.reportPrintError(activity, activity.getApplicationContext().getResources().getString(R.string.error_communicating_with_printer));
    }
}
