/*
 * Keeps one int count per file path, and a count is valid only while the file's last-modified time
 * still matches the time recorded with it. Counts are added by putEntry and read back by
 * getCachedCount. The whole map is saved to the app-private file "apk_b_s" with Java serialization
 * through writeEntries or saveEntriesAsync, and loadEntries reads it back. The dirty flag is set
 * only by markDirty and markClean, and no other method changes it.
 */
package com.jallevia.myapk.apk;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PageCache {
    /**
     * Created eagerly when the class loads, and getInstance always returns this same object.
     */
    private static final PageCache INSTANCE = new PageCache();

    /**
     * Stays null until loadEntries reads a saved map or putEntry creates a ConcurrentHashMap.
     */
    private Map<String, Entry> entries;
    private boolean dirty;

    /**
     * Must be Serializable because it is written as a value inside the map.
     */
    private static class Entry implements Serializable {
        int count;
        long lastModified;
    }

    private PageCache() {
    }

    public static PageCache getInstance() {
        return INSTANCE;
    }

    /**
     * Returns 0 when the path is empty, nothing is loaded, the file is missing or unreadable, or
     * there is no entry. It also returns 0 when the file changed since it was stored: an entry
     * recorded at lastModified 1000 gives 0 once the file reports 2000.
     */
    public int getCachedCount(String path) {
        if (TextUtils.isEmpty(path) || entries == null) {
            return 0;
        }

        File file = new File(path);
        if (!file.exists() || !file.canRead()) {
            return 0;
        }

        long lastModified = file.lastModified();
        Entry entry = entries.get(path);
        return entry == null ? 0 : (lastModified == entry.lastModified ? entry.count : 0);
    }

    public void markClean() {
        dirty = false;
    }

    public void loadEntries(Context context) {
        // Reads from disk only when the map is absent or empty, so entries already in memory are
        // not replaced. A failed read returns null and leaves the current field as it was.
        if (entries == null || entries.size() < 1) {
            Map<String, Entry> entries = readEntries(context);
            if (entries != null) {
                this.entries = entries;
            }
        }
    }

    /**
     * Does nothing for a missing or unreadable file. The file's current modification time is
     * stored, so any later edit makes the count stale.
     */
    public void putEntry(String path, int count) {
        if (entries == null) {
            entries = new ConcurrentHashMap<>();
        }

        File file = new File(path);
        if (file.exists() && file.canRead()) {
            Entry entry = new Entry();
            entry.count = count;
            entry.lastModified = file.lastModified();
            entries.put(path, entry);
        }
    }

    /**
     * Returns null when the file does not exist or cannot be deserialized. The cast is unchecked,
     * so a stored object of another type would only fail when it is used.
     */
    public Map<String, Entry> readEntries(Context context) {
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            fis = context.openFileInput("apk_b_s");
            ois = new ObjectInputStream(fis);
            return (Map<String, Entry>) ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Closing the ObjectInputStream also closes the file stream, so the file stream is
            // closed on its own only when the wrapper was never built.
            if (ois != null) {
                try {
                    ois.close();
                } catch (IOException e) {
                }
            } else if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void markDirty() {
        dirty = true;
    }

    /**
     * Runs writeEntries on AsyncTask's thread pool and ignores a null context.
     */
    public void saveEntriesAsync(final Context context) {
        if (context == null) {
            return;
        }

        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                writeEntries(context);
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public boolean isDirty() {
        return dirty;
    }

    /**
     * Replaces the whole file with the current map, and a null map is written as null.
     */
    public void writeEntries(Context context) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;

        try {
            fos = context.openFileOutput("apk_b_s", Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(entries);
            oos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (oos != null) {
                try {
                    oos.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
