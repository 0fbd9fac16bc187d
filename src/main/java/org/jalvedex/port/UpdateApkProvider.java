/*
 * Exposes one file, updates/release.apk in the app's files directory, to other apps through a
 * content URI, read-only. checked gates each access: the path must be exactly "/release.apk" with
 * no query or fragment, and the file must exist. openFile and query read through it; insert,
 * update and delete throw UnsupportedOperationException.
 */
package org.jalvedex.port;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Serves the downloaded update APK read-only. */
public final class UpdateApkProvider extends ContentProvider {
    static File file(Context context) {
        return new File(context.getFilesDir(), "updates/release.apk");
    }

    /**
     * The file is resolved from the fixed path, never from the URI, so the URI only selects
     * whether access is granted.
     */
    private File checked(Uri uri) throws FileNotFoundException {
        if (!"/release.apk".equals(uri.getPath()) || uri.getQuery() != null
                || uri.getFragment() != null || !file(getContext()).isFile()) {
            throw new FileNotFoundException();
        }
        return file(getContext());
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public String getType(Uri uri) {
        return "application/vnd.android.package-archive";
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" and "rwt".
        if (!mode.equals("r")) throw new FileNotFoundException("Read only");
        return ParcelFileDescriptor.open(checked(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        try {
            final File file = checked(uri);
            // With no projection the standard display-name and size columns are returned.
            if (projection == null) projection = new String[]{
                    OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
            final MatrixCursor cursor = new MatrixCursor(projection);
            final Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; ++i) {
                // The display name is fixed regardless of the stored file name; unknown columns
                // get null.
                values[i] = projection[i].equals(OpenableColumns.DISPLAY_NAME)
                        ? "jalvedex-unofficial.apk"
                        : projection[i].equals(OpenableColumns.SIZE) ? file.length() : null;
            }
            cursor.addRow(values);
            return cursor;
        } catch (FileNotFoundException ignored) {
            // A rejected URI or missing file yields a null cursor rather than an exception.
            return null;
        }
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
    @Override public int delete(Uri uri, String selection, String[] selectionArgs) { throw new UnsupportedOperationException(); }
}
