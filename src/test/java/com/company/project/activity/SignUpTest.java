/*
 * Robolectric tests cover registration and password reset end to end against a local server. The
 * mobile number is typed, and the slider captcha is solved by finding its gap in a rendered image.
 * An SMS PIN is then requested and read back from the server. Finally a password is submitted and
 * the new credentials are used to log in. next chains screens by building each activity from the
 * intent the previous one started, after checking its class.
 */
package com.company.project.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.company.project.R;
import com.company.project.TestSupport;
import com.company.project.utils.AppUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import vendor.VendorServer;

import static com.company.project.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics is needed so the captcha draws real pixels for the gap search.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SignUpTest {

    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        Context app = RuntimeEnvironment.getApplication();
        // Pre-sets the consent flag, keyed by version name plus a fixed suffix, so the login
        // screen opens without the privacy dialog in the way.
        app.getSharedPreferences("config", 0).edit().putBoolean(AppUtils.getVersionName(app) + "showPrivacy", true).commit();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void newUserSignsUpThenLogsIn() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_sign).performClick();
        SignActivity sign = next(login, SignActivity.class);
        type(sign, R.id.edit_code, askPin(sign, "13912345678"));
        sign.findViewById(R.id.btn_next).performClick();
        SignTwoActivity two = next(sign, SignTwoActivity.class);
        submit(two, "abc123", "abc123");
        TestSupport.idleUntil(two::isFinishing);
        assertEquals("注册成功，请登录", TestSupport.latestToast());
        logIn(next(two, LoginActivity.class), "13912345678", "abc123");
    }

    @Test
    public void wrongPinAndMismatchedPasswordsAreRefused() {
        SignActivity sign = Robolectric.buildActivity(SignActivity.class).setup().get();
        String pin = askPin(sign, "13912345678");
        // Uses a PIN guaranteed to differ from the real one: 111111 if the server sent 000000,
        // otherwise 000000.
        type(sign, R.id.edit_code, pin.equals("000000") ? "111111" : "000000");
        sign.findViewById(R.id.btn_next).performClick();
        SignTwoActivity two = next(sign, SignTwoActivity.class);
        // A password mismatch is refused on the screen before anything reaches the server.
        submit(two, "abc123", "abc124");
        assertEquals("两次输入的密码不一致", TestSupport.latestToast());
        submit(two, "abc123", "abc123");
        // Only the matching pair reaches the server, which rejects the wrong PIN.
        TestSupport.idleUntil(() -> "验证码错误".equals(TestSupport.latestToast()));
        // A rejected PIN keeps the second screen open.
        assertFalse(two.isFinishing());
    }

    @Test
    public void forgottenPasswordIsReset() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.text_forget_password).performClick();
        ForgetPasswordActivity forget = next(login, ForgetPasswordActivity.class);
        type(forget, R.id.edit_code, askPin(forget, "13800000000"));
        forget.findViewById(R.id.btn_next).performClick();
        ForgetPasswordTwoActivity two = next(forget, ForgetPasswordTwoActivity.class);
        submit(two, "654321", "654321");
        TestSupport.idleUntil(two::isFinishing);
        logIn(next(two, LoginActivity.class), "13800000000", "654321");
    }

    /** Types the number, solves the slider captcha, asks for the SMS and returns the PIN the server texted. */
    private static String askPin(Activity screen, String mobile) {
        type(screen, R.id.edit_mobile, mobile);
        View captcha = screen.findViewById(R.id.captCha);
        // Idles the main looper for 100 ms so posted layout work runs and the captcha has a size;
        // a zero width or height would make createBitmap throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Bitmap shot = Bitmap.createBitmap(captcha.getWidth(), captcha.getHeight(), Bitmap.Config.ARGB_8888);
        captcha.draw(new Canvas(shot));
        // Scans column by column from the left and stops at the first column holding a dark pixel,
        // for example one with RGB (80,80,80), since 240 is below 250; if none is found, gap stays
        // -1 and the drag ends at x 4.
        int gap = -1;
        for (int x = 0; x < shot.getWidth() && gap < 0; x++) {
            for (int y = 0; y < shot.getHeight() && gap < 0; y++) {
                int c = shot.getPixel(x, y);
                if (Color.red(c) + Color.green(c) + Color.blue(c) < 250) gap = x;
            }
        }
        // The drag runs two pixels above the captcha's bottom edge.
        float y = captcha.getHeight() - 2;
        long t = SystemClock.uptimeMillis();
        // Drags from x 5 to 5 + gap with a midpoint move, all at time t, so the slider ends at the
        // detected gap.
        captcha.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, y, 0));
        captcha.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 5 + gap / 2f, y, 0));
        captcha.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 5 + gap, y, 0));
        Button code = screen.findViewById(R.id.btn_code);
        // The code button is enabled only after the captcha is accepted.
        assertTrue(code.isEnabled());
        code.performClick();
        // The button text switching to its countdown form shows that the server received the SMS
        // request.
        TestSupport.idleUntil(() -> code.getText().toString().endsWith("秒"));
        // Reads the PIN the server recorded for this number instead of any real SMS.
        return VendorServer.lastPin(mobile);
    }

    private static void logIn(LoginActivity login, String account, String password) {
        type(login, R.id.edit_account, account);
        type(login, R.id.edit_password, password);
        login.findViewById(R.id.btn_login).performClick();
        // Login finishing, then starting the main screen, is what counts as success.
        TestSupport.idleUntil(login::isFinishing);
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    private static void submit(Activity two, String password, String confirm) {
        type(two, R.id.edit_password, password);
        type(two, R.id.edit_password_confirm, confirm);
        two.findViewById(R.id.btn_sure).performClick();
    }

    /**
     * Package-private so other tests in this package can chain screens the same way.
     */
    static <T extends Activity> T next(Activity from, Class<T> c) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(c.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }
}
