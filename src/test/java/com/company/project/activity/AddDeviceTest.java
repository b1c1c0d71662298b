/*
 * Drives adding a device end to end against a local VendorServer, with an installer logged in and
 * camera permission granted. Each scan goes through the real ScanCodeActivity: the test feeds it a
 * camera bitmap, either a CODE_128 barcode drawn with ZXing or a blank white image. It then relays
 * the scanner's result back to AddDeviceActivity by hand, because Robolectric does not deliver
 * results between separately built activities. The tests check the field values, the toasts, the
 * confirm dialog and the result code sent back to MainActivity.
 */
package com.company.project.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.TestSupport;
import com.company.project.utils.OrdinaryDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import vendor.VendorServer;

import static com.company.project.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddDeviceTest {

    /**
     * Started in setUp and stopped in tearDown, so no server outlives its test.
     */
    private VendorServer server;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        TestSupport.loginInstaller();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void scannedCodesBindTheDevice() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.btn_add_device).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(CommConstants.REQUEST_ADD_DEVICE, opened.requestCode);
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, opened.intent).setup().get();
        // A readable barcode makes the scanner finish, which is what lets scan relay its result
        // into the IMEI field.
        assertTrue(scan(add, R.id.img_imei_scan, barcode("860000000000001")).isFinishing());
        assertTrue(scan(add, R.id.img_sn_scan, barcode("SN0001")).isFinishing());
        assertEquals("860000000000001", text(add, R.id.edit_imei));
        assertEquals("SN0001", text(add, R.id.edit_sn));
        add.findViewById(R.id.btn_add).performClick();
        // The bind reply arrives through a background request, so wait until it has opened the
        // OrdinaryDialog before tapping confirm.
        TestSupport.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof OrdinaryDialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.ordinary_dialog_sure).performClick();
        assertTrue(add.isFinishing());
        // Confirming closes the screen with RESULT_ADD_DEVICE, answering the REQUEST_ADD_DEVICE
        // that MainActivity started it with.
        assertEquals(CommConstants.RESULT_ADD_DEVICE, shadowOf(add).getResultCode());
    }

    @Test
    public void emptyFieldUnreadablePictureAndBoundDeviceAreRefused() throws Exception {
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        add.findViewById(R.id.btn_add).performClick();
        // The toast is asserted at once, with no idling, so this refusal comes from a check on the
        // screen itself.
        assertEquals("imei不能为空", TestSupport.latestToast());
        Bitmap blank = Bitmap.createBitmap(300, 80, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        // A white image holds no barcode, so the scanner stays open and scan returns without
        // relaying anything.
        assertFalse(scan(add, R.id.img_imei_scan, blank).isFinishing());
        assertEquals("未识别到条码，请重新拍摄", TestSupport.latestToast());
        // A '#' typed in the S/N is part of it, not the end of the request.
        ((EditText) add.findViewById(R.id.edit_imei)).setText("860000000000001");
        ((EditText) add.findViewById(R.id.edit_sn)).setText("SN0001#2");
        add.findViewById(R.id.btn_add).performClick();
        // This refusal is waited for rather than read at once because it comes back through a
        // request carrying the whole S/N, '#' included.
        TestSupport.idleUntil(() -> "设备序列号错误".equals(TestSupport.latestToast()));
        ((EditText) add.findViewById(R.id.edit_imei)).setText("860000000000003");
        ((EditText) add.findViewById(R.id.edit_sn)).setText("SN0003");
        add.findViewById(R.id.btn_add).performClick();
        // This IMEI is one the server already treats as bound; the screen must stay open
        // afterwards.
        TestSupport.idleUntil(() -> "该设备已被绑定".equals(TestSupport.latestToast()));
        assertFalse(add.isFinishing());
    }

    /** Taps a scan icon, "takes" the picture with the camera and hands the scanner's result back. */
    private static ScanCodeActivity scan(AddDeviceActivity add, int icon, Bitmap picture) {
        // The scan icon starts ScanCodeActivity for a result, and its intent is kept so the reply
        // can be matched to the same request.
        add.findViewById(icon).performClick();
        ShadowActivity.IntentForResult opened = shadowOf(add).getNextStartedActivityForResult();
        ScanCodeActivity scan = Robolectric.buildActivity(ScanCodeActivity.class, opened.intent).setup().get();
        // ScanCodeActivity in turn asks the camera for a picture. The bitmap is returned in the
        // "data" extra, the thumbnail form ACTION_IMAGE_CAPTURE uses when no output URI is given.
        Intent camera = shadowOf(scan).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        shadowOf(scan).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        // Only a finished scanner has a result to pass on; on a failed decode it stays open and
        // AddDeviceActivity receives nothing.
        if (scan.isFinishing()) {
            shadowOf(add).receiveResult(opened.intent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        }
        return scan;
    }

    /**
     * Renders a 300x80 CODE_128 symbol pixel by pixel, black for set modules and white elsewhere,
     * so the scanner gets a clean image.
     */
    private static Bitmap barcode(String code) throws Exception {
        BitMatrix m = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128, 300, 80);
        Bitmap b = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < m.getWidth(); x++) {
            for (int y = 0; y < m.getHeight(); y++) {
                b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return b;
    }
}
