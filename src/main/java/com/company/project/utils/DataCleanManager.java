/*
 * Empties the app's internal cache directory by walking it depth first and deleting every entry,
 * while keeping the directory itself.
 */
package com.company.project.utils;

import android.content.Context;

import java.io.File;

/**
 * 清除缓存
 */
public class DataCleanManager {

    /**
     * 清除本应用内部缓存(/data/data/包名/cache)
     */
    public static void cleanInternalCache(Context context) {
        deleteContents(context.getCacheDir());
    }

    private static void deleteContents(File dir) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            // Children are deleted first because File.delete removes only empty directories. For a
            // plain file listFiles returns null, which ends the recursion. A failed delete is
            // ignored.
            deleteContents(file);
            file.delete();
        }
    }
}
