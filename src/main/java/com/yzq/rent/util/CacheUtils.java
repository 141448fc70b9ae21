/*
 * Measures and clears the app's internal and external cache directories by walking them
 * recursively. getCacheSize sums file lengths under both roots and formats the total in 1024-based
 * units. clearCache deletes every entry below both roots depth-first and keeps the roots.
 * getInstance hands out one lazily created shared instance.
 */
package com.yzq.rent.util;

import android.content.Context;

import java.io.File;
import java.util.Locale;

/**
 * 缓存工具：统计并清除应用的缓存目录（内部 cache 与外部 cache）
 */
public class CacheUtils {

    private static CacheUtils instance;

    /**
     * synchronized so two threads calling at the same time cannot create two instances.
     */
    public static synchronized CacheUtils getInstance() {
        if (instance == null) {
            instance = new CacheUtils();
        }
        return instance;
    }

    /**
     * 缓存大小，如 "1.2MB"
     */
    public String getCacheSize(Context context) {
        long size = sizeOf(context.getCacheDir()) + sizeOf(context.getExternalCacheDir());
        return formatSize(size);
    }

    /**
     * 清除缓存目录下的全部内容，目录本身保留
     */
    public void clearCache(Context context) {
        deleteContents(context.getCacheDir());
        deleteContents(context.getExternalCacheDir());
    }

    private long sizeOf(File file) {
        // A null directory, as getExternalCacheDir returns when external storage is unavailable,
        // counts as zero.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles returns null when a directory cannot be read, and that case is treated as
        // empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private void deleteContents(File dir) {
        if (dir == null) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // A child is emptied before its delete call, because File.delete fails on a
                // non-empty directory.
                deleteContents(child);
                child.delete();
            }
        }
    }

    private String formatSize(long size) {
        if (size < 1024) {
            return size + "B";
        }
        if (size < 1024 * 1024) {
            return String.format(Locale.US, "%.1fKB", size / 1024.0);
        }
        // For example, 1,572,864 bytes is below the 1024-cubed limit and is shown as 1.5MB.
        if (size < 1024 * 1024 * 1024) {
            return String.format(Locale.US, "%.1fMB", size / (1024.0 * 1024));
        }
        return String.format(Locale.US, "%.1fGB", size / (1024.0 * 1024 * 1024));
    }
}
