/*
 * Maps plain File paths on the secondary volume to Storage Access Framework DocumentFile objects,
 * then deletes, creates, renames or checks write access through them. getDocumentFile does the
 * mapping. It takes the tree URI saved in AppSettings, strips the secondary root from StorageUtils
 * off the canonical path, and walks the remaining segments under the tree, creating those that are
 * missing. The other methods call it and treat a null document as failure.
 */
package com.jallevia.myapk.storage;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;

import androidx.documentfile.provider.DocumentFile;

import com.jallevia.myapk.settings.AppSettings;

import java.io.File;
import java.io.IOException;

public class SafFileUtils {
    public static boolean deleteDocument(Context context, File pathFile) {
        DocumentFile docFile = getDocumentFile(context, pathFile, false);
        return docFile != null && docFile.delete();
    }

    public static boolean makeDirectories(Context context, File pathFile, String name) {
        // Passing true creates a missing last segment as a directory, so a document that exists
        // after the walk means the whole directory chain exists.
        DocumentFile docFile = getDocumentFile(context, pathFile, true);
        return docFile != null && docFile.exists();
    }

    public static boolean hasDocumentAccess(Context context, File pathFile, boolean isDirectory) {
        DocumentFile directoryDocument = SafFileUtils.getDocumentFile(context, pathFile, isDirectory);
        return (directoryDocument != null && directoryDocument.canWrite());
    }

    public static boolean isExternalStorageTreeUri(Uri treeUri) {
        final boolean externalStorageDoc = "com.android.externalstorage.documents".equals(treeUri.getAuthority());
        String docId = DocumentsContract.getTreeDocumentId(treeUri);
        if (docId == null) {
            return false;
        }

        // Only a tree from the external storage provider whose document id is a whole volume
        // passes. For example, "1234-5678:" is accepted, while "primary:" and "1234-5678:Music"
        // are rejected.
        return externalStorageDoc && docId.endsWith(":") && !docId.contains("primary");
    }

    /**
     * Get the valid last DocumentFile.
     * e.g:
     *  /storage/XXXXX-XXXX/test/sub1/text.txt
     *  + DocumentTree: /storage/XXXXX-XXXX/
     *  => DocumentFile[0]: test
     *  => DocumentFile[1]: sub1
     *  => DocumentFile[2]: text.txt <--- return
     * @param pathFile source path
     * @param isDirectory : a missing last path segment is created as a directory instead of a file
     * @return document access, null if none.
     */
    public static DocumentFile getDocumentFile(Context context, File pathFile, boolean isDirectory) {
        // At KitKat and below, a file-backed DocumentFile is returned directly and no tree URI is
        // needed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            return DocumentFile.fromFile(pathFile);
        }

        Uri directoryUri = AppSettings.getInstance().getSdCardUri(context);
        if (directoryUri == null) {
            return null;
        }

        String secondaryRoot = StorageUtils.getSecondaryStorageRoot(context);
        if (secondaryRoot == null) {
            return null;
        }

        boolean isRoot = false;
        String relativePath = null;
        try {
            String filePath = pathFile.getCanonicalPath();
            if (!secondaryRoot.equals(filePath)) {
                // The +1 skips the separator after the root. With root "/storage/ABCD-1234", the
                // path "/storage/ABCD-1234/test/a.txt" gives "test/a.txt".
                relativePath = filePath.substring(secondaryRoot.length() + 1);
            } else {
                isRoot = true;
            }
        } catch (IOException e) {
            return null;
        } catch (Exception f) {
            // A path shorter than the root makes substring throw, and such a path is treated as
            // the tree root.
            isRoot = true;
        }

        DocumentFile parentDoc = DocumentFile.fromTreeUri(context, directoryUri);
        if (parentDoc == null) {
            return null;
        }

        if (isRoot) {
            return parentDoc;
        }

        // A relative path "test/sub1/a.txt" yields three segments, walked from the tree root
        // downward.
        String []subNames = relativePath.split("\\/");
        for (int i = 0; i < subNames.length; i++) {
            DocumentFile subDocument = parentDoc.findFile(subNames[i]);
            if (subDocument == null) {
                // Intermediate segments are always created as directories. The last one becomes a
                // directory only when isDirectory is set, otherwise a file with MIME type "image".
                if ((i < subNames.length - 1) || isDirectory) {
                    subDocument =  parentDoc.createDirectory(subNames[i]);
                } else {
                    subDocument =  parentDoc.createFile("image", subNames[i]);
                }
            }
            // A segment that can be neither found nor created ends the walk with no document.
            if (subDocument == null) {
                return null;
            }
            parentDoc = subDocument;
        }

        return parentDoc;
    }

    public static String renameDocument(Context context, File pathFile, String name) {
        DocumentFile docFile = getDocumentFile(context, pathFile, false);
        if (docFile != null && docFile.renameTo(name)) {
            // The returned path keeps the old parent, so "/storage/X/a.txt" renamed to "b.txt"
            // gives "/storage/X/b.txt".
            return (new File(pathFile.getParent(), name)).toString();
        }

        return null;
    }
}
