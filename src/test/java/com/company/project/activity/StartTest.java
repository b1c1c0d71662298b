/*
 * Robolectric tests cover start-up and login: privacy consent, login with a right and a wrong
 * password, and skipping login when a user is already stored. Other tests exercise the remove and
 * update operations of the user manager over its Sugar ORM table. Each test starts the local
 * server and signs out first, so no user is left over from an earlier test.
 */
package com.company.project.activity;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.TestSupport;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.utils.AppUtils;
import com.orm.SugarRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import vendor.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Launcher -> privacy consent -> login -> main screen; a stored user skips the login.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // Signing out before each test clears any user an earlier test stored.
        JiMiUserManager.getInstance().signOut();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Sets the fields directly and clicks login, returning the same activity so a test can build
     * and log in in one expression.
     */
    private static LoginActivity login(LoginActivity login, String account, String password) {
        ((EditText) login.findViewById(R.id.edit_account)).setText(account);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    @Test
    public void consentLoginShowsInstallerMenuThenReopenSkipsLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Building the login screen with no stored consent shows the privacy dialog, whose confirm
        // button stores the flag checked next.
        ShadowDialog.getLatestDialog().findViewById(R.id.ordinary_dialog_sure).performClick();
        assertTrue(login.getSharedPreferences("config", 0).getBoolean(AppUtils.getVersionName(login) + "showPrivacy", false));

        login(login, "安装员", "123456");
        TestSupport.idleUntil(login::isFinishing);
        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("安装员", ((TextView) main.findViewById(R.id.text_username)).getText().toString());
        // An installer login shows both the installation and the change entries.
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_installation).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.device_change).getVisibility());
        View contact = main.findViewById(R.id.contact_information);
        // The contact entry appears only after an asynchronous load.
        TestSupport.idleUntil(() -> contact.getVisibility() == View.VISIBLE);

        // Opening the app again (a new process: nothing cached) goes straight to the main screen.
        JiMiUserManager.getInstance().setCurrentUserNull();
        LoginActivity again = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With a user stored, a new login screen finishes at once and starts the main screen.
        assertTrue(again.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wrongPasswordShowsServerMessage() {
        LoginActivity login = login(Robolectric.buildActivity(LoginActivity.class).setup().get(), "安装员", "654321");
        TestSupport.idleUntil(() -> TestSupport.latestToast() != null);
        assertEquals("账号或密码错误", TestSupport.latestToast());
        // A refused login starts no activity and stores no user.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(JiMiUserManager.getInstance().getCurrentUser());
    }

    /**
     * Builds an unsaved user whose name is a fixed prefix plus the id, so rows can be told apart.
     */
    private static JiMiUser user(String userId) {
        JiMiUser user = new JiMiUser();
        user.setUserId(userId);
        user.setUserName("用户" + userId);
        return user;
    }

    @Test
    public void removeCurrentUserDeletesOnlyThatUser() {
        // setCurrentUser returns the stored row id, which removeCurrentUser takes.
        long id = JiMiUserManager.getInstance().setCurrentUser(user("1001"));
        JiMiUserManager.getInstance().setCurrentUser(user("1002"));
        // Removing by that id must leave the second user's row untouched.
        assertTrue(JiMiUserManager.getInstance().removeCurrentUser(id));
        List<JiMiUser> left = SugarRecord.listAll(JiMiUser.class);
        assertEquals(1, left.size());
        assertEquals("1002", left.get(0).getUserId());
    }

    @Test
    public void updateUserTouchesOnlyThatRow() {
        JiMiUserManager.getInstance().setCurrentUser(user("1001"));
        JiMiUserManager.getInstance().setCurrentUser(user("1002"));
        // A new object that is not the stored row; only the user id ties it to row 1002.
        JiMiUser changed = user("1002");
        changed.setUserName("新名字");
        assertTrue(JiMiUserManager.getInstance().updateUser(changed));
        assertEquals("用户1001", SugarRecord.find(JiMiUser.class, "USER_ID = ?", "1001").get(0).getUserName());
        assertEquals("新名字", SugarRecord.find(JiMiUser.class, "USER_ID = ?", "1002").get(0).getUserName());
        // The update changed one row in place, so the table still holds exactly two users.
        assertEquals(2, SugarRecord.count(JiMiUser.class));
    }
}
