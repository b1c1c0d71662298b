/*
 * Walks the device change and the equipment replacement and removal screens against a local
 * VendorServer, with an installer logged in and the camera prepared. Each screen is opened from
 * MainActivity's Mine menu through open, which also keeps its controller in a field so takePhoto
 * can pause and resume it around the camera. Outcomes are checked in three ways: by reading the
 * ship back from the server with TestSupport.ship, by the toasts for refused input, and, for the
 * change screen, by counting its clock threads before and after.
 */
package com.company.project.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.TreeSet;

import vendor.VendorServer;

import static com.company.project.TestSupport.pick;
import static com.company.project.TestSupport.popup;
import static com.company.project.TestSupport.ship;
import static com.company.project.TestSupport.takePhoto;
import static com.company.project.TestSupport.text;
import static com.company.project.TestSupport.type;
import static com.company.project.TestSupport.writeJpeg;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Device change and equipment removal/replacement, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceChangeTest {

    /**
     * On the server this ship's device starts as 860000000000003, as the tests assert.
     */
    private static final String SHIP = "浙岱渔00001";
    /**
     * The IMEI that each change or replacement writes.
     */
    private static final String NEW_IMEI = "860000000000009";
    private final Application app = RuntimeEnvironment.getApplication();
    private VendorServer server;
    /**
     * Set by open and read by takePhoto and the teardown of the change screen; it always holds the
     * controller of the most recently opened screen.
     */
    private ActivityController<? extends Activity> controller;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loginInstaller();
        TestSupport.prepareCamera();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void installerChangesTheDeviceAndUploadsThePhotos() throws Exception {
        // Counted before opening, so clock threads already running cannot fail the final check.
        long clocks = TestSupport.clockThreads(DeviceChangeActivity.class);
        Activity a = open(R.id.device_change, DeviceChangeActivity.class);
        type(a, R.id.device_change_et_search, SHIP);
        a.findViewById(R.id.device_change_iv_search).performClick();
        // pick waits for the search-result popup and taps the row starting with SHIP, which loads
        // that ship's current IMEI.
        pick(SHIP);
        assertEquals("860000000000003", text(a, R.id.device_original_et_imei_id));
        // The search box no longer names the loaded ship.
        type(a, R.id.device_change_et_search, "浙岱渔");
        a.findViewById(R.id.device_change_btn).performClick();
        type(a, R.id.device_change_et_imei_id, NEW_IMEI);
        type(a, R.id.device_change_tv_info, "旧设备损坏");
        a.findViewById(R.id.device_change_iv_signature).performClick();
        // The signature screen is started with the loaded ship's number.
        Intent signature = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(SHIP, signature.getStringExtra("shipId"));
        File sign = writeJpeg(new File(app.getCacheDir(), "sign.jpg"));
        // The signature comes back as a file path in DateSignatureBitmap, not as a bitmap.
        shadowOf(a).receiveResult(signature, Activity.RESULT_OK, new Intent().putExtra("DateSignatureBitmap", sign.getPath()));
        // Each takePhoto writes a JPEG under the file name the app asked the camera for.
        takePhoto(controller, R.id.device_change_iv_install);
        takePhoto(controller, R.id.device_change_iv_shipowner);
        takePhoto(controller, R.id.device_change_iv_ship_and_shipowner);

        a.findViewById(R.id.device_change_tv_complete).performClick();
        // Completion is detected by the result image becoming visible; idleUntil gives it about 10
        // s.
        TestSupport.idleUntil(() -> a.findViewById(R.id.iv_device_change_result).getVisibility() == View.VISIBLE);

        Ship ship = ship(SHIP);
        assertEquals(NEW_IMEI, ship.getDeviceId());
        TreeSet<String> prefixes = new TreeSet<>();
        // Appendix keys start with a five-character prefix such as IMG5_, and the set keeps each
        // prefix once.
        ship.getAppendix().keySet().forEach(k -> prefixes.add(k.substring(0, 5)));
        // The change's signature and photos are stored under IMG5_ to IMG9_, apart from the
        // install photos IMG0_ to IMG3_.
        assertTrue(prefixes.toString(), prefixes.containsAll(Arrays.asList("IMG5_", "IMG6_", "IMG7_", "IMG8_", "IMG9_")));
        // Destroying the screen must end its clock threads, bringing the count back to the value
        // taken before.
        controller.pause().stop().destroy();
        TestSupport.idleUntil(() -> TestSupport.clockThreads(DeviceChangeActivity.class) == clocks);
    }

    @Test
    public void equipmentIsReplacedThenRemoved() throws Exception {
        // A different ship from SHIP, so the replacement and removal leave SHIP unchanged.
        String ship = "浙岱渔00003";
        Activity a = open(R.id.equipment_disassembly, EquipmentDisassemblyActivity.class);
        searchAndPick(a, ship);
        // The picked ship is the one changed, whatever the search box says now.
        type(a, R.id.equipment_disassembly_et_search, "浙岱渔");
        type(a, R.id.equipment_disassembly_et_new, NEW_IMEI);
        takePhoto(controller, R.id.equipment_disassembly_iv_photo);
        a.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        // The screen closes itself once the change is done, so its finishing marks the end of the
        // request.
        TestSupport.idleUntil(a::isFinishing);
        assertEquals(NEW_IMEI, ship(ship).getDeviceId());

        Activity b = open(R.id.equipment_disassembly, EquipmentDisassemblyActivity.class);
        searchAndPick(b, ship);
        // Removal needs no new IMEI or photo here.
        b.findViewById(R.id.equipment_disassembly_rb_delete).performClick();
        b.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        TestSupport.idleUntil(b::isFinishing);
        // After removal the device id may come back as null or empty; either one counts as
        // removed.
        assertTrue(ship(ship).getDeviceId() == null || ship(ship).getDeviceId().isEmpty());
    }

    @Test
    public void completeWithoutShipOrPhotosIsRefusedWithAToast() throws Exception {
        Activity a = open(R.id.device_change, DeviceChangeActivity.class);
        // Both refusals are asserted without idling, so they come from checks on the screen
        // itself.
        a.findViewById(R.id.device_change_btn).performClick();
        a.findViewById(R.id.device_change_tv_complete).performClick();
        assertEquals("请输入新IMEI码", TestSupport.latestToast());
        type(a, R.id.device_change_et_imei_id, NEW_IMEI);
        a.findViewById(R.id.device_change_tv_complete).performClick();
        assertEquals("请检查备档照片", TestSupport.latestToast());

        // The photos the ship already has on the server are not the change's own.
        TestSupport.uploadInstallPhotos(SHIP);
        type(a, R.id.device_change_et_search, SHIP);
        a.findViewById(R.id.device_change_iv_search).performClick();
        pick(SHIP);
        a.findViewById(R.id.device_change_btn).performClick();
        type(a, R.id.device_change_et_imei_id, NEW_IMEI);
        // Clears earlier toasts so the assertion below can only see a toast from this tap.
        ShadowToast.reset();
        a.findViewById(R.id.device_change_tv_complete).performClick();
        assertEquals("请检查备档照片", TestSupport.latestToast());
    }

    @Test
    public void shipTypeFieldOpensThePicker() {
        Activity a = open(R.id.device_change, DeviceChangeActivity.class);
        a.findViewById(R.id.device_change_et_ship_type).performClick();
        // The ship type picker is the same kind of list popup that pick handles.
        pick("渔船");
        assertEquals("渔船", text(a, R.id.device_change_et_ship_type));
    }

    @Test
    public void searchBeforeOpeningHistoryKeepsEarlierHistory() {
        // The search history is stored as a list under DeviceInstallSearch; one earlier entry is
        // seeded.
        SharedPrefrenceHelper.storeListStringValue(app, "DeviceInstallSearch", Arrays.asList("浙岱渔00003"));
        Activity a = open(R.id.device_change, DeviceChangeActivity.class);
        type(a, R.id.device_change_et_search, "李四");
        a.findViewById(R.id.device_change_iv_search).performClick();
        TestSupport.idleUntil(() -> popup() != null && popup().isShowing());
        // The new term goes first and the earlier entry stays after it.
        assertEquals(Arrays.asList("李四", "浙岱渔00003"), SharedPrefrenceHelper.getListStringValue(app, "DeviceInstallSearch"));
    }

    @Test
    public void replacementWithoutNewImeiOrPhotoIsRefused() throws Exception {
        Activity a = open(R.id.equipment_disassembly, EquipmentDisassemblyActivity.class);
        a.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        assertEquals("请先选择设备", TestSupport.latestToast());
        searchAndPick(a, SHIP);
        a.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        assertEquals("请输入新设备号", TestSupport.latestToast());
        type(a, R.id.equipment_disassembly_et_new, NEW_IMEI);
        a.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        assertEquals("拆换时需要拍照拆换现场", TestSupport.latestToast());
        // A cancelled capture is no photo either.
        a.findViewById(R.id.equipment_disassembly_iv_photo).performClick();
        // The cancelled capture returns RESULT_CANCELED with no data.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        ShadowToast.reset();
        a.findViewById(R.id.equipment_disassembly_btn_complete).performClick();
        assertEquals("拆换时需要拍照拆换现场", TestSupport.latestToast());
        // After every refusal the ship still has its original device.
        assertEquals("860000000000003", ship(SHIP).getDeviceId());
    }

    /** Opens the screen from the Mine menu, then lets its delayed draft loading run. */
    private <T extends Activity> T open(int entry, Class<T> screen) {
        // Every open builds a new MainActivity, so a second open in the same test also starts from
        // a fresh menu.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Its reply closes the shared loading dialog, so it must not land while the next screen starts.
        TestSupport.idleUntil(() -> main.findViewById(R.id.contact_information).getVisibility() == View.VISIBLE);
        main.findViewById(entry).performClick();
        // The menu entry starts the screen for a result, and that intent is reused to build the
        // screen.
        ActivityController<T> c = Robolectric.buildActivity(screen, shadowOf(main).getNextStartedActivityForResult().intent).setup();
        controller = c;
        // Advances the paused clock by 3 s so the delayed draft loading runs before the test types
        // anything.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        return c.get();
    }

    private void searchAndPick(Activity a, String ship) {
        type(a, R.id.equipment_disassembly_et_search, ship);
        a.findViewById(R.id.equipment_disassembly_iv_search).performClick();
        pick(ship);
        // The name field shows the picked ship, confirming that the pick loaded it.
        assertEquals(ship, text(a, R.id.equipment_disassembly_tv_name));
    }
}
