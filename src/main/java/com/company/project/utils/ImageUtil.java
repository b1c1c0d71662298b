/*
 * Wraps Universal Image Loader display calls and draws a view into a bitmap. The display helpers
 * need ImageLoader to be initialised with a configuration first, or getInstance().displayImage
 * throws. The Context parameters are not used by these methods.
 */
package com.company.project.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/**
 * 图片显示（Universal Image Loader）与控件截图。
 */
public class ImageUtil {

    /**
     * 显示网络图片，使用默认的内存和磁盘缓存
     */
    public static void setImageShow(Context context, String url, ImageView imageView) {
        ImageLoader.getInstance().displayImage(url, imageView);
    }

    /**
     * 显示本地文件，不缓存（同一路径的文件会被重新写入，如同一船号的签名）
     */
    public static void setImageShowNoCache(Context context, String path, ImageView imageView) {
        // RGB_565 uses two bytes per pixel instead of four, halving memory. considerExifParams
        // turns the image to its EXIF orientation.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .cacheInMemory(false).cacheOnDisk(false).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565).build();
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), imageView, options);
    }

    /**
     * 把已布局的控件画到白底的图片上
     */
    public static Bitmap changeViewToBitmap(View view) {
        // createBitmap throws for a zero width or height, so call this only after the view has
        // been laid out.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        view.draw(canvas);
        return bitmap;
    }
}
