/*
 * Serves files from cacheDir/ready-exports/<32 hex>/<name>.pdf or .zip to other apps for reading
 * only. Every read operation (openFile, getType and query) goes through resolve, which checks the
 * URI's authority and path shape and confirms that the file exists. The insert, delete and update
 * operations always throw.
 */
package org.galradex.fupsion.v11native;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

/** Grants read-only access to exported PDF and ZIP files kept in per-export cache directories. */
public final class ExportProvider extends ContentProvider {
    public static final String AUTHORITY = "org.galradex.fupsion.analiticarubi.export";

    @Override public boolean onCreate() { return true; }

    private File resolve(Uri uri) throws FileNotFoundException {
        List<String> segments = uri.getPathSegments();
        // The URI needs exactly two path segments: a 32-character lowercase hex directory, then a
        // name of 1–120 letters, digits, underscores or hyphens ending in .pdf or .zip. Segments
        // such as ".." or names with more than one dot cannot match.
        if (!AUTHORITY.equals(uri.getAuthority()) || segments.size() != 2
                || !segments.get(0).matches("[a-f0-9]{32}")
                || !segments.get(1).matches("[A-Za-z0-9_\\-]{1,120}\\.(pdf|zip)")) {
            throw new FileNotFoundException();
        }
        File file = new File(new File(new File(getContext().getCacheDir(), "ready-exports"), segments.get(0)), segments.get(1));
        // A missing path, or one that names a directory, also raises FileNotFoundException.
        if (!file.isFile()) throw new FileNotFoundException();
        return file;
    }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r" is refused.
        if (!"r".equals(mode)) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(resolve(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // The MIME type follows the file extension; any URI that fails to resolve gives null.
        try { return resolve(uri).getName().endsWith(".pdf") ? "application/pdf" : "application/zip"; }
        catch (Exception error) { return null; }
    }

    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] arguments, String order) {
        // A null projection falls back to the display name and size; requested columns the
        // provider doesn't know stay null in the row.
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        try {
            File file = resolve(uri);
            Object[] row = new Object[projection.length];
            for (int index = 0; index < projection.length; index++) {
                if (OpenableColumns.DISPLAY_NAME.equals(projection[index])) row[index] = file.getName();
                if (OpenableColumns.SIZE.equals(projection[index])) row[index] = file.length();
            }
            cursor.addRow(row);
        } catch (FileNotFoundException ignored) {}
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] arguments) { throw new UnsupportedOperationException(); }
}
