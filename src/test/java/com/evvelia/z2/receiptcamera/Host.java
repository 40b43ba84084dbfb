/*
 * Collects the helpers the activity tests share. These cover settings and permissions, the host's
 * side of activity results and permission dialogs, polling the main looper while the app works on
 * other threads, test pictures, and a fake MediaStore provider. Most helpers build on rendered,
 * which waits for the preview ImageView to hold a new bitmap object, and on answer, which delivers
 * a result to the activity started last for a result. MediaStoreProvider keeps its records in a
 * list where a record's id is its index plus one, and its other methods rely on that numbering.
 */
package com.evvelia.z2.receiptcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.preference.PreferenceManager;

import com.google.android.material.bottomappbar.BottomAppBar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the activity tests share: the host's side of the app's jobs, and waiting for them. */
final class Host {

    static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void grant(String... permissions) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /** Runs the main looper until done holds; the app renders and prints on other threads. */
    static void waitUntil(BooleanSupplier done) {
        // Thirty seconds of wall-clock time before the test fails.
        long end = System.currentTimeMillis() + 30_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Idling lets results posted by the app's worker threads run on the main thread; the
            // short sleep gives those threads time to post.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static Bitmap preview(Activity activity) {
        BitmapDrawable drawable = (BitmapDrawable) ((ImageView) activity.findViewById(R.id.previewImageView)).getDrawable();
        // null until the first render; the cast expects the app to set a BitmapDrawable.
        return drawable == null ? null : drawable.getBitmap();
    }

    /** Runs action and returns the preview that it renders. */
    static Bitmap rendered(Activity activity, Runnable action) {
        Bitmap before = preview(activity);
        action.run();
        // Compares by reference, so a render that sets a new bitmap object counts even if its
        // pixels match the old one.
        waitUntil(() -> preview(activity) != null && preview(activity) != before);
        return preview(activity);
    }

    /** Answers the activity the app started last with a result, as the host's app would. */
    static Intent answer(Activity activity, int resultCode, Intent data) {
        // Removes the intent from the queue, so successive answers pair with the starts in order.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, data);
        return started.intent;
    }

    /** Answers the app's last permission request as the host's dialog would; returns what it asked. */
    static String[] answerPermissions(Activity activity, boolean granted) {
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        if (granted) {
            // Granted before answering, so any permission check the app makes on the result
            // already sees the grant.
            grant(asked);
        }
        int[] results = new int[asked.length];
        // One result for each permission asked, all of them the same.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        answer(activity, Activity.RESULT_OK, new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        return asked;
    }

    /** Picks a picture through the Gallery button, the host's picker answering with uri. */
    static Bitmap pick(MainActivity activity, Uri uri) {
        // Granting both read permissions up front keeps the app from asking for them, so the next
        // activity started for a result is the picker.
        grant(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        return rendered(activity, () -> {
            activity.browseForPicture(null);
            answer(activity, Activity.RESULT_OK, new Intent().setData(uri));
        });
    }

    /** Starts a capture from the bottom bar; returns the file of the record handed to the camera. */
    static File capture(MainActivity activity, MediaStoreProvider mediaStore) {
        grant(Manifest.permission.CAMERA);
        ((BottomAppBar) activity.findViewById(R.id.bottom_appbar)).getMenu()
                .performIdentifierAction(R.id.action_take_picture, 0);
        // peek leaves the camera intent queued, so a later answer call still finds it.
        Intent camera = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The output URI's id names the provider record, so this is the file that the app expects
        // the camera to fill.
        return mediaStore.file(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri.class));
    }

    /** A grey ramp, black at the left and white at the right. */
    static Bitmap ramp(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < width; x++) {
            // Steps evenly from 0 at x = 0 to 255 at the last column: for width 64, x = 63 gives
            // 255 and x = 32 gives 129.
            int grey = x * 255 / (width - 1);
            for (int y = 0; y < height; y++) {
                bitmap.setPixel(x, y, Color.rgb(grey, grey, grey));
            }
        }
        return bitmap;
    }

    static File save(Bitmap bitmap, String name, Bitmap.CompressFormat format) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (OutputStream out = new FileOutputStream(file)) {
            // Quality 100, which PNG ignores.
            bitmap.compress(format, 100, out);
        }
        return file;
    }

    /** Share of the pixels that are black; fails unless every pixel is black or white. */
    static double blackShare(Bitmap bitmap) {
        int black = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int pixel = bitmap.getPixel(x, y);
                assertTrue(pixel == Color.BLACK || pixel == Color.WHITE);
                black += pixel == Color.BLACK ? 1 : 0;
            }
        }
        // Divided over all pixels: 192 black pixels out of 384 give 0.5.
        return (double) black / (bitmap.getWidth() * bitmap.getHeight());
    }

    static ContentValues displayName(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        return values;
    }

    static MediaStoreProvider mediaStore() {
        // Registered under MediaStore's authority, so the app's content resolver calls on
        // MediaStore URIs reach this provider.
        return Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
    }

    /** Stands in for the system's MediaStore: each record is a file in the app's cache. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Record id n sits at index n - 1; nothing is ever removed, so ids stay stable.
         */
        final List<File> files = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && values.containsKey(MediaStore.MediaColumns.RELATIVE_PATH)) {
                // Lets a test check that a save still works on older SDK levels without a relative
                // path.
                throw new IllegalArgumentException("no such column: relative_path"); // as before Android 10
            }
            // The display name becomes the file name in the cache, so a test can write the picture
            // under that same name.
            File file = new File(getContext().getCacheDir(), values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
            try {
                file.createNewFile();
            } catch (IOException e) {
                // A failed insert returns null to the caller.
                return null;
            }
            files.add(file);
            // Ids start at 1: the first insert appends 1 to the table URI.
            return ContentUris.withAppendedId(uri, files.size());
        }

        File file(Uri uri) {
            // parseId reads the last path segment; a URI without a numeric one, or an id never
            // inserted, throws.
            return files.get((int) ContentUris.parseId(uri) - 1);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            // Covers both lookups: a record URI on its own, or the table URI with the id in the
            // first selection argument, as an _ID=? query sends.
            Uri record = selection == null ? uri : ContentUris.withAppendedId(uri, Long.parseLong(selectionArgs[0]));
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            // One row holding the file path in the data column, the only column this provider
            // fills.
            cursor.addRow(new Object[]{file(record).getPath()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves the record's cache file, so streams opened on a record URI read and write
            // that file.
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
