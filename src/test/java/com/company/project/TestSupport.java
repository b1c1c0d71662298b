package com.company.project;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.company.project.global.JiMiUserManager;
import com.company.project.global.RequestManager;
import com.company.project.model.Ship;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.model.jimimodel.UpFile;
import com.company.project.view.LoadDialog;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;

import vendor.VendorServer;

import static org.junit.Assert.assertTrue;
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

    public static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    public static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    public static List<String> labels(PopupWindow popup) {
        ListAdapter adapter = ((ListView) popup.getContentView()).getAdapter();
        List<String> labels = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            if (adapter.getItem(i) != null) labels.add(adapter.getItem(i).toString());
        }
        return labels;
    }

    /** Waits for the latest list popup and taps its first row whose label starts with the given text. */
    public static void pick(String label) {
        idleUntil(() -> popup() != null && popup().isShowing() && !labels(popup()).isEmpty());
        List<String> labels = labels(popup());
        int position = 0;
        while (position < labels.size() && !labels.get(position).startsWith(label)) position++;
        assertTrue(label + " in " + labels, position < labels.size());
        ((ListView) popup().getContentView()).performItemClick(null, position, position);
    }

    public static boolean shows(Activity a, int imageViewId) {
        return ((ImageView) a.findViewById(imageViewId)).getDrawable() instanceof BitmapDrawable;
    }

    /** The camera: writes a photo where the app asked for it and returns RESULT_OK; the app is paused meanwhile. */
    public static void takePhoto(ActivityController<? extends Activity> controller, int viewId) throws Exception {
        Activity a = controller.get();
        a.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(a).getNextStartedActivityForResult();
        controller.pause();
        Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), out.getLastPathSegment()));
        shadowOf(a).receiveResult(camera.intent, Activity.RESULT_OK, null);
        controller.resume();
        idleUntil(() -> shows(a, viewId));
    }

    /** A 600x600 photo of noise: well above the 100 KB under which the app keeps photos uncompressed. */
    public static File writeJpeg(File file) throws Exception {
        int[] pixels = new Random(file.getName().hashCode()).ints(600 * 600, 0xFF000000, -1).toArray();
        Bitmap bitmap = Bitmap.createBitmap(pixels, 600, 600, Bitmap.Config.ARGB_8888);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /** Live clock threads of a screen: its inner Thread classes. */
    public static long clockThreads(Class<?> screen) {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getClass().getEnclosingClass() == screen && t.isAlive()).count();
    }

    /** The four installation photos (IMG0_ to IMG3_) of a ship, uploaded to the server stand-in. */
    public static void uploadInstallPhotos(String shipNo) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        List<UpFile> photos = new ArrayList<>();
        for (int i = 0; i < 4; i++) {
            photos.add(new UpFile(writeJpeg(new File(app.getCacheDir(), "p" + i + ".jpg")).getPath(), "IMG" + i + "_"));
        }
        new RequestManager(app).uploadDeviceInstallFile("LocationService/UploadShipImgs", shipNo, photos, String.class);
    }

    /** The ship as the server stand-in holds it now. */
    public static Ship ship(String shipNo) throws Exception {
        return new RequestManager(RuntimeEnvironment.getApplication()).postResultListSyncNoHead(
                "LocationService/api.Servlet?method=GetShips&shipNo=" + shipNo, "", Ship.class).getData().get(0);
    }
}
