/*
 * Reads a barcode or QR code from one camera photo. takePhoto launches the system capture intent
 * on first creation and again from the button. onActivityResult takes the returned bitmap, decode
 * runs ZXing over its pixels, and any text found is returned under "value". The result code
 * depends on "type". A failed decode keeps the page open for another shot.
 */
package com.company.project.activity;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.view.NToast;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;

import java.util.Collections;

/**
 * 扫码：拍一张照片，识别其中的条码/二维码。"type" 1 返回 IMEI (RESULT_SCAN_CODE_IMEI)，
 * 2 返回 S/N 码 (RESULT_SCAN_CODE_SN)，结果放在 "value" 里。
 */
public class ScanCodeActivity extends BaseActivity {

    /**
     * Private request code, checked only in onActivityResult.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;

    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_code);
        // Defaults to 1, and any value other than 2, e.g. 3, runs in IMEI mode.
        type = getIntent().getIntExtra("type", 1);
        setTitle(type == 2 ? "扫描S/N码" : "扫描IMEI码");
        findViewById(R.id.btn_take_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                takePhoto();
            }
        });
        // After recreation, e.g. on rotation, the camera is not launched again; a pending photo
        // still arrives in onActivityResult.
        if (savedInstanceState == null) {
            takePhoto();
        }
    }

    private void takePhoto() {
        try {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            NToast.shortToast(this, "没有可用的相机");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancel, a foreign request code or missing data returns silently.
        if (requestCode != REQUEST_TAKE_PHOTO || resultCode != RESULT_OK || data == null) {
            return;
        }
        // 不指定 EXTRA_OUTPUT 时，相机在 "data" 里返回照片
        Bitmap photo = data.getExtras() == null ? null : (Bitmap) data.getExtras().get("data");
        // The "data" extra is the camera app's small thumbnail, not the full-size photo.
        String value = photo == null ? null : decode(photo);
        if (value == null) {
            NToast.shortToast(this, "未识别到条码，请重新拍摄");
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("value", value);
        setResult(type == 2 ? CommConstants.RESULT_SCAN_CODE_SN : CommConstants.RESULT_SCAN_CODE_IMEI, intent);
        finish();
    }

    private static String decode(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // One ARGB int per pixel, row by row with a stride of width; e.g. 160×120 gives 19200
        // ints.
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            // MultiFormatReader tries all formats it supports; HybridBinarizer turns luminance
            // into black and white, and TRY_HARDER spends more time searching.
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        } catch (NotFoundException e) {
            // null tells onActivityResult that nothing was recognized.
            return null;
        }
    }
}
