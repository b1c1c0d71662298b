/*
 * Lets a user look up a ship by keyword, pick one from a dropdown, and then either replace its
 * device or remove it, sending the choice to the server. A search starts from the search icon or
 * from the keyboard's send or enter key. It runs NET_GET_SHIP_INFO through the base class's
 * request, doInBackground and onSuccess cycle, and the results open a popup whose pick fills
 * tv_name and tv_last. The radio group sets isChange, which decides whether the new-device field,
 * the scanner and the photo button can be used, and which operateFlag is sent. In replace mode,
 * complete() needs a ship, a new device number (typed or scanned) and a taken photo before
 * NET_DISMANTLE_DEVICE is sent; a success closes the screen.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.os.EnvironmentCompat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.dialog.PermissionsIntroDialog;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.Ship;
import com.company.project.utils.ImageUtil;
import com.company.project.view.EditCollectionPopupWindow;
import com.company.project.view.NToast;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 设备拆换
 */
public class EquipmentDisassemblyActivity extends BaseActivity implements View.OnClickListener,
        RadioGroup.OnCheckedChangeListener, EasyPermissions.PermissionCallbacks {
    /**
     * Request codes for this screen: 16 marks the photo result in onActivityResult, and 18 is the
     * runtime camera permission request from the photo button. The scanner uses REQUEST_SCAN_CODE
     * for its result and 100 for its permission request.
     */
    private static final int CAMERA_REQUEST_CODE = 16;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 18;
    private EditText et_search, et_new;
    private ImageView iv_search, iv_scan, iv_photo;
    private Button btn_complete;
    private RadioGroup rg;
    private RadioButton rb_change, rb_delete;
    private TextView tv_name, tv_last;
    /**
     * Absolute path of the file the camera was told to write into. openCamera sets it before
     * launch, and complete() checks that the file exists.
     */
    private String mPhotoPath;
    /**
     * True means replace and false means remove. It starts true to match the radio button checked
     * in initView, and it decides operateFlag: 1 with a deviceId, or 0 with none.
     */
    boolean isChange = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_equipment_disassembly);
        setTitle("设备拆换");
        initView();
    }

    private void initView() {
        et_search = findViewById(R.id.equipment_disassembly_et_search);
        iv_search = findViewById(R.id.equipment_disassembly_iv_search);
        rg = findViewById(R.id.equipment_disassembly_rg);
        rb_change = findViewById(R.id.equipment_disassembly_rb_change);
        rb_delete = findViewById(R.id.equipment_disassembly_rb_delete);
        tv_name = findViewById(R.id.equipment_disassembly_tv_name);
        tv_last = findViewById(R.id.equipment_disassembly_tv_last);
        et_new = findViewById(R.id.equipment_disassembly_et_new);
        iv_scan = findViewById(R.id.equipment_disassembly_iv_scan);
        iv_photo = findViewById(R.id.equipment_disassembly_iv_photo);
        btn_complete = findViewById(R.id.equipment_disassembly_btn_complete);
        iv_search.setOnClickListener(this);
        iv_scan.setOnClickListener(this);
        iv_photo.setOnClickListener(this);
        btn_complete.setOnClickListener(this);
        rg.setOnCheckedChangeListener(this);
        // Starts the screen in replace mode, so the radio selection agrees with isChange's
        // starting value.
        rg.check(R.id.equipment_disassembly_rb_change);
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // event is null when the action comes from the keyboard's action button, so it is
                // checked before its key code is read. Returning true consumes the key, so enter
                // does not also reach the field.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    request(CommConstants.NET_GET_SHIP_INFO);
                    hintKbOne(mContext);
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * toggleSoftInput flips the keyboard between shown and hidden, and it is only called while an
     * input method is active. It runs right after a search starts, while the keyboard is normally
     * up from typing the keyword.
     */
    public static void hintKbOne(Context context) {
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        // NET_GET_SHIP_INFO searches ships and NET_DISMANTLE_DEVICE submits the removal or
        // replacement. Other codes fall through to the base class.
        if (requestCode == CommConstants.NET_GET_SHIP_INFO) {
            // The keyword is URL-encoded as UTF-8, so spaces or '&' in it cannot break the query.
            // getCurrentUser() must return a user here, since a null would throw out of
            // doInBackground.
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips" +
                    "&keyword=" + URLEncoder.encode(et_search.getText().toString(), "UTF-8") +
                    "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() +
                    "&logUserReg=" + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag() +
                    "&logUserChr=" + JiMiUserManager.getInstance().getCurrentUser().getCharacters(), "", Ship.class);
        } else if (requestCode == CommConstants.NET_DISMANTLE_DEVICE) {
            // shipNo is the ship picked from the popup and shown in tv_name.
            String url = "LocationService/api.Servlet?method=DismantleDevice" +
                    "&shipNo=" + URLEncoder.encode(tv_name.getText().toString(), "UTF-8") +
                    "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId();
            // Replace mode sends operateFlag=1 with the encoded new device number, for example
            // "&operateFlag=1&deviceId=ABC". Removal sends only "&operateFlag=0" and no deviceId.
            if (isChange) {
                url += "&operateFlag=1&deviceId=" + URLEncoder.encode(et_new.getText().toString(), "UTF-8");
            } else {
                url += "&operateFlag=0";
            }
            return mRequestManager.postResultSyncNoHead(url, "", Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        // Code 0 means success. A failed ship search shows nothing, while a failed dismantle shows
        // the server's message and keeps the screen open.
        if (requestCode == CommConstants.NET_GET_SHIP_INFO) {
            ResultListJson<Ship> resultJson = (ResultListJson<Ship>) result;
            if (resultJson.getCode() == 0) {
                showShipType(resultJson.getData());
            }
        } else if (requestCode == CommConstants.NET_DISMANTLE_DEVICE) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(mContext, "拆换设备成功");
                finish();
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        }
        super.onSuccess(requestCode, result);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.equipment_disassembly_iv_search:
                request(CommConstants.NET_GET_SHIP_INFO);
                break;
            case R.id.equipment_disassembly_iv_scan:
                // With camera permission the scanner opens at once. Without it, an intro dialog is
                // shown and permission is asked for with code 100, and onPermissionsGranted opens
                // the scanner once it is granted.
                if (EasyPermissions.hasPermissions(this, android.Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(this, ScanCodeActivity.class);
                    intent.putExtra("type", 1);
                    startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
                } else {
                    PermissionsIntroDialog.showDialog(this, "摄像头权限使用说明",
                            "用于帮助您拍摄照片或识别设备码");
                    EasyPermissions.requestPermissions(this, "需要使用您的相机权限",
                            100, android.Manifest.permission.CAMERA);

                }
                break;
            case R.id.equipment_disassembly_iv_photo:
                checkPermissionAndCamera();
                break;
            case R.id.equipment_disassembly_btn_complete:
                complete();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // Removal clears et_new so that no stale device number stays in the field. INVISIBLE hides
        // the photo button but keeps its space in the layout. mPhotoPath is left as it is, so a
        // photo taken before switching to removal still counts after switching back.
        switch (checkedId) {
            case R.id.equipment_disassembly_rb_change:
                isChange = true;
                break;
            case R.id.equipment_disassembly_rb_delete:
                isChange = false;
                et_new.setText("");
                break;
            default:
                break;
        }
        et_new.setEnabled(isChange);
        iv_scan.setEnabled(isChange);
        if (isChange) {
            iv_photo.setVisibility(View.VISIBLE);
        } else {
            iv_photo.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A null ship clears both fields, so complete() then rejects the submit because tv_name is
     * empty.
     */
    private void setShipInfo(Ship ship) {
        if (ship != null) {
            tv_name.setText(ship.getShipNo());
            tv_last.setText(ship.getDeviceId());
        } else {
            tv_name.setText("");
            tv_last.setText("");
        }
    }

    /**
     * Checks run in order: ship, then new device number, then photo, and the last two apply only
     * in replace mode. For example, with isChange false and tv_name "A1", the request goes
     * straight out.
     */
    private void complete() {
        if (TextUtils.isEmpty(tv_name.getText())) {
            NToast.shortToast(mContext, "请先选择设备");
            return;
        }
        if (isChange && TextUtils.isEmpty(et_new.getText())) {
            NToast.shortToast(mContext, "请输入新设备号");
            return;
        }
        // mPhotoPath is set when the camera is launched; the file exists only once a photo was
        // taken, so a cancelled capture does not pass.
        if (isChange && (TextUtils.isEmpty(mPhotoPath) || !new File(mPhotoPath).exists())) {
            NToast.shortToast(mContext, "拆换时需要拍照拆换现场");
            return;
        }
        request(CommConstants.NET_DISMANTLE_DEVICE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // BaseActivity forwards the results to EasyPermissions, which calls
        // onPermissionsGranted or onPermissionsDenied.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // The scanner's code 100 opens the scanner; the photo's camera code opens the camera.
        if (requestCode == 100) {
            Intent intent = new Intent(this, ScanCodeActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
        } else if (requestCode == PERMISSION_CAMERA_REQUEST_CODE) {
            openCamera();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        NToast.shortToast(mContext, "授权被拒绝无法执行");
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            // The preview is refreshed only on RESULT_OK; a cancelled capture leaves the earlier
            // preview in place.
            if (requestCode == CAMERA_REQUEST_CODE) {
                if (resultCode == RESULT_OK && mPhotoPath != null) {
                    ImageUtil.setImageShowNoCache(mContext, mPhotoPath, iv_photo);
                }
            } else {
                // Every other request code, including the scanner's REQUEST_SCAN_CODE, is read as a
                // scan: result code RESULT_SCAN_CODE_IMEI with the scanned text in "value".
                if (resultCode == CommConstants.RESULT_SCAN_CODE_IMEI && data != null) {
                    et_new.setText(data.getStringExtra("value"));
                }
            }
        } catch (Exception e) {
            // Any exception from reading the result or loading the image is printed and dropped,
            // and the screen stays as it was.
            e.printStackTrace();
        }
    }

    /**
     * Asks for permission with ActivityCompat and code 18. The base class hands the answer to
     * EasyPermissions, and onPermissionsGranted then opens the camera.
     */
    private void checkPermissionAndCamera() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.CAMERA);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
            //有权限，调起相机拍照。
            openCamera();
        } else {
            //没有权限，申请权限。
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},
                    PERMISSION_CAMERA_REQUEST_CODE);
        }
    }

    /**
     * Does nothing, and shows no message, when no app handles ACTION_IMAGE_CAPTURE or when
     * createImageFile fails or returns null. mPhotoPath is set before launch so that
     * onActivityResult and complete() can find the file. The FileProvider authority is the package
     * name plus ".fileprovider". The write grant lets the camera app write to that content Uri.
     */
    private void openCamera() {
        Intent takeIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // 是否有相机
        if (takeIntent.resolveActivity(getPackageManager()) != null) {
            File imageFile = null;
            try {
                //创建用来保存照片的文件
                imageFile = createImageFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (imageFile != null) {
                //启动相机
                mPhotoPath = imageFile.getAbsolutePath();
                takeIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", imageFile));
                takeIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                //开启一个带有返回值的Activity，请求码为CAMERA_REQUEST_CODE
                startActivityForResult(takeIntent, CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * Only builds the path; the camera app writes the file itself. The name follows "JPEG_" plus a
     * yyyyMMdd_HHmmss stamp and ".jpg", so two shots in the same second map to the same file.
     * mkdir creates only the last directory level. Null is returned when the storage holding the
     * file is not mounted.
     */
    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(
                new Date());
        String imageFileName = String.format("JPEG_%s.jpg", timeStamp);
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File tempFile = new File(storageDir, imageFileName);
        if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(tempFile))) {
            return null;
        }
        return tempFile;
    }


    /**
     * A null or empty list shows a toast and opens no popup. The static setDismiss() closes any
     * popup still open from an earlier search before a new one is built. The popup drops down
     * under et_search.
     */
    private void showShipType(List<Ship> data) {
        try {
            if (data == null || data.size() == 0) {
                NToast.shortToast(this, "未获取到船舶信息");
                return;
            }
            EditCollectionPopupWindow.setDismiss();
            EditCollectionPopupWindow purviewPopuWindow = new EditCollectionPopupWindow(mContext,
                    getResources().getDimension(R.dimen.dp_180), getResources().getDimension(R.dimen.dp_120), 1);
            purviewPopuWindow.setAdapterNewData(data);
            purviewPopuWindow.setAdapterLister(new EditCollectionPopupWindow.OnClickGetObject() {
                @Override
                public void clickGetObject(int position, int result, Object object) {
                    Ship ship = (Ship) object;
                    // tv_name gets the ship number, which NET_DISMANTLE_DEVICE later sends as
                    // shipNo, and tv_last gets the ship's current device id.
                    setShipInfo(ship);
                    // Writing the ship number back into et_search is what NET_DISMANTLE_DEVICE
                    // later sends as shipNo.
                    et_search.setText(ship.getShipNo());
                    EditCollectionPopupWindow.setDismiss();
                }
            });
            purviewPopuWindow.showAsDropDown(et_search);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
