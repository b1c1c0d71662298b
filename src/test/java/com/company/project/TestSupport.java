package com.company.project;

import android.app.Activity;
import android.os.Looper;

import com.company.project.global.JiMiUserManager;
import com.company.project.global.RequestManager;
import com.company.project.model.jimimodel.JiMiUser;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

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
        VendorServer server = VendorServer.start(0);
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Activity.MODE_PRIVATE).edit()
                .putString(RequestManager.KEY_SERVER_URL, "http://127.0.0.1:" + server.getPort() + "/").commit();
        return server;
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
