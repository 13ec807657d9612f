/*
 * Storage helpers for file URIs, content URIs and the secondary storage volume.
 * getRealPathFromUri, queryDataPath, resolveContentPath and resolveExistingPath turn content URIs
 * into filesystem paths. copyContentToCache copies URI content into a "tmp_content" folder of the
 * external cache, which clearTempFiles empties. The stream helpers copy or buffer data, and the
 * remaining methods locate and test the secondary volume. The root from getSecondaryStorageRoot is
 * shared with SafFileUtils, which cuts it off paths to build document-tree paths. canWriteFile
 * falls back to document access only for paths under that root.
 */
package com.jallevia.myapk.storage;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.documentfile.provider.DocumentFile;

import com.jallevia.myapk.apk.ApkUtils;
import com.jallevia.myapk.settings.AppSettings;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Pattern;

public class StorageUtils {
    public static Uri getFileUri(Context context, String completePath) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Nougat, FileProvider builds a content URI. The authority, package name plus
            // ".provider", has to match a provider declared by the app.
            return FileProvider.getUriForFile(context, context.getPackageName() + ".provider", new File(completePath));
        }

        return Uri.fromFile(new File(completePath));
    }

    /**
     * Make a copy of uri content and save to a temp dir.
     *
     * @return new file path or null if fail
     */
    public static String copyContentToCache(Context context, Uri sourceUri) {
        // Only content URIs are copied; other schemes and a missing external cache give null.
        if (context == null || context.getExternalCacheDir() == null || !"content".equalsIgnoreCase(sourceUri.getScheme())) {
            return null;
        }

        String cachePath = context.getExternalCacheDir().getAbsolutePath() + "/tmp_content/";
        File cacheDir = new File(cachePath);
        if (!cacheDir.exists()) {
            cacheDir.mkdirs();
        }

        // The name is the current time in milliseconds followed by what ApkUtils.getDotSuffix
        // returns for the URI's last segment. At millisecond 12345 with suffix ".apk", this gives
        // "12345.apk".
        File destFile = new File(cacheDir.getAbsolutePath() + "/" + System.currentTimeMillis() + ApkUtils.getDotSuffix(sourceUri.getLastPathSegment()));

        InputStream inputStream = null;
        try {
            inputStream = context.getContentResolver().openInputStream(sourceUri);
            // copyStreamAndClose closes both streams. The path is returned only after the whole
            // content was copied and flushed.
            if (inputStream != null && copyStreamAndClose(inputStream, new FileOutputStream(destFile), true)) {
                return destFile.getAbsolutePath();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Null means the source could not be opened or the copy failed. A partly written file
        // stays in the folder until clearTempFiles runs.
        return null;
    }

    /**
     * Query the "_data" column of the given uri.
     *
     * @param context         The context.
     * @param uri             The Uri to query.
     * @param selection       (Optional) Filter used in the query.
     * @param selectionArgs   (Optional) Selection arguments used in the query.
     */
    private static String queryDataPath(Context context, Uri uri, String selection,
                                        String[] selectionArgs) {
        if (context == null) {
            return null;
        }

        Cursor cursor = null;
        // In MediaStore and download tables, "_data" holds the absolute file path.
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            // Only the first row is read, so a selection matching several rows yields the first
            // path.
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return null;
    }

    /**
     * Most time converted uri content://.../external/file/storage/... has invalid path: ....external/file/................., invalid indeed.
     * Must revert back the content uri proper abs path if existed.
     *
     * @return abs path or null if failed
     */
    public static String resolveContentPath(Uri contentUri) {
        if (!"content".equalsIgnoreCase(contentUri.getScheme()) || contentUri.getEncodedPath() == null) {
            return null;
        }

        String uriPath = null;
        try {
            // Decoding turns percent escapes back into characters, so "%20" becomes a space.
            // URLDecoder also turns '+' into a space.
            uriPath = URLDecoder.decode(contentUri.getEncodedPath(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }

        if (uriPath == null) {
            return null;
        }

        File fileObj = new File(uriPath);
        if (!fileObj.exists() || !fileObj.canRead()) {
            // When the decoded path cannot be read, leading path segments are stripped one by one
            // until a readable file appears. That search can return null.
            uriPath = resolveExistingPath(uriPath);
        }

        return uriPath;
    }

    /**
     * Clear all cached temp files in disk.
     */
    public static void clearTempFiles(Context context) {
        if (context == null || context.getExternalCacheDir() == null) {
            return;
        }

        try {
            final String tempDir = context.getExternalCacheDir().getAbsolutePath() + "/tmp_content/";
            File tmpDirObj = new File(tempDir);
            // Only direct children are deleted. A subfolder that still holds files stays, because
            // File.delete fails on a non-empty directory.
            File[] children = tmpDirObj.listFiles();
            if (children != null) {
                for (File child : children) {
                    child.delete();
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Copy all data in input stream to output stream
     */
    public static void copyStream(InputStream inStream, OutputStream outStream) throws IOException {
        // Each call allocates a 1 MiB buffer. Neither stream is closed; the caller owns both.
        final int DEFAULT_BUFFER_SIZE = 1024 * 1024;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        int bytesRead;
        while ((bytesRead = inStream.read(buffer)) > 0) {
            outStream.write(buffer, 0, bytesRead);
        }
    }

    /**
     * Current path is in external storage root or not
     */
    public static boolean isInExternalStorageRoot(Context context, File pathFile) {
        String secondaryRoot = StorageUtils.getSecondaryStorageRoot(context);
        if (secondaryRoot == null || secondaryRoot.length() < 1) {
            return false;
        }

        try {
            String path = pathFile.getCanonicalPath();
            // The canonical path resolves symlinks and ".." segments before the prefix test
            // against the root.
            return path.startsWith(secondaryRoot);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Can write to this file or not
     */
    public static boolean canWriteFile(Context context, String completePath, boolean isDirectory) {
        if (completePath == null || completePath.length() < 1) {
            return false;
        }

        File pathFile = new File(completePath);
        // Plain file access is tried first. Document access is checked only when that fails and
        // the path lies under the secondary root.
        if (pathFile.canWrite()) {
            return true;
        }

        if (StorageUtils.isInExternalStorageRoot(context, pathFile)) {
            return SafFileUtils.hasDocumentAccess(context, pathFile, isDirectory);
        }

        return false;
    }

    /**
     * Check whether this file has sub directories or not
     */
    public static boolean hasSubDirectories(File dirFile) {
        if (dirFile == null || !dirFile.canRead()) {
            return false;
        }

        // The filter keeps directories only. listFiles returns null on an I/O error, which counts
        // as having none.
        File[] children = dirFile.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });

        return children != null && children.length > 0;
    }

    public static boolean copyStreamAndClose(InputStream inputStream, OutputStream outputStream, boolean closeOutputStream) {
        int bufferSize = 8192;
        byte[] buffer = new byte[bufferSize];
        int byteRead;
        boolean copied = false;
        try {
            // Copying stops when read reports end of stream. The output is flushed before success
            // is recorded.
            while ((byteRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, byteRead);
            }
            outputStream.flush();
            copied = true;
        } catch (IOException e) {
            copied = false;
        } finally {
            // The input stream is always closed, even on failure. The output stream is closed only
            // when the flag asks for it.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (closeOutputStream && outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                }
            }
        }

        return copied;
    }

    public static boolean isFileName(String path) {
        return !path.contains("/");
    }

    public static boolean isParentDirectory(String filePath, String parentDirPath) {
        File fileObj = new File(filePath);
        File dirParentFileObj = fileObj.getParentFile();
        if (dirParentFileObj == null) {
            return false;
        }

        // Absolute, not canonical, paths are compared, so the match is textual: "/a/./b" and
        // "/a/b" count as different parents.
        return dirParentFileObj.getAbsolutePath().equals((new File(parentDirPath)).getAbsolutePath());
    }

    public static byte[] readStreamBytes(InputStream inputStream) throws IOException {
        ByteArrayOutputStream contentStream = new ByteArrayOutputStream();
        // The whole stream is held in memory, and the stream is left open for the caller.
        StorageUtils.copyStream(inputStream, contentStream);
        return contentStream.toByteArray();
    }

    public static String getSecondaryStorageRoot(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Entry 0 is the primary volume and later entries are secondary volumes. An entry is
            // null while its volume is unavailable, so both first entries must be present.
            File[] files = ContextCompat.getExternalFilesDirs(context, null);
            if (files.length > 1 && files[0] != null && files[1] != null) {
                String secondaryPath = files[1].getAbsolutePath();
                // The root is the part before "/Android". For example,
                // "/storage/ABCD-1234/Android/data/pkg/files" gives "/storage/ABCD-1234".
                String[] splittedPaths = secondaryPath.split("/Android");
                if (splittedPaths.length > 0) {
                    return splittedPaths[0];
                }
            }
        }

        return null;
    }

    public static String getRealPathFromUri(Context context, Uri contentUri) {
        if (context == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, contentUri)) {
            // Document URIs are resolved by their provider authority. An authority not listed here
            // falls through to null.
            if ("com.android.externalstorage.documents".equals(contentUri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];
                // Only the primary volume is resolved. For example, "primary:Download/a.apk"
                // becomes the external storage directory plus "/Download/a.apk", and ids on other
                // volumes give null.
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if ("com.android.providers.downloads.documents".equals(contentUri.getAuthority())) {
                final String id = DocumentsContract.getDocumentId(contentUri);
                // Only a numeric document id names a row here. Another id, e.g. "msf:12" or
                // "raw:/storage/...", gives null, so the caller can try the content path.
                if (!TextUtils.isDigitsOnly(id)) return null;
                final Uri newContentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));
                return queryDataPath(context, newContentUri, null, null);
            } else if ("com.android.providers.media.documents".equals(contentUri.getAuthority())) {
                final String docId = DocumentsContract.getDocumentId(contentUri);
                final String[] split = docId.split(":");
                final String type = split[0];

                Uri mediaContentUri = null;
                // The part before the colon picks the MediaStore table and the part after it is
                // the row id. For example, "image:42" queries the images table with _id=42.
                if ("image".equals(type)) {
                    mediaContentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaContentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaContentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{
                        split[1]
                };
                return queryDataPath(context, mediaContentUri, selection, selectionArgs);
            }
        } else if ("content".equalsIgnoreCase(contentUri.getScheme())) {
            // A content URI that is not a document URI is queried directly for its "_data" column.
            return queryDataPath(context, contentUri, null, null);
        } else if ("file".equalsIgnoreCase(contentUri.getScheme())) {
            return contentUri.getPath();
        }

        return null;
    }

    /**
     * Resolve not sure path by remove incorrect storage name from complete path
     *
     * @param notSurePath not sure complete path
     * @return existed complete path resolved from the given path
     */
    private static String resolveExistingPath(String notSurePath) {
        // Paths under five characters stop the search. Each step shortens the path, so the
        // recursion ends.
        if (notSurePath.length() < 5) {
            return null;
        }

        int firstSlashPos = notSurePath.indexOf("/");
        int secondSlashPos = notSurePath.indexOf("/", 1);
        if (firstSlashPos == -1 || secondSlashPos == -1) {
            return null;
        }

        // The first segment is cut off. For example, "/external/file/storage/x" loses "/external"
        // and becomes "/file/storage/x", and the next step leaves "/storage/x".
        String wrongPath = notSurePath.substring(firstSlashPos, secondSlashPos);
        // The segment is quoted, so replaceFirst removes it as plain text.
        String result = notSurePath.replaceFirst(Pattern.quote(wrongPath), "");
        File resultFile = new File(result);
        if (resultFile.exists() && resultFile.canRead()) {
            return result;
        }

        return resolveExistingPath(result);
    }

    public static void scanMediaFile(Context context, String path) {
        if (TextUtils.isEmpty(path)) {
            return;
        }

        // Only this one path is scanned. With null MIME types the scanner infers the type from the
        // extension, and no completion callback is registered.
        MediaScannerConnection.scanFile(context, new String[] {path}, null, null);
    }

    public static boolean hasSecondaryStorage(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            File[] files = ContextCompat.getExternalFilesDirs(context, null);
            // This is the same two-entry test as getSecondaryStorageRoot, but it applies only from
            // Lollipop.
            return (files.length > 1 && files[0] != null && files[1] != null);
        }

        return false;
    }

    public static boolean hasWritableSdCardAccess(Context context) {
        Uri documentTreeUri = AppSettings.getInstance().getSdCardUri(context);
        // Write access needs a tree URI saved in AppSettings whose root still exists and is
        // writable; without a saved URI, the result is false.
        if (documentTreeUri != null) {
            DocumentFile directoryDocument = DocumentFile.fromTreeUri(context, documentTreeUri);
            return directoryDocument.exists() && directoryDocument.canWrite();
        }

        return false;
    }

    public static long getContentSize(Context context, Uri contentUri) {
        if (context == null || !"content".equalsIgnoreCase(contentUri.getScheme())) {
            return 0;
        }

        Cursor cursor = null;
        // "_size" is the provider's byte count. A result of 0 also means a non-content URI, an
        // empty cursor or a failed query, so it does not prove the content is empty.
        final String column = "_size";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getLong(index);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
        }

        return 0;
    }

    public static String[] getStorageRootNames(Context context) {
        String storageRoot = StorageUtils.getSecondaryStorageRoot(context);
        if (storageRoot != null) {
            // Both the full root and the bare volume name are returned, for example
            // "/storage/ABCD-1234" and "ABCD-1234".
            return new String[] {
                    storageRoot,
                    storageRoot.replace("/storage/", "")
            };
        }

        return null;
    }
}
