// Stand-in for the Android support library's FileProvider: getUriForFile maps a file under one of
// the app's own folders to content://<authority>/<root name>/<path below that folder>, and the
// provider serves such URIs (read/write files, type, display name and size).
// Root names: files = getFilesDir(), cache = getCacheDir(), external_files =
// getExternalFilesDir(null), external_cache = getExternalCacheDir().
package android.support.v4.content;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class FileProvider extends ContentProvider {
    /**
     * Unlike the library, where root names and folders come from the paths XML named in the
     * provider's meta-data, this stub has these four fixed names, each tied to the folder at the
     * same index in roots.
     */
    private static final String[] NAMES = {"files", "cache", "external_files", "external_cache"};

    private static File[] roots(Context context) {
        return new File[]{context.getFilesDir(), context.getCacheDir(),
                context.getExternalFilesDir(null), context.getExternalCacheDir()};
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        String path;
        try {
            path = file.getCanonicalPath();
        } catch (IOException e) {
            throw new IllegalArgumentException("Failed to resolve " + file, e);
        }
        File[] roots = roots(context);
        String bestName = null;
        String bestRoot = null;
        for (int i = 0; i < roots.length; i++) {
            if (roots[i] == null) continue;
            String root;
            try {
                root = roots[i].getCanonicalPath();
            } catch (IOException e) {
                continue;
            }
            if ((path.equals(root) || path.startsWith(root + File.separator))
                    && (bestRoot == null || root.length() > bestRoot.length())) {
                bestName = NAMES[i];
                bestRoot = root;
            }
        }
        if (bestName == null) {
            throw new IllegalArgumentException("Failed to find configured root that contains " + path);
        }
        String relative = path.substring(bestRoot.length());
        if (relative.startsWith(File.separator)) relative = relative.substring(1);
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath("/" + Uri.encode(bestName) + "/" + Uri.encode(relative, "/"))
                .build();
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null) throw new FileNotFoundException(String.valueOf(uri));
        if (path.startsWith("/")) path = path.substring(1);
        int slash = path.indexOf('/');
        if (slash < 0) throw new FileNotFoundException(String.valueOf(uri));
        String name = path.substring(0, slash);
        File[] roots = roots(getContext());
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name) && roots[i] != null) {
                try {
                    File root = roots[i].getCanonicalFile();
                    File file = new File(root, path.substring(slash + 1)).getCanonicalFile();
                    if (!file.getPath().startsWith(root.getPath() + File.separator)) {
                        throw new SecurityException("Resolved path is outside " + name);
                    }
                    return file;
                } catch (IOException e) {
                    throw new FileNotFoundException(e.getMessage());
                }
            }
        }
        throw new FileNotFoundException("Unknown root in " + uri);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        String name = uri.getLastPathSegment();
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot >= 0) {
            String extension = name.substring(dot + 1).toLowerCase();
            if (extension.equals("apk")) return "application/vnd.android.package-archive";
            String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            if (type != null) return type;
        }
        return "application/octet-stream";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        File file;
        try {
            file = fileFor(uri);
        } catch (FileNotFoundException e) {
            return null;
        }
        if (projection == null) {
            projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        }
        MatrixCursor cursor = new MatrixCursor(projection, 1);
        Object[] row = new Object[projection.length];
        // Unlike the library, which drops requested columns other than display name and size, this
        // stub keeps them in the cursor with null values.
        for (int i = 0; i < projection.length; i++) {
            if (OpenableColumns.DISPLAY_NAME.equals(projection[i])) {
                row[i] = file.getName();
            } else if (OpenableColumns.SIZE.equals(projection[i])) {
                row[i] = file.length();
            }
        }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external deletes");
    }
}
