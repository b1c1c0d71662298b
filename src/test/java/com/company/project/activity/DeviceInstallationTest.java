/*
 * Robolectric tests drive the device installation screen against a local server that each test
 * starts and stops. Each test opens the screen from the main menu and searches for a ship. It then
 * either submits a full form or checks the refusal message shown for bad input. The full-path test
 * reads the ship back from the server and checks the uploaded images. It then destroys the screen
 * and reopens it to confirm that the draft and the search history come back. The controller field
 * always holds the most recently opened screen, so takePhoto and sign act on it and need a prior
 * open call.
 */
package com.company.project.activity;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.company.project.R;
import com.company.project.TestSupport;
import com.company.project.model.Ship;
import com.company.project.utils.SharedPrefrenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import vendor.VendorServer;

import static com.company.project.TestSupport.labels;
import static com.company.project.TestSupport.pick;
import static com.company.project.TestSupport.popup;
import static com.company.project.TestSupport.ship;
import static com.company.project.TestSupport.shows;
import static com.company.project.TestSupport.takePhoto;
import static com.company.project.TestSupport.text;
import static com.company.project.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics makes views draw real pixels, which the snapshot width and non-blank pixel
 * checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceInstallationTest {

    private static final String SHIP = "浙岱渔00002";
    private static final String IMEI = "860000000000001";
    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer server;
    /**
     * Reassigned by every open call; sign pauses and resumes it around the signature screen, and
     * the full test destroys it before reopening.
     */
    private ActivityController<DeviceInstallationActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loginInstaller();
        TestSupport.prepareCamera();
        // Turns on the GPS provider in the shadow location manager before any screen is built, so
        // the screen starts with location enabled.
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installerRegistersDeviceOnShipAndDraftComesBack() throws Exception {
        // Takes TestSupport's thread count for this screen class as a baseline, so the test can
        // later wait for the destroyed instance's threads to end before reopening.
        long clocks = TestSupport.clockThreads(DeviceInstallationActivity.class);
        DeviceInstallationActivity a = open();
        search(a, SHIP);
        // Picking the search result fills the name field, so the search must finish before the
        // other fields are typed.
        assertEquals("李四", text(a, R.id.device_installation_et_name));
        a.findViewById(R.id.device_installation_et_ship_type).performClick();
        pick("渔船");
        type(a, R.id.device_installation_et_imei_id, IMEI);
        takePhoto(controller, R.id.device_installation_iv_install);
        takePhoto(controller, R.id.device_installation_iv_shipowner);
        takePhoto(controller, R.id.device_installation_iv_ship_and_shipowner);
        sign(a);

        a.findViewById(R.id.device_installation_tv_complete).performClick();
        // The result image becoming visible is the only signal waited on that the submit finished
        // before the server is queried.
        TestSupport.idleUntil(() -> a.findViewById(R.id.iv_device_installation_result).getVisibility() == View.VISIBLE);

        Ship ship = ship(SHIP);
        assertEquals(IMEI, ship.getDeviceId());
        // Keeps the first five characters of each appendix key, so a key such as IMG3_ followed by
        // any suffix reduces to IMG3_; a key shorter than five characters would throw here.
        List<String> prefixes = ship.getAppendix().keySet().stream().map(k -> k.substring(0, 5)).collect(Collectors.toList());
        // The prefix list is passed as the message so a failure shows which prefixes did arrive.
        assertTrue(prefixes.toString(), prefixes.containsAll(Arrays.asList("IMG0_", "IMG1_", "IMG2_", "IMG3_", "IMG4_")));
        Bitmap snapshot = download(ship.getAppendix(), "IMG4_");
        // The IMG4_ image must be as wide as the form layout, so it has to be a capture of that
        // layout at on-screen size.
        assertEquals(a.findViewById(R.id.device_installation_ll).getWidth(), snapshot.getWidth());
        assertTrue("snapshot is not blank", notBlank(snapshot));

        controller.pause().stop().destroy();
        // Waiting for the baseline keeps background work of the first instance from overlapping
        // the second one that reads the draft.
        TestSupport.idleUntil(() -> TestSupport.clockThreads(DeviceInstallationActivity.class) == clocks);
        DeviceInstallationActivity back = open();
        assertEquals(SHIP, text(back, R.id.device_installation_et_ship_id));
        assertEquals(IMEI, text(back, R.id.device_installation_et_imei_id));
        assertEquals("渔船", text(back, R.id.device_installation_et_ship_type));
        // The signature image is restored asynchronously, unlike the text fields checked just
        // above.
        TestSupport.idleUntil(() -> shows(back, R.id.device_installation_iv_signature));
        back.findViewById(R.id.device_installation_et_search).performClick();
        // Clicking the search field opens the history popup, which must still list the ship
        // searched before the screen was destroyed.
        assertTrue(labels(popup()).contains(SHIP));
    }

    @Test
    public void wrongMobileAndMissingPhotoAreRefused() {
        DeviceInstallationActivity a = open();
        search(a, SHIP);
        type(a, R.id.device_installation_et_imei_id, IMEI);
        type(a, R.id.device_installation_et_mobile, "12345678901");
        a.findViewById(R.id.device_installation_tv_complete).performClick();
        assertEquals("联系电话格式不正确，请重新输入", TestSupport.latestToast());
        type(a, R.id.device_installation_et_mobile, "13900000002");
        a.findViewById(R.id.device_installation_tv_complete).performClick();
        assertEquals("请拍摄船主与设备照", TestSupport.latestToast());
    }

    @Test
    public void shipThatAlreadyHasADeviceIsRefused() throws Exception {
        String owned = "浙岱渔00001";
        TestSupport.uploadInstallPhotos(owned);
        DeviceInstallationActivity a = open();
        search(a, owned);
        a.findViewById(R.id.device_installation_tv_complete).performClick();
        TestSupport.idleUntil(() -> "该船舶已绑定设备，请检查！".equals(TestSupport.latestToast()));
        assertEquals(View.GONE, a.findViewById(R.id.iv_device_installation_result).getVisibility());
    }

    @Test
    public void searchBeforeOpeningHistoryKeepsEarlierHistory() {
        // Seeds the stored search history under the key the screen reads, before the screen is
        // opened.
        SharedPrefrenceHelper.storeListStringValue(app, "DeviceInstallSearch", new ArrayList<>(Arrays.asList("浙岱渔00003")));
        DeviceInstallationActivity a = open();
        type(a, R.id.device_installation_et_search, "李四");
        a.findViewById(R.id.device_installation_iv_search).performClick();
        TestSupport.idleUntil(() -> popup() != null && popup().isShowing());
        a.findViewById(R.id.device_installation_et_search).performClick();
        // The new term comes first and the seeded entry survives, so a search made before the
        // history was ever shown must add to the stored list rather than replace it.
        assertEquals(Arrays.asList("李四", "浙岱渔00003"), labels(popup()));
    }

    /** Opens the screen from the Mine menu and waits for the draft, which the screen reads about 2 s after start. */
    private DeviceInstallationActivity open() {
        // A fresh main screen each time, so the started-activity queue holds only this click's
        // intent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.device_installation).performClick();
        // Builds the screen from the intent the main screen started for result, so it gets the
        // same extras a real launch would.
        controller = Robolectric.buildActivity(DeviceInstallationActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        DeviceInstallationActivity a = controller.get();
        // Each poll advances the main looper by 500 ms until the user id field is filled, which
        // marks the screen as loaded.
        TestSupport.idleUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return text(a, R.id.device_installation_tv_user_id).length() > 0;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return a;
    }

    /** Signs with one stroke on the signature screen and brings its result back. */
    private void sign(DeviceInstallationActivity a) {
        a.findViewById(R.id.device_installation_iv_signature).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The form is paused while the signature screen runs, as it would be behind a real
        // foreground activity.
        controller.pause();
        DateSignatureActivity s = Robolectric.buildActivity(DateSignatureActivity.class, started.intent).setup().get();
        // Touches go to the pad container's first child, which is the view that records strokes.
        View pad = ((ViewGroup) s.findViewById(R.id.date_signature_pad)).getChildAt(0);
        long t = SystemClock.uptimeMillis();
        // One stroke from (20,20) to (150,80) over 100 ms; all three events share down time t so
        // they form a single gesture.
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 150, 80, 0));
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150, 80, 0));
        s.findViewById(R.id.date_signature_save).performClick();
        // Saving must finish the signature screen, otherwise its result would not be final yet.
        assertTrue(s.isFinishing());
        // Hands the signature screen's result code and intent back to the form, standing in for
        // the framework's result delivery.
        shadowOf(a).receiveResult(started.intent, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        controller.resume();
        TestSupport.idleUntil(() -> shows(a, R.id.device_installation_iv_signature));
    }

    /** Searches with the search icon and picks the ship from the results. */
    private static void search(Activity a, String key) {
        type(a, R.id.device_installation_et_search, key);
        a.findViewById(R.id.device_installation_iv_search).performClick();
        pick(key);
    }

    /**
     * Returns the first appendix image whose key starts with the prefix, decoded from the URL
     * stored as its value; returns null when no key matches, and the map's iteration order picks
     * when several do.
     */
    private static Bitmap download(Map<String, String> appendix, String prefix) throws Exception {
        for (Map.Entry<String, String> e : appendix.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                // The try-with-resources closes the stream even if decoding throws.
                try (InputStream in = new URL(e.getValue()).openStream()) {
                    return BitmapFactory.decodeStream(in);
                }
            }
        }
        return null;
    }

    /**
     * True when any pixel has red below 128; for example black ink (red 0) counts, while a plain
     * white background (red 255) does not.
     */
    private static boolean notBlank(Bitmap bitmap) {
        // One int per pixel, so memory grows with width times height of the downloaded image.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return Arrays.stream(pixels).anyMatch(p -> Color.red(p) < 128);
    }
}
