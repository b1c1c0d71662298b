/*
 * Starts app-wide services when the process launches and offers static helpers for other code.
 * onCreate first runs SugarApp's own setup, then stores the instance for getInstance, initialises
 * the Bluetooth managers, configures the image loader and hands the map SDK its context.
 * initSetting must run after onCreate because it reads preferences through getInstance on a
 * background thread. The other static helpers take their Context or Application as a parameter.
 */
package com.company.project.global;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.RemoteException;

import com.amap.api.maps.MapsInitializer;
import com.clj.fastble.BleManager;
import com.company.project.utils.AppUtils;
import com.nostra13.universalimageloader.cache.disc.impl.UnlimitedDiskCache;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.cache.memory.impl.LruMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;
import com.nostra13.universalimageloader.core.download.BaseImageDownloader;
import com.nostra13.universalimageloader.utils.StorageUtils;
import com.orm.SugarApp;
import com.tencent.smtt.sdk.QbSdk;
import com.tencent.smtt.sdk.TbsListener;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProjectApplication extends SugarApp {

    private static ProjectApplication instance;

    public static ProjectApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set right after super.onCreate so that getInstance is non-null for everything started
        // below and for initSetting.
        instance = this;

        // 初始化蓝牙链接jar包
        StartBlueToothManager.getInstance().init(this);

        // 标记初始化
        BleManager.getInstance().init(this);

        //初始化ImageLoader图片加载
        initImageLoader();

        // 地图SDK的上下文（BitmapDescriptorFactory.getContext() 在此之前为 null）
        try {
            // A RemoteException here is only printed, so the app keeps starting without map
            // initialisation.
            MapsInitializer.initialize(this);
        } catch (RemoteException e) {
            e.printStackTrace();
        }


    }


    public static void initSetting() {
        // Runs on its own thread and returns at once; nothing signals when setup ends.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The key is the version name with showPrivacy appended, so each new version
                    // name starts back at false until something stores true under its key.
                    String mFileName = AppUtils.getVersionName(getInstance()) + "showPrivacy";
                    SharedPreferences mainSP = getInstance().getSharedPreferences("config", Activity.MODE_PRIVATE);
                    boolean showPrivacy = mainSP.getBoolean(mFileName, false);

                    // X5 setup happens only when the flag is true; with the default false the
                    // thread ends without touching QbSdk.
                    if (showPrivacy) {
                        HashMap<String, Object> map = new HashMap<>();
                        map.put("use_speedy_classloader", true);
                        map.put("use_dexloader_service", true);
                        QbSdk.initTbsSettings(map);
                        // The callbacks and the listener below have empty bodies, so load results
                        // and download progress are ignored.
                        QbSdk.initX5Environment(getInstance().getApplicationContext(), new QbSdk.PreInitCallback() {
                            @Override
                            public void onCoreInitFinished() {//x5內核初始化完成回调接口，此接口回调并表示已经加载起来了x5，有可能特殊情况下x5内核加载失败，切换到系统内核。
                            }

                            @Override
                            public void onViewInitFinished(boolean arg0) {//x5內核初始化完成的回调，为true表示x5内核加载成功，否则表示x5内核加载失败，会自动切换到系统内核。
                            }
                        });
                        QbSdk.setTbsListener(new TbsListener() {

                            @Override
                            public void onDownloadFinish(int i) {//下载结束回调
                            }

                            @Override
                            public void onInstallFinish(int i) {//安装完成回调
                            }

                            /**
                             * 下载进度监听
                             *
                             * @param i 当前下载进度
                             */
                            @Override
                            public void onDownloadProgress(int i) {
                            }

                        });
                    }
                } catch (Exception e) {
                    // Any failure, including a null getInstance if onCreate has not run, is
                    // printed and swallowed.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * 通过当前application获取当前位于应用前台的activity栈
     *
     * @param application 需要获取activity栈的application对象
     * @return 返回当前位于应用前台的activity栈，出错时返回null（注：仅能通过反射机制获取，因此无法保证此方法百分百能够获取到）
     */
    public static List<Activity> getActivitiesByApplication(Application application) {
        List<Activity> list = new ArrayList<>();
        try {
            // Walks private framework fields by reflection: Application.mLoadedApk, then its
            // mActivityThread, then that thread's mActivities, then each record's activity field.
            final Field loadedApkField = Application.class.getDeclaredField("mLoadedApk");
            loadedApkField.setAccessible(true);
            final Object loadedApk = loadedApkField.get(application);
            final Field activityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
            activityThreadField.setAccessible(true);
            final Object activityThread = activityThreadField.get(loadedApk);

            final Field activitiesField = activityThread.getClass().getDeclaredField("mActivities");
            activitiesField.setAccessible(true);
            final Object activities = activitiesField.get(activityThread);
            // If mActivities is not a Map, the method returns an empty list rather than null.
            if (activities instanceof Map<?, ?>) {
                final Map<?, ?> arrayMap = (Map<?, ?>) activities;
                for (Object entry : arrayMap.entrySet()) {
                    final Object value = ((Map.Entry<?, ?>) entry).getValue();
                    final Field activityField = value.getClass().getDeclaredField("activity");
                    activityField.setAccessible(true);
                    // Activities come out in the map's iteration order, one per record, and this
                    // code applies no foreground filtering.
                    Activity activity = (Activity) activityField.get(value);
                    list.add(activity);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Any missing field or access failure makes the whole result null, so callers must
            // check for null as well as for an empty list.
            return null;
        }

        return list;
    }


    private void initImageLoader() {

        File cacheDir = StorageUtils.getCacheDirectory(this);//  此程序的缓存目录

        // Memory-cached bitmaps are capped at 480x800. Loads run on three threads at priority
        // NORM_PRIORITY - 2, which is 3, and are served first in, first out.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this)
                .memoryCacheExtraOptions(480, 800) // max width, max height，即保存的每个缓存文件的最大长宽
                .diskCacheExtraOptions(480, 800, null)
                .threadPoolSize(3) // 线程池内线程的数量
                .threadPriority(Thread.NORM_PRIORITY - 2)
                .tasksProcessingOrder(QueueProcessingType.FIFO)
                .denyCacheImageMultipleSizesInMemory()
                .memoryCache(new LruMemoryCache(2 * 1024 * 1024))
                .memoryCacheSize(2 * 1024 * 1024)
                .memoryCacheSizePercentage(13)
                .diskCache(new UnlimitedDiskCache(cacheDir))// 自定义缓存路径
                .diskCacheSize(50 * 1024 * 1024)
                .diskCacheFileCount(100) // 缓存的文件数量
                .diskCacheFileNameGenerator(new Md5FileNameGenerator())//将保存的时候的URI名称用MD5 加密
                .imageDownloader(new BaseImageDownloader(this)) // default
                .defaultDisplayImageOptions(getDisplayOptions())
                .writeDebugLogs().build();//开始构建

        ImageLoader.getInstance().init(config);

    }

    private DisplayImageOptions getDisplayOptions() {

        // RGB_565 drops alpha and uses half the memory of ARGB_8888; considerExifParams lets EXIF
        // orientation be applied to decoded images.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        return options;
    }

    public static String getCurProcessName(Context context) {

        // Matches this process's pid against the running process list. Returns null when there is
        // no ActivityManager or when no entry matches.
        int pid = android.os.Process.myPid();

        ActivityManager activityManager = (ActivityManager) context

                .getSystemService(Context.ACTIVITY_SERVICE);

        if (null != activityManager) {

            for (ActivityManager.RunningAppProcessInfo appProcess : activityManager
                    .getRunningAppProcesses()) {

                if (appProcess.pid == pid) {

                    return appProcess.processName;

                }

            }

        }

        return null;

    }


}
