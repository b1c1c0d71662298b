/*
 * Robolectric tests of two shared screen behaviours: a login against a server that refuses
 * connections must end in the failure toast, and a granted camera permission must open the scanner
 * exactly once on two screens. Before each test, setUp starts a VendorServer through TestSupport
 * and logs an installer in, and tearDown stops that server. The permission test runs one helper
 * against each screen, so both screens face the same denied, requested, granted sequence.
 */
package com.company.project.base;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.widget.EditText;

import com.company.project.R;
import com.company.project.TestSupport;
import com.company.project.activity.AddDeviceActivity;
import com.company.project.activity.EquipmentDisassemblyActivity;
import com.company.project.activity.LoginActivity;
import com.company.project.activity.ScanCodeActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.RequestManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.net.ServerSocket;

import vendor.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityTest {

    /**
     * Started fresh before each test and stopped after it, so no test sees another's server.
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loginInstaller();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void unreachableServerEndsInOnFailureWithAToast() throws Exception {
        // Binding port 0 lets the system pick a free port; try-with-resources closes the socket at
        // once, so connections to that port should be refused.
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // Points the app's requests at the closed port; commit writes synchronously, so the value
        // is stored before the activity below is built.
        RuntimeEnvironment.getApplication().getSharedPreferences("config", Activity.MODE_PRIVATE).edit()
                .putString(RequestManager.KEY_SERVER_URL, "http://127.0.0.1:" + closedPort + "/").commit();
        // setUp logged an installer in, so signing out first lets the login screen start from a
        // signed-out state.
        JiMiUserManager.getInstance().signOut();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.edit_account)).setText("安装员");
        ((EditText) activity.findViewById(R.id.edit_password)).setText("123456");
        activity.findViewById(R.id.btn_login).performClick();
        // Only a toast that starts with this prefix passes, so the request's failure path must
        // run, not just any message.
        TestSupport.idleUntil(() -> TestSupport.latestToast() != null && TestSupport.latestToast().startsWith("网络请求失败"));
    }

    @Test
    public void permissionResultReachesTheScreenOnce() {
        // AddDeviceActivity does not forward results itself; EquipmentDisassemblyActivity used to forward them again.
        assertScannerOpensOnce(Robolectric.buildActivity(AddDeviceActivity.class).setup().get(), R.id.img_imei_scan);
        assertScannerOpensOnce(Robolectric.buildActivity(EquipmentDisassemblyActivity.class).setup().get(),
                R.id.equipment_disassembly_iv_scan);
    }

    /**
     * Feeds the permission result straight to the activity, as the system would after its dialog,
     * then checks what the activity started.
     */
    private void assertScannerOpensOnce(Activity activity, int scanButton) {
        // With the camera denied, the click must take the request path rather than open the
        // scanner directly.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        activity.findViewById(scanButton).performClick();
        ShadowActivity shadow = shadowOf(activity);
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadow.getNextStartedActivity().getAction());
        // Granted before the result is delivered, so a handler that checks the permission again
        // sees it granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        // getNextStartedActivity removes what it returns; the null that follows proves one start,
        // where a result forwarded twice would leave a second ScanCodeActivity.
        assertEquals(ScanCodeActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertNull(shadow.getNextStartedActivity());
    }
}
