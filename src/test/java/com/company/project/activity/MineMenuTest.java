/*
 * Robolectric tests walk the entries of the main screen's Mine menu with an installer logged in
 * and a local server started and stopped for each test. tap clicks an entry and checks which
 * activity the click started. open also builds that activity from the started intent so its
 * content can be checked. The sign-out test follows the result round trip from the user info
 * screen back to the main screen and on to login.
 */
package com.company.project.activity;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.TestSupport;
import com.company.project.global.JiMiUserManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import vendor.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens the Mine menu opens, with the stand-in's data.
 */
@RunWith(RobolectricTestRunner.class)
public class MineMenuTest {

    private VendorServer server;
    private MainActivity main;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loginInstaller();
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Each call consumes the next started intent, so entries must be tapped one at a time; a click
     * that starts nothing leaves null and getComponent then throws.
     */
    private Intent tap(int entry, Class<?> screen) {
        main.findViewById(entry).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only the target class name is compared; extras in the intent are not checked.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Generic so callers get the concrete screen type back without a cast.
     */
    private <T extends android.app.Activity> T open(int entry, Class<T> screen) {
        return Robolectric.buildActivity(screen, tap(entry, screen)).setup().get();
    }

    @Test
    public void eachEntryOpensItsScreen() throws Exception {
        assertEquals("当前版本：2.1.76", ((TextView) open(R.id.version_app, VersionActivity.class).findViewById(R.id.text_version)).getText().toString());
        // The about entry opens the same version screen as the version entry, so only the target
        // class is checked.
        tap(R.id.about_app, VersionActivity.class);
        WebViewActivity web = open(R.id.about_us_container, WebViewActivity.class);
        // Reads the last URL the shadow web view was asked to load, so no page content is fetched.
        assertEquals("http://www.vendor.example/LocationService/sysfiles/about.htm", shadowOf((WebView) web.findViewById(R.id.web_view)).getLastLoadedUrl());
        tap(R.id.shiyong_container, WebViewActivity.class);

        ListView notices = open(R.id.notify_container, NotifyActivity.class).findViewById(R.id.list_notify);
        // The notice list fills asynchronously from the server and must end with exactly two
        // entries.
        TestSupport.idleUntil(() -> notices.getAdapter().getCount() == 2);
        UseInstructionsActivity instructions = open(R.id.shiyong_shuoming_container, UseInstructionsActivity.class);
        ListView one = instructions.findViewById(R.id.list_one);
        ListView two = instructions.findViewById(R.id.list_two);
        // Both instruction lists load separately, so the wait covers both being non-empty.
        TestSupport.idleUntil(() -> one.getAdapter().getCount() > 0 && two.getAdapter().getCount() > 0);

        FeedbackActivity feedback = open(R.id.feedback_container, FeedbackActivity.class);
        ((EditText) feedback.findViewById(R.id.edit_feedback)).setText("希望增加夜间模式");
        feedback.findViewById(R.id.btn_submit).performClick();
        // Submitting feedback finishes the screen once the server accepts it.
        TestSupport.idleUntil(feedback::isFinishing);

        // DeviceInstallationTest and DeviceChangeTest run these screens.
        tap(R.id.device_installation, DeviceInstallationActivity.class);
        tap(R.id.device_change, DeviceChangeActivity.class);
        tap(R.id.equipment_disassembly, EquipmentDisassemblyActivity.class);

        // Creates a file in the cache directory so the clear-cache confirmation can be shown to
        // delete it.
        File cached = new File(main.getCacheDir(), "cached.tmp");
        assertTrue(cached.createNewFile());
        main.findViewById(R.id.cache_container).performClick();
        // Confirms the dialog the cache entry just opened; without this click nothing is deleted.
        ShadowDialog.getLatestDialog().findViewById(R.id.ordinary_dialog_sure).performClick();
        assertFalse(cached.exists());
    }

    @Test
    public void signOutReturnsToLogin() {
        main.findViewById(R.id.user_name_conainer).performClick();
        // The user info screen is started for result, because its result is what signs out.
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class, started.intent).setup().get();
        assertEquals("账号：安装员", ((TextView) info.findViewById(R.id.text_user_name)).getText().toString());
        info.findViewById(R.id.btn_sign_out).performClick();
        assertTrue(info.isFinishing());

        // Delivers the user info result to the main screen by hand; the sign-out handling runs
        // there.
        shadowOf(main).receiveResult(started.intent, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        // The user manager must hold no user once the result is handled.
        assertNull(JiMiUserManager.getInstance().getCurrentUser());
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The main screen closes itself after starting login.
        assertTrue(main.isFinishing());
    }
}
