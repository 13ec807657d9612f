package com.jallevia.myapk.hash;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import com.jallevia.myapk.apk.ApkUtils;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads app icons into ImageViews off the main thread and keeps them in a memory cache. The key is
 * an installed package name (source type 0) or the path of an APK or bundle file (source type 10).
 * Views are only touched on the main thread.
 */
public class ImageLoader {
    private static final int SOURCE_APK_FILE = 10;

    private static final ImageLoader INSTANCE = new ImageLoader();

    private final LruCache<String, Drawable> cache = new LruCache<>(200);
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The key each view waits for and its running load. A view whose key changed, or that was
     * cancelled, ignores a late result.
     */
    private final Map<ImageView, String> pendingKeys = new WeakHashMap<>();
    private final Map<ImageView, Future<?>> pendingLoads = new WeakHashMap<>();

    private ImageLoader() {
    }

    public static ImageLoader getInstance() {
        return INSTANCE;
    }

    public void load(ImageView iv, String key, int sourceType, int placeholderRes) {
        load(iv, key, sourceType, placeholderRes, 1);
    }

    /**
     * Shows the cached icon at once, or the placeholder (none when 0) while the icon loads. An
     * icon that cannot be loaded leaves the placeholder. The last argument is 1 from every caller
     * and changes nothing.
     */
    public void load(final ImageView iv, final String key, final int sourceType, final int placeholderRes, int flag) {
        if (iv == null) {
            return;
        }

        cancel(iv);

        final String cacheKey = sourceType + ":" + key;
        Drawable cached = key != null ? cache.get(cacheKey) : null;
        if (cached != null) {
            setIcon(iv, cached);
            return;
        }

        if (placeholderRes != 0) {
            iv.setImageResource(placeholderRes);
        } else {
            iv.setImageDrawable(null);
        }

        if (key == null) {
            return;
        }

        final Context context = iv.getContext().getApplicationContext();
        pendingKeys.put(iv, cacheKey);
        Future<?> future = executor.submit(new Runnable() {
            @Override
            public void run() {
                final Drawable icon = loadIcon(context, key, sourceType);
                if (icon == null) {
                    return;
                }

                cache.put(cacheKey, icon);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheKey.equals(pendingKeys.get(iv))) {
                            pendingKeys.remove(iv);
                            pendingLoads.remove(iv);
                            setIcon(iv, icon);
                        }
                    }
                });
            }
        });
        pendingLoads.put(iv, future);
    }

    /**
     * Stops the pending load of this view, so its result is not shown there.
     */
    public void cancel(ImageView iv) {
        if (iv == null) {
            return;
        }

        pendingKeys.remove(iv);
        Future<?> future = pendingLoads.remove(iv);
        if (future != null) {
            future.cancel(false);
        }
    }

    private Drawable loadIcon(Context context, String key, int sourceType) {
        try {
            if (sourceType == SOURCE_APK_FILE) {
                return new ApkUtils().loadIcon(context, key);
            }

            return context.getPackageManager().getApplicationIcon(key);
        } catch (Throwable e) {
            return null;
        }
    }

    /**
     * Each view gets its own copy of a cached icon, so views never share one drawable's state.
     */
    private void setIcon(ImageView iv, Drawable icon) {
        Drawable.ConstantState state = icon.getConstantState();
        iv.setImageDrawable(state != null ? state.newDrawable(iv.getResources()) : icon);
    }
}
