/*
 * Maps a picture URI to a file-system path by its kind. Document-provider URIs are split on their
 * id, other content URIs are queried for their data column, and file URIs give their own path.
 * Every unsupported case ends in null rather than an exception, so callers must check for null.
 */
package common;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/** Finds the file behind a picture's URI. */
public final class UriPathResolver {

    /**
     * The file path behind a file URI, a MediaStore content URI, or an external-storage or media
     * document from the system picker; null when there is none.
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // Document ids are "type:rest", e.g. "primary:DCIM/a.jpg" or "image:42".
            String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
            // An id without a colon has no part left to resolve.
            if (split.length < 2) {
                return null;
            }
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                // Only the primary volume is mapped: "primary:Pictures/x.png" gives the external
                // storage directory plus "/Pictures/x.png"; other volumes give null.
                return "primary".equalsIgnoreCase(split[0])
                        ? Environment.getExternalStorageDirectory() + "/" + split[1] : null;
            }
            // The picker is asked for images only.
            if ("com.android.providers.media.documents".equals(uri.getAuthority()) && "image".equals(split[0])) {
                // Looks the record up by id in the image table: "image:42" queries for _ID = 42.
                return getDataColumn(context, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
            }
            return null;
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            // Works for providers that expose a data column; any provider without one, or one that
            // refuses the query, gives null through getDataColumn.
            return getDataColumn(context, uri, null, null);
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        return null;
    }

    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        // try-with-resources closes the cursor on every path and also accepts a null cursor from
        // query.
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                int column = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // Only the first row is read; a missing column gives null rather than an
                // exception.
                return column >= 0 ? cursor.getString(column) : null;
            }
        } catch (RuntimeException e) {
            // A provider without a data column, or one that refuses the query, has no path.
        }
        return null;
    }
}
