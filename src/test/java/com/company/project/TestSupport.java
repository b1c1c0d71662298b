package com.company.project;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import com.company.project.global.JiMiUserManager;
import com.company.project.global.RequestManager;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.view.LoadDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared test helpers: the server stand-in on a free localhost port, a logged-in installer, and waiting for
 * background requests.
 */
public class TestSupport {

    /**
     * Starts the stand-in and points the app at it. Also drops the user cached by the JiMiUserManager singleton,
     * which outlives each test's application and database.
     */
    public static VendorServer startServer() throws Exception {
        JiMiUserManager.setmInstance(null);
        // LoadDialog's static dialog may still belong to the previous test's activity.
        ReflectionHelpers.setStaticField(LoadDialog.class, "mDialog", null);
        VendorServer server = VendorServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Activity.MODE_PRIVATE).edit()
                .putString(RequestManager.KEY_SERVER_URL, "http://127.0.0.1:" + server.getPort() + "/").commit();
        return server;
    }

    /**
     * A camera app, granted camera/storage/location permissions, and public Pictures inside mounted external
     * storage (where the FileProvider's external-path points), as on a device.
     */
    public static void prepareCamera() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "com.example.camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        ShadowEnvironment.setExternalStorageState(Environment.getExternalStorageDirectory(), Environment.MEDIA_MOUNTED);
        // FileProvider caches its roots statically, but each test has a new storage folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    public static JiMiUser loginInstaller() {
        JiMiUser user = new JiMiUser();
        user.setUserId("1001");
        user.setUserName("安装员");
        user.setUserType("0");
        user.setLawExecutor("0");
        user.setRegisterFlag("1");
        user.setCharacters("1");
        JiMiUserManager.getInstance().signOut();
        JiMiUserManager.getInstance().setCurrentUser(user);
        return JiMiUserManager.getInstance().getCurrentUser();
    }

    /**
     * Idles the main looper until the condition holds; about 10 s of real time at most (Robolectric's clock is
     * paused, so this counts sleeps).
     */
    public static void idleUntil(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached in 10 s");
    }

    public static String latestToast() {
        return ShadowToast.getTextOfLatestToast();
    }
}
