/*
 * Chooses and creates the app's picture folder and writes bitmaps into it as JPEG files.
 */
package com.company.project.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 应用的图片文件夹与图片保存。
 */
public class FileUtils {

    /**
     * 应用的图片根目录（应用专属外部存储，无需存储权限；不可用时用内部存储），末尾不带分隔符
     */
    public static String initPath(Context context) {
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // getExternalFilesDir returns null when shared storage is unavailable, so a Pictures
        // folder under the internal files directory replaces it.
        if (dir == null) {
            dir = new File(context.getFilesDir(), Environment.DIRECTORY_PICTURES);
        }
        return initPath(dir.getAbsolutePath());
    }

    /**
     * 建好目录后原样返回 path
     */
    public static String initPath(String path) {
        // The result of mkdirs is ignored because it is false both when the folder already exists
        // and when creation fails. A real failure shows up later as an IOException on write.
        new File(path).mkdirs();
        return path;
    }

    /**
     * 以 JPEG 保存到 dir 下的 name.jpg，返回文件路径
     */
    public static String savePhoto(Bitmap bitmap, String dir, String name) throws IOException {
        File file = new File(initPath(dir), name + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 90 of 100. compress reports failure by returning false, so the check turns
            // that into an IOException, and try-with-resources still closes the stream.
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                throw new IOException("保存图片失败");
            }
        }
        return file.getAbsolutePath();
    }
}
