/*
 * Drives the screen for swapping a ship's tracking device. The user searches ships on the server
 * and picks one to fill the owner and device form. The change button then unlocks the new IMEI,
 * three photo slots, a signature and a remark. Completing sends DismantleDevice, and its success
 * chains to three steps: a snapshot of the form as one image, an update of the local record list,
 * and an upload of the new photos plus that snapshot. The field dateEntry is the shared current
 * record: camera, signature, ship selection and restore code write its image paths, and complete,
 * the upload and onPause read them. A background thread refreshes the clock every second, and the
 * location providers fill the position label.
 */
package com.company.project.activity;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.Settings;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.bumptech.glide.Glide;
import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.dialog.PermissionsIntroDialog;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.global.ResultListJson;
import com.company.project.model.DateEntry;
import com.company.project.model.Ship;
import com.company.project.model.ShipType;
import com.company.project.model.jimimodel.UpFile;
import com.company.project.utils.DateEntryUtils;
import com.company.project.utils.DateUtils;
import com.company.project.utils.FileUtils;
import com.company.project.utils.ImageUtil;
import com.company.project.utils.SharedPrefrenceHelper;
import com.company.project.view.EditCollectionPopupWindow;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.company.project.view.popwindow.SearchListWindow;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

//设备维护
public class DeviceChangeActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {


    private LinearLayout ll_back;
    private EditText et_search;
    private LinearLayout ll_search;
    private ImageView iv_search_et;
    private Button btn_change;
    private TextView tv_complete;
    private ImageView iv_install;//选择安装照
    private EditText et_ship_id;//船名号
    private EditText et_ship_type;//船舶类型
    private EditText et_imei_change_id;//新imei编号
    private EditText et_imei_orignal_id;//原imei编号

    //船主及紧急联系人信息-开始
    private EditText et_name;
    private EditText et_id_card;
    private EditText et_mobile;
    private EditText et_emergency_contact;
    private EditText et_emergency_mobile;
    //船主及紧急联系人信息-结束

    //设备信息- 开始
    private ImageView iv_install_result;//备案结果
    private ImageView iv_shipowner;//设备编号与船名号对比片
    private ImageView iv_ship_and_shipowner;//安装完成照片
    private ImageView iv_signature; //船主签名照
    private TextView tv_date_time;//安装日期
    private TextView tv_position;//安装位置
    private TextView tv_user_id;//操作员ID
    private TextView tv_install;//选择安装照
    private TextView tv_shipowner; //设备编号与船名号对比照
    private TextView tv_ship_and_shipowner; //安装完成照
    private EditText et_chang_info;  //更换备注
    private TextView tv_orignal_date_time;//注册安装日期

    private ImageView iv_search;//搜索
    private ImageView iv_scan;//二维码
    private ImageView iv_change_screen;//切换横竖屏

    /**
     * Which photo slot the next camera result fills: 0 is the first photo (iv_install), 1 is the
     * comparison photo (iv_shipowner), and any other value is the third photo
     * (iv_ship_and_shipowner). It is read only in the compression callback, after the camera has
     * returned.
     */
    private int selectImgType = 0;
    private int viewType = 0;

    /**
     * Set in showGPSContacts, and getLocation queries providers through this same manager, so it
     * needs showGPSContacts to have run first.
     */
    private LocationManager lm;
    /**
     * Codes 17 and 18 go to ActivityCompat.requestPermissions in the camera flow, while
     * onPermissionsGranted and onPermissionsDenied act only on codes 100 and 101.
     */
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 18;
    private static final int PERMISSION_WRITE_REQUEST_CODE = 17;
    private static final int CAMERA_REQUEST_CODE = 16;
    /**
     * Request code for the location settings screen; its result falls into the last branch of
     * onActivityResult and changes nothing.
     */
    private static final int PRIVATE_CODE = 1315; // 开启GPS设置的
    /**
     * Request code for DateSignatureActivity, whose returned data carries the signature image path
     * as a string.
     */
    public static final int RESULERT_SIGNATURE = 1124;

    /**
     * Absolute path of the file the camera writes to, set in openCamera before launch; a camera
     * result is ignored while this is null.
     */
    private String mPhotoPath;//拍照功能
    /**
     * Search history as last read from shared preferences under the key DeviceInstallSearch,
     * newest first.
     */
    private List<String> histories;

    /**
     * Main-looper handler that delays the restore in readDataAll and again in readData, by one
     * second each.
     */
    private Handler mHandler;

    /**
     * The current record shared by every flow: the form values saved in onPause, the four photo
     * paths, the ship type and the composite image path. Several methods recreate it when null,
     * and readDataAll replaces it with the stored record.
     */
    private DateEntry dateEntry = new DateEntry();

    /**
     * True after this screen has requested landscape; updateScreenChange flips it.
     */
    private boolean isScreenOrientChange = false;
    private TimeThread timeThread;

    /**
     * Root layout that saveViewToImage renders into the composite image.
     */
    private LinearLayout device_change_ll;


    /**
     * Ship number of the last row picked in the search result popup.
     */
    private String selectedShipNo="";

    /**
     * Finds the focused EditText again by the view's id, moves its cursor to the end and hides the
     * result mark; a failed lookup or cast is caught and only printed.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                EditText tempView = (EditText) findViewById(v.getId());
                tempView.setSelection(tempView.getText().length());
                //备档结果
                iv_install_result.setImageResource(0);
                iv_install_result.setVisibility(View.GONE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The incoming state is replaced by a new bundle holding only the key ore with value 1, so
        // BaseActivity receives that bundle rather than any saved state.
        savedInstanceState = new Bundle();
        savedInstanceState.putString("ore", "1");
        super.onCreate(savedInstanceState);
        setToolbarVisibility(View.GONE);
        setContentView(R.layout.activity_device_change);
        mHandler = new Handler(getMainLooper());
        setTitle("设备更换");
        // A recreated screen keeps the orientation it requested, so the toggle starts from it.
        isScreenOrientChange = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        initView();
        ///时间
        timeThread = new TimeThread();
        timeThread.start();
        //获取位置
        showGPSContacts();
    }

    private void initView() {
        mHeadRightText.setVisibility(View.VISIBLE);
        mHeadRightText.setText("完成");
        mHeadRightText.setOnClickListener(this);

        device_change_ll = findViewById(R.id.device_change_ll);
        //返回
        ll_back = findViewById(R.id.device_change_ll_back);
        //搜索框
        et_search = findViewById(R.id.device_change_et_search);
        ll_search = findViewById(R.id.ll_search);
        //搜索
        iv_search_et = findViewById(R.id.device_change_iv_search_et);
        //更换设备button
        btn_change = findViewById(R.id.device_change_btn);
        //完成
        tv_complete = findViewById(R.id.device_change_tv_complete);
        //船名号
        et_ship_id = findViewById(R.id.device_change_et_ship_id);
        //船舶类别
        et_ship_type = findViewById(R.id.device_change_et_ship_type);
        //船主信息 -船主姓名
        et_name = findViewById(R.id.device_change_et_name);
        //身份证号
        et_id_card = findViewById(R.id.device_change_et_id_card);
        //手机号
        et_mobile = findViewById(R.id.device_change_et_mobile);
        //联系人
        et_emergency_contact = findViewById(R.id.device_change_et_emergency_contact);
        //紧急信息
        et_emergency_mobile = findViewById(R.id.device_change_et_emergency_mobile);
        //原Imei
        et_imei_orignal_id = findViewById(R.id.device_original_et_imei_id);
        //新Imei
        et_imei_change_id = findViewById(R.id.device_change_et_imei_id);
        //备档结果
        iv_install_result = (ImageView) findViewById(R.id.iv_device_change_result);
        //选择安装照
        iv_install = findViewById(R.id.device_change_iv_install);
        //设备编号与船名号对比
        iv_shipowner = findViewById(R.id.device_change_iv_shipowner);
        //安装完成照片
        iv_ship_and_shipowner = findViewById(R.id.device_change_iv_ship_and_shipowner);
        iv_signature = findViewById(R.id.device_change_iv_signature);
        tv_orignal_date_time = findViewById(R.id.device_install_tv_date_time);
        tv_date_time = findViewById(R.id.device_change_tv_date_time);
        tv_position = findViewById(R.id.device_change_tv_position);
        tv_user_id = findViewById(R.id.device_change_tv_user_id);
        tv_install = findViewById(R.id.device_change_tv_install);
        tv_shipowner = findViewById(R.id.device_change_tv_shipowner);
        tv_ship_and_shipowner = findViewById(R.id.device_change_tv_ship_and_shipowner);
        et_chang_info = findViewById(R.id.device_change_tv_info);
        iv_search = findViewById(R.id.device_change_iv_search);
        iv_scan = findViewById(R.id.device_change_iv_scan);
        iv_change_screen = findViewById(R.id.device_change_iv_change_screen);
        iv_install_result.setImageResource(0);
        iv_install_result.setVisibility(View.GONE);

        ll_back.setOnClickListener(this);
        iv_search_et.setOnClickListener(this);
        btn_change.setOnClickListener(this);
        tv_complete.setOnClickListener(this);
        iv_install.setOnClickListener(this);
        et_ship_type.setOnClickListener(this);
        iv_shipowner.setOnClickListener(this);
        iv_ship_and_shipowner.setOnClickListener(this);
        iv_signature.setOnClickListener(this);
        iv_search.setOnClickListener(this);
        iv_scan.setOnClickListener(this);
        iv_change_screen.setOnClickListener(this);

        // The screen starts in view mode. The photo, signature, remark, new IMEI, scan and
        // complete controls stay disabled until the change button enables them, and selecting a
        // ship in showShipList restores this same state.
        tv_install.setText("船主与设备照");
        iv_install.setEnabled(false);

        tv_shipowner.setText("设备号与船名号");
        iv_shipowner.setEnabled(false);

        tv_ship_and_shipowner.setText("设备安装照");
        iv_ship_and_shipowner.setEnabled(false);

        iv_signature.setEnabled(false);
        et_chang_info.setText("");
        et_chang_info.setEnabled(false);

        et_imei_change_id.setEnabled(false);
        iv_scan.setEnabled(false);
        tv_complete.setEnabled(false);

        // The operator name comes from the logged-in user; readDataAll writes it again after its
        // delay.
        tv_user_id.setText(JiMiUserManager.getInstance().getCurrentUser().getUserName());

        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Either the IME send action or an Enter key event starts a search. The event is
                // null for plain IME actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    LoadDialog.show(DeviceChangeActivity.this);
                    // The query is stored in history before the request, so it heads the history
                    // list even if the search then fails.
                    saveHistorySearch(et_search.getText().toString());
                    request(CommConstants.NET_GET_SHIP_INFO);
                    hintKbOne(mContext);

                    //备档结果
                    iv_install_result.setImageResource(0);
                    iv_install_result.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });

        // Tapping the search box opens the history popup unless it is already showing, and the
        // history is re-read from preferences each time.
        et_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (searchHistoryPopWindow == null || !searchHistoryPopWindow.isShowing()) {
                    initHistoryData(true);
                    //备档结果
                    iv_install_result.setImageResource(0);
                    iv_install_result.setVisibility(View.GONE);
                }
            }
        });
        // While shipTypeList is still null, the reply to this request only builds the list; later
        // replies also open the type popup.
        request(CommConstants.NET_GET_SHIP_TYPE);
        // Restores the saved record after a one second delay, then its images a second later.
        readDataAll();
    }


    /**
     * Calls toggleSoftInput only when the input method manager reports active, so the keyboard's
     * visibility flips from whatever state it was in.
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
    public void onClick(View v) {

        //备档结果
        iv_install_result.setImageResource(0);
        iv_install_result.setVisibility(View.GONE);

        // Every click, including one that matches no case, has already cleared and hidden the
        // result mark shown after a successful upload.
        switch (v.getId()) {
            case R.id.device_change_ll_back:
                onBackPressed();
                break;
            // Puts the form into change mode: labels switch to before/after wording, inputs
            // unlock, and the four photo views and their paths in dateEntry are blanked, so the
            // change needs new photos and a new signature.
            case R.id.device_change_btn://更换设备
                tv_install.setText("维护前原设备照");
                iv_install.setEnabled(true);

                tv_shipowner.setText("前后设备号对比照");
                iv_shipowner.setEnabled(true);

                tv_ship_and_shipowner.setText("维护后新设备照");
                iv_ship_and_shipowner.setEnabled(true);

                iv_signature.setEnabled(true);
                et_chang_info.setText("");
                et_chang_info.setEnabled(true);

                // The new IMEI field and the scanner unlock here, and complete refuses to proceed
                // while that field is empty.
                et_imei_change_id.setEnabled(true);
                iv_scan.setEnabled(true);
                tv_complete.setEnabled(true);
                // Blanks the four image views. Because the four paths are also cleared below,
                // complete rejects the form until each photo and the signature have been taken
                // again.
                originalView();
                dateEntry.setInstallImg("");
                dateEntry.setShipownerImg("");
                dateEntry.setAndImg("");
                dateEntry.setSignatureImg("");
                break;
            //完成
            case R.id.device_change_tv_complete:
                // The location is refreshed before validation; showGPSContacts may open the
                // settings screen or a permission request while complete still runs.
                showGPSContacts();
                complete();
                break;
            case R.id.device_change_iv_install:
                // Each photo slot needs a ship number on screen, but the camera target folder is
                // named after the ship id held in dateEntry.
                if (TextUtils.isEmpty(et_ship_id.getText().toString()) ){
                    NToast.shortToast(this, "请输入船名号");
                    return;
                }
                // selectImgType is set after this call but read only when the compressed photo
                // comes back, so the value set on the next line is the one used.
                checkPermissionAndCamera();
                selectImgType = 0;
                break;
            // Both search icons run the same search as the keyboard action, without toggling the
            // keyboard.
            case R.id.device_change_iv_search_et:
            case R.id.device_change_iv_search:
                LoadDialog.show(this);
                saveHistorySearch(et_search.getText().toString());
                request(CommConstants.NET_GET_SHIP_INFO);
                break;
            case R.id.device_change_iv_ship_and_shipowner:
                if (TextUtils.isEmpty(et_ship_id.getText().toString()) ){
                    NToast.shortToast(this, "请输入船名号");
                    return;
                }
                checkPermissionAndCamera();
                selectImgType = 2;
                break;
            case R.id.device_change_iv_shipowner:
                if (TextUtils.isEmpty(et_ship_id.getText().toString())) {
                    NToast.shortToast(this, "请输入船名号");
                    return;
                }
                checkPermissionAndCamera();
                selectImgType = 1;
                break;
            case R.id.device_change_iv_signature: //船主签名

                if (TextUtils.isEmpty(et_ship_id.getText().toString())) {
                    NToast.shortToast(this, "请输入船名号");
                    return;
                }
                Intent intentSiganture = new Intent(mContext, DateSignatureActivity.class);
                // The ship number shown now, which the signature file is named after.
                intentSiganture.putExtra("shipId", et_ship_id.getText().toString());
                startActivityForResult(intentSiganture, RESULERT_SIGNATURE);
                break;
            case R.id.device_change_et_ship_type:
                // Tapping the type field reloads the types; once shipTypeList exists, the reply
                // opens the type popup.
                request(CommConstants.NET_GET_SHIP_TYPE);
                break;
            case R.id.device_change_iv_change_screen:
                //旋转横屏
                updateScreenChange();
                break;
            case R.id.device_change_iv_scan:
                //判断扫描权限
                if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                    Intent intent = new Intent(this, ScanCodeActivity.class);
                    intent.putExtra("type", 1);
                    // Type 1 with REQUEST_SCAN_CODE starts the scanner, and the result handler
                    // accepts only RESULT_SCAN_CODE_IMEI.
                    startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
                } else {
                    PermissionsIntroDialog.showDialog(this, "摄像头权限使用说明", "用于帮助您拍摄照片或识别设备码");
                    EasyPermissions.requestPermissions(this, "需要使用您的相机权限", 100,
                            Manifest.permission.CAMERA);
                }
                break;

        }
    }

    /**
     * Returns temp followed by the last path segment of the trimmed path. For example, "/a/b.jpg "
     * with "IMG5_" gives "IMG5_b.jpg", and a path without a slash is kept whole because
     * lastIndexOf gives -1 and the substring starts at 0.
     */
    private String getNameByPath(String path, String temp) {
        return temp + path.trim().substring(path.trim().lastIndexOf("/") + 1);
    }

    /**
     * Each branch builds a LocationService query from the current text of the form fields and
     * URL-encodes user text as UTF-8. onSuccess casts the returned object for the same request
     * code, and codes not listed fall through to the base class.
     */
    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        //搜索
        if (requestCode == CommConstants.NET_GET_SHIP_INFO) {
            // Searches by the keyword in the search box. The logged-in user's id, register flag
            // and characters are appended without encoding.
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips&keyword=" +
                    URLEncoder.encode(et_search.getText().toString(), "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId()+"&logUserReg="
                            +JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag()+"&logUserChr="
                            +JiMiUserManager.getInstance().getCurrentUser().getCharacters(),
                    "", Ship.class);
        } else if (requestCode == CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO) {
            // Exact lookup by the ship number in et_ship_id; onSuccess picks ModifyShip or AddShip
            // depending on whether any ship comes back.
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips&shipNo=" +
                    URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId()+"&logUserReg="
                            +JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag()+"&logUserChr="
                            +JiMiUserManager.getInstance().getCurrentUser().getCharacters(),
                    "", Ship.class);
        } else if (requestCode == CommConstants.NET_ADD_SHIP_INFO) {//新增
            // shipName is also sent as the ship number, and deviceId is the new IMEI. regDate is
            // the clock text in tv_date_time, so it is the second the request was built.
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=AddShip&shipNo=" +
                    URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipName=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipOwner=" +
                    URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&phoneNo=" + URLEncoder.encode(et_mobile.getText().toString(), "UTF-8") +
                    "&deviceId=" + URLEncoder.encode(et_imei_change_id.getText().toString(), "UTF-8") + "&identityCardNo=" + URLEncoder.encode(et_id_card.getText().toString(), "UTF-8")
                    + "&contacts=" + URLEncoder.encode(et_emergency_contact.getText().toString(), "UTF-8") + "&contactsPhoneNo=" + URLEncoder.encode(et_emergency_mobile.getText().toString(), "UTF-8") +
                    "&typeId=" + dateEntry.getTypeId() + "&logUserId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&regDate=" +
                    URLEncoder.encode(tv_date_time.getText().toString(), "UTF-8"), "", Object.class);
        } else if (requestCode == CommConstants.NET_AMEND_SHIP_INFO) {//更新
            // Sends the same fields as AddShip, except that the operator id goes as userId instead
            // of logUserId.
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=ModifyShip&shipNo=" +
                    URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipName=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipOwner=" +
                    URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&phoneNo=" + URLEncoder.encode(et_mobile.getText().toString(), "UTF-8") +
                    "&deviceId=" + URLEncoder.encode(et_imei_change_id.getText().toString(), "UTF-8") + "&identityCardNo=" + URLEncoder.encode(et_id_card.getText().toString(), "UTF-8")
                    + "&contacts=" + URLEncoder.encode(et_emergency_contact.getText().toString(), "UTF-8") + "&contactsPhoneNo=" + URLEncoder.encode(et_emergency_mobile.getText().toString(), "UTF-8") +
                    "&typeId=" + dateEntry.getTypeId() + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&regDate=" +
                    URLEncoder.encode(tv_date_time.getText().toString(), "UTF-8"), "", Object.class);

        } else if (requestCode == CommConstants.NET_GET_SHIP_TYPE) {//船舶类型
            // onSuccess parses the reply data from its toString form.
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=GetShipType", "", Object.class);

        } else if (requestCode == CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL) {//上传图片

            // Only local files are uploaded: empty paths and those starting with http are skipped,
            // so images loaded from the ship's appendix are not sent again. The four slots get the
            // prefixes IMG5_ to IMG8_ in order.
            List<UpFile> reqUpFiles = new ArrayList<>();
            if (!TextUtils.isEmpty(dateEntry.getInstallImg()) && !dateEntry.getInstallImg().startsWith("http")) {
                reqUpFiles.add(new UpFile(dateEntry.getInstallImg(), "IMG5_"));
            }
            if (!TextUtils.isEmpty(dateEntry.getShipownerImg()) && !dateEntry.getShipownerImg().startsWith("http")) {
                reqUpFiles.add(new UpFile(dateEntry.getShipownerImg(), "IMG6_"));
            }

            if (!TextUtils.isEmpty(dateEntry.getAndImg()) && !dateEntry.getAndImg().startsWith("http")) {
                reqUpFiles.add(new UpFile(dateEntry.getAndImg(), "IMG7_"));
            }
            if (!TextUtils.isEmpty(dateEntry.getSignatureImg()) && !dateEntry.getSignatureImg().startsWith("http")) {
                reqUpFiles.add(new UpFile(dateEntry.getSignatureImg(), "IMG8_"));
            }

            // The composite snapshot from saveViewToImage is added whenever its path is set,
            // without the http check. Example: a local first photo, an http comparison photo, a
            // local third photo, a local signature and a snapshot give four files, prefixed IMG5_,
            // IMG7_, IMG8_ and IMG9_.
            if (!TextUtils.isEmpty(dateEntry.getAllImg())) {
                reqUpFiles.add(new UpFile(dateEntry.getAllImg(), "IMG9_"));
            }
            if (reqUpFiles.size() > 0) {
                // The files are posted against the ship number currently in et_ship_id.
                return mRequestManager.uploadDeviceInstallFile("LocationService/UploadShipImgs", et_ship_id.getText().toString(), reqUpFiles, String.class);
            } else {
                // With nothing to upload, a success result is built locally so that onSuccess
                // still runs for NET_UPLOAD_IMG_DEVICE_INSTALL.
                ResultJson resultJson = new ResultJson();
                resultJson.setCode(0);
                return resultJson;
            }
        } else if (requestCode == CommConstants.NET_DISMANTLE_DEVICE) {
            // The ship number is the loaded ship's, from et_ship_id, as the upload sends it.
            String url = "LocationService/api.Servlet?method=DismantleDevice&shipNo=" +
                    URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId();
            // operateFlag is fixed at 1, deviceId is the new IMEI, and the remark text is sent as
            // remarks.
            url += "&operateFlag=1&deviceId="+URLEncoder.encode(et_imei_change_id.getText().toString(), "UTF-8");
            url +="&remarks=" + URLEncoder.encode(et_chang_info.getText().toString(), "UTF-8");
            return mRequestManager.postResultSyncNoHead(url, "", Object.class);
        }
        return super.doInBackground(requestCode, id);
    }


    @Override
    public void onSuccess(int requestCode, Object result) {
        // The base handling runs first for every code. Each branch below then checks for code 0
        // and otherwise shows the server message.
        super.onSuccess(requestCode, result);
        //读取船舶信息：船舶基本信息、船主信息
        if (requestCode == CommConstants.NET_GET_SHIP_INFO) {
            ResultListJson<Ship> resultListJson = (ResultListJson<Ship>) result;
            if (resultListJson.getCode() == 0) {
                // Shows the matches in a dropdown; an empty or null list only gives a toast.
                showShipList(resultListJson.getData());
            } else {
                NToast.shortToast(mContext, resultListJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO) {
            ResultListJson<Ship> resultListJson = (ResultListJson<Ship>) result;
            // A ship number that already exists leads to ModifyShip, and an unknown one leads
            // to AddShip. Both then compose and upload the images.
            if (resultListJson.getCode() == 0) {
                if (resultListJson.getData() != null && resultListJson.getData().size() > 0) {
                    // The choice rests only on the list being non-empty; the returned ships are
                    // not compared with the ship number.
                    request(CommConstants.NET_AMEND_SHIP_INFO);
                } else {
                    request(CommConstants.NET_ADD_SHIP_INFO);
                }
            } else {
                NToast.shortToast(mContext, resultListJson.getMessage());
            }
        } else if(requestCode == CommConstants.NET_ADD_SHIP_INFO){
            ResultJson resultJson = (ResultJson) result;
            // AddShip and ModifyShip both continue on success the same way: snapshot first, then
            // upload.
            if(resultJson.getCode() == 0){
                NToast.shortToast(mContext,"设备安装成功");
                //图片合成，生成存管照
                saveViewToImage();
                request(CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL);
            }else{
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        }else if(requestCode == CommConstants.NET_AMEND_SHIP_INFO){
            ResultJson resultJson = (ResultJson) result;
            if(resultJson.getCode() == 0){
                NToast.shortToast(mContext,"设备修改成功");
                //图片合成，生成存管照
                saveViewToImage();
                request(CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL);
            }else{
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        }
        else if (requestCode == CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL) {//上传图片
            // The locally built code 0 result from doInBackground also lands here when nothing
            // needed uploading.
            ResultJson resultJson = (ResultJson) result;
            if(resultJson.getCode() == 0){
                iv_install_result.setImageResource(R.mipmap.result_succ);
                iv_install_result.setVisibility(View.VISIBLE);
            }else{
                NToast.shortToast(mContext, resultJson.getMessage());
            }
            // Complete is disabled whatever the code was, so another submission needs the change
            // button pressed again.
            tv_complete.setEnabled(false);
        } else if (requestCode == CommConstants.NET_DISMANTLE_DEVICE) {
            ResultJson resultJson = (ResultJson) result;
            if(resultJson.getCode() == 0){
                NToast.shortToast(mContext,"拆换设备成功");
                //图片合成，生成存管照
                saveViewToImage();
                // Order matters here. saveViewToImage stores the composite image path in
                // dateEntry, and NET_UPLOAD_IMG_DEVICE_INSTALL then uploads that path as IMG9_.
                request(CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL);
            }else{
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_GET_SHIP_TYPE) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                if (shipTypeList != null) {
                    showShipType(resultJson.getData().toString());
                }
                // The list is rebuilt from scratch on every reply, so the latest types replace any
                // earlier ones.
                shipTypeList = new ArrayList<>();
                String typeString = resultJson.getData().toString();
                // The data's toString is expected to be wrapped in braces, with id=name pairs
                // separated by commas. For "{3=X, 4=Y}" the items are "3=X" and " 4=Y"; the id
                // loses its spaces to become "4", and the name is "Y". An item without "=" throws
                // ArrayIndexOutOfBoundsException, which is not caught in this method.
                String tmp = typeString.substring(1, typeString.length() - 1);
                String[] tmpSplits = tmp.split(",");
                for (String item : tmpSplits) {
                    String[] splits = item.split("=");
                    ShipType shipType = new ShipType();
                    shipType.setId(splits[0].replace(" ", ""));
                    shipType.setName(splits[1]);
                    shipTypeList.add(shipType);
                }

                // Re-applies a saved type id, so the field shows the name instead of the raw id
                // that setShipType wrote before the list existed.
                if (dateEntry != null && !TextUtils.isEmpty(dateEntry.getTypeId())) {
                    setShipType(dateEntry.getTypeId());
                }

            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        }
    }

    @Override
    public void onFailure(int requestCode, int state, Object result) {
        // Only a failed search makes the header text clickable again; other failures go straight
        // to the base handler.
        if (requestCode == CommConstants.NET_GET_SHIP_INFO)
            mHeadRightText.setClickable(true);
        super.onFailure(requestCode, state, result);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // BaseActivity forwards the results to EasyPermissions.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 100 is the camera request for the scanner, and code 101 is the location request
        // from showGPSContacts.
        if (requestCode == 100) {
            PermissionsIntroDialog.hideDialog();
            //调用扫描接口
            Intent intent = new Intent(this, ScanCodeActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, CommConstants.REQUEST_SCAN_CODE);
        } else if (requestCode == 101) {
            // Unlike showGPSContacts, no loading dialog is shown on this path, but updateLocation
            // still calls dismiss.
            getLocation();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // Both denial cases close the explanation dialog that was opened before the request.
        if (requestCode == 100) {
            PermissionsIntroDialog.hideDialog();
            NToast.shortToast(mContext, "授权被拒绝无法执行");
        } else if (requestCode == 101) {
            PermissionsIntroDialog.hideDialog();
            NToast.shortToast(this, "GPS定位权限被拒绝");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any exception while handling a result is caught and printed, leaving the form as it was.
        try {
            if (requestCode == CAMERA_REQUEST_CODE) {
                // A cancelled capture, or a photo path that is no longer set, adds nothing.
                if (resultCode == RESULT_OK && mPhotoPath != null) {
                    // Compressed photos go to maintain/<ship id> under the app path, each level
                    // passed through FileUtils.initPath. The ship id comes from dateEntry, not
                    // from the text field.
                    String targetDir = FileUtils.initPath(this) +"/maintain/";
                    targetDir = FileUtils.initPath(targetDir);

                    String curShipId = dateEntry.getShipId();
                    targetDir = targetDir + curShipId;
                    targetDir = FileUtils.initPath(targetDir);
                    // 使用Luban压缩图片
                    Luban.with(this)
                            .load(mPhotoPath)
                            .ignoreBy(100)
                            .setTargetDir(targetDir)
                            .filter(new CompressionPredicate() {
                                // Empty paths and GIF files are excluded from compression; Luban's
                                // ignoreBy(100) sets the size, in KB, below which a file is not
                                // compressed.
                                @Override
                                public boolean apply(String path) {
                                    return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                                }
                            })
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {
                                }

                                @Override
                                public void onSuccess(File file) {
                                    // The compressed file's path, not the camera file's, is stored
                                    // in the slot chosen by selectImgType and shown without cache.
                                    String tmpPath = file.getPath();
                                    if (dateEntry == null) {
                                        dateEntry = new DateEntry();
                                    }
                                    if (selectImgType == 0) {
                                        dateEntry.setInstallImg(tmpPath);
                                        ImageUtil.setImageShowNoCache(mContext, tmpPath, iv_install);
                                    } else if (selectImgType == 1) {
                                        dateEntry.setShipownerImg(tmpPath);
                                        ImageUtil.setImageShowNoCache(mContext, tmpPath, iv_shipowner);
                                    } else {
                                        dateEntry.setAndImg(tmpPath);
                                        ImageUtil.setImageShowNoCache(mContext, tmpPath, iv_ship_and_shipowner);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    // On failure the slot keeps its previous path and image.
                                    NToast.shortToast(mContext, "压缩图片时出错，请重试");
                                }
                            }).launch();


                }
            } else if(requestCode == RESULERT_SIGNATURE){//船主签名
                // The result code is not checked, so any return that carries data sets the
                // signature.
                if(data != null) {

                    // The extra is read as a string and used as the signature file path for both
                    // display and upload.
                    String signImage = data.getStringExtra("DateSignatureBitmap");
                    if(dateEntry == null){
                        dateEntry = new DateEntry();
                    }
                    //设置签名照
                    dateEntry.setSignatureImg(signImage);
                    ImageUtil.setImageShowNoCache(mContext, signImage, iv_signature);
                }
            } else {
                // The scan result (REQUEST_SCAN_CODE) is accepted only with RESULT_SCAN_CODE_IMEI
                // and the IMEI in the extra "value". Other results that fall through here, such as
                // the return from GPS settings, change nothing.
                if (resultCode == CommConstants.RESULT_SCAN_CODE_IMEI && data != null) {
                    // The scanned value is placed in the new IMEI field without further checks.
                    String imei = data.getStringExtra("value");
                            et_imei_change_id.setText(imei);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Opens the camera only when both camera and storage write are granted; otherwise it requests
     * the first missing one, camera first. With both missing, one tap asks for the camera, the
     * next asks for storage, and only a third tap opens the camera.
     */
    private void checkPermissionAndCamera() {
        //判断摄像头权限
        int hasCameraPermission = ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.CAMERA);
        int writePermission = ContextCompat.checkSelfPermission(getApplication(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {
            //有权限，调用照相机拍照
            openCamera();
        }
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        } else if (writePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_REQUEST_CODE);
        }
    }

    /**
     * 调用照相机拍照
     */
    private void openCamera() {
        // Launches the capture intent with an output file, so the full-size photo is written to
        // mPhotoPath rather than returned in the result data.
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Proceeds if the device reports any camera feature or some activity can handle the
        // capture intent. The context for the feature check comes from
        // BitmapDescriptorFactory.getContext().
        if (BitmapDescriptorFactory.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY) ||
                intent.resolveActivity(getPackageManager()) != null) {
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // A null file, from an IOException or from storage that is not mounted, means no
            // launch and no message.
            if (photoFile != null) {
                // 保存照片的地址信息
                mPhotoPath = photoFile.getAbsolutePath();
                // The authority, the package name plus .fileprovider, must match a declared
                // FileProvider for getUriForFile to resolve the file.
                Uri uri = FileProvider.getUriForFile(this,
                        getPackageName() + ".fileprovider",
                        photoFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                //授予相机写入该文件的权限
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The photo is handled in onActivityResult under CAMERA_REQUEST_CODE.
                startActivityForResult(intent, CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * 首先声明要保存图片的名字
     * 然后声明该图片要保存的位置（文件夹）
     * 其次声明图片的格式
     */
    private File createImageFile() throws IOException {
        // The name is JPEG_ followed by the local time to the second, so two captures within one
        // second get the same name.
        String imageFileName = String.format("JPEG_%s.jpg", new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date()));
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            // mkdir creates only the last directory level, and its result is not checked.
            storageDir.mkdir();
        }
        // The file itself is not created here; the camera app writes it. Returning null when the
        // storage is not mounted stops openCamera.
        File tempFile = new File(storageDir, imageFileName);
        //存储不可用时不返回文件
        if (!Environment.MEDIA_MOUNTED.equals(EnvironmentCompat.getStorageState(tempFile))) {
            return null;
        }
        return tempFile;
    }

    /**
     * Builds its own type list from the reply text and shows it in a dropdown under the type
     * field. Picking an item stores its id and name in dateEntry and shows the name.
     */
    private void showShipType(String typeString) {

        try {
            if (TextUtils.isEmpty(typeString)) {
                NToast.shortToast(this, "未获取到船舶类型");
                return;
            }
            List<ShipType> shipTypes = new ArrayList<>();

            // Uses the same parsing as the NET_GET_SHIP_TYPE reply: "{1=A, 2=B}" becomes types
            // ("1","A") and ("2","B"). Any parse error is caught below, and then no popup is shown.
            String tmp = typeString.substring(1, typeString.length() - 1);
            String[] tmpSplits = tmp.split(",");
            for (String item : tmpSplits) {
                String[] splits = item.split("=");
                ShipType shipType = new ShipType();
                shipType.setId(splits[0].replace(" ", ""));
                shipType.setName(splits[1]);
                shipTypes.add(shipType);
            }
            EditCollectionPopupWindow.setDismiss();
            EditCollectionPopupWindow window = new EditCollectionPopupWindow(mContext,
                    getResources().getDimension(R.dimen.dp_180),
                    getResources().getDimension(R.dimen.dp_120), 1);
            window.setAdapterNewData(shipTypes);

            window.setAdapterLister((pos, ids, item) -> {
                ShipType shipType = (ShipType) item;
                if (dateEntry == null) {
                    dateEntry = new DateEntry();

                }
                dateEntry.setTypeId(shipType.getId());
                dateEntry.setShipTypeName(shipType.getName());
                et_ship_type.setText(shipType.getName());
                EditCollectionPopupWindow.setDismiss();
            });
            window.showAsDropDown(et_ship_type);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Copies a picked ship into the form. The ship number is always written, but other text fields
     * are overwritten only when the ship has a non-empty value, so blanks keep what was already on
     * screen.
     */
    private void setShip(Ship ship) {
        if (ship != null) {

            et_ship_id.setText(ship.getShipNo());//船名号
            if (!TextUtils.isEmpty(ship.getShipOwner())) {
                et_name.setText(ship.getShipOwner());
            }//船主姓名

            if (!TextUtils.isEmpty(ship.getPhoneNo()))
                et_mobile.setText(ship.getPhoneNo() + "");//手机号

            if (!TextUtils.isEmpty(ship.getDeviceId())) {
                et_imei_orignal_id.setText(ship.getDeviceId());//设备id //原Imei编号
            }

            if (!TextUtils.isEmpty(ship.getIdentityCardNo())) { //身份证
                et_id_card.setText(ship.getIdentityCardNo());
            }

            if (!TextUtils.isEmpty(ship.getContacts())) {
                et_emergency_contact.setText(ship.getContacts());//联系人
            }

            if (!TextUtils.isEmpty(ship.getContactsPhoneNo())) {
                et_emergency_mobile.setText(ship.getContactsPhoneNo());//紧急信息
            }

            if (!TextUtils.isEmpty(ship.getRegDate())) {
                tv_orignal_date_time.setText(ship.getRegDate());//日期
            }

            // The type is applied only when both the ship number and the type id are present.
            if (!TextUtils.isEmpty(ship.getShipNo()) && !TextUtils.isEmpty(ship.getTypeId())) {
                setShipType(ship.getTypeId());
            }

            //把本地列表中的第一条记录保存为当前记录
            DateEntry entry = null;
            // The first record of the stored list is saved as the stored current record; the
            // dateEntry field itself is not replaced by it.
            List<DateEntry> dateEntries = DateEntryUtils.readDateEntryListInfo(mContext);
            if (dateEntries != null && dateEntries.size() > 0) {
                for (DateEntry item : dateEntries) {
                    entry = item;
                    DateEntryUtils.saveDateEntryInfo(mContext, entry);
                    break;
                }
            }
            // All four photo paths are cleared before the appendix is read, so they stay empty for
            // a ship without images.
            if (dateEntry == null)
                dateEntry = new DateEntry();
            dateEntry.setInstallImg("");
            dateEntry.setShipownerImg("");
            dateEntry.setAndImg("");
            dateEntry.setSignatureImg(""); //签名图片和其他保持一致

            //附件图片
            Map<String, String> image = ship.getAppendix();
            // Only the backgrounds turn white; the foreground images are not cleared here, so a
            // slot absent from the appendix keeps its previous picture.
            iv_install.setBackgroundResource(R.color.white);
            iv_shipowner.setBackgroundResource(R.color.white);
            iv_ship_and_shipowner.setBackgroundResource(R.color.white);
            iv_signature.setBackgroundResource(R.color.white);
            // Appendix keys are matched by prefix: IMG0_ to the first photo, IMG1_ to the
            // comparison photo, IMG2_ or IMG7_ to the third photo, and IMG3_ or IMG8_ to the
            // signature. Other keys are ignored, and when two keys map to one slot, the one
            // iterated last wins.
            if (image != null && image.size() > 0) {
                for (Map.Entry<String, String> item : image.entrySet()) {
                    // An empty key ends the loop, so any entries after it in iteration order are
                    // not read.
                    if (TextUtils.isEmpty(item.getKey())) {
                        break;
                    } else if (item.getKey().startsWith("IMG0_")) {
                        //选择安装照片
                        dateEntry.setInstallImg(item.getValue());

                        ImageUtil.setImageShow(this, item.getValue(), iv_install);
                    } else if (item.getKey().startsWith("IMG1_")) {
                        //设备号 & 船名号
                        dateEntry.setShipownerImg(item.getValue());
                        ImageUtil.setImageShow(this, item.getValue(), iv_shipowner);
                    } else if (item.getKey().startsWith("IMG2_") || item.getKey().startsWith("IMG7_")) {
                        //安装成功照
                        dateEntry.setAndImg(item.getValue());
                        ImageUtil.setImageShow(this, item.getValue(), iv_ship_and_shipowner);
                    } else if (item.getKey().startsWith("IMG3_") || item.getKey().startsWith("IMG8_")) {
                        dateEntry.setSignatureImg(item.getValue());
                        ImageUtil.setImageShow(this, item.getValue(), iv_signature);
                    }
                }
            }

        }
    }

    private List<ShipType> shipTypeList;

    /**
     * Stores the id and shows it, then swaps in the name if shipTypeList has a matching id. Before
     * the list loads, the raw id stays in the field and the type name in dateEntry is left
     * unchanged.
     */
    private void setShipType(String shipTypeId) {
        if (dateEntry == null)
            dateEntry = new DateEntry();
        //设置类型编号
        dateEntry.setTypeId(shipTypeId);
        et_ship_type.setText(shipTypeId);
        if (shipTypeList != null && shipTypeList.size() > 0) {
            for (ShipType item : shipTypeList) {
                if (item.getId().equals(shipTypeId)) {
                    et_ship_type.setText(item.getName());
                    //设置类型名称
                    dateEntry.setShipTypeName(et_ship_type.getText().toString());
                    break;
                }
            }

        }
    }

    /**
     * Formats the current time with the given pattern and the default locale. If the pattern is
     * rejected, the pattern text yyyy年MM月dd日 itself is returned, not a formatted date.
     */
    private String getNowDay(String format) {
        String nowDay = "yyyy年MM月dd日";
        try {
            SimpleDateFormat formatter = new SimpleDateFormat(format);
            Date curDate = new Date(System.currentTimeMillis());//获取当前时间
            nowDay = formatter.format(curDate);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return nowDay;
    }


    /**
     * Checks the new IMEI, the three photos and the signature in that order, and stops at the
     * first one missing. It then sends DismantleDevice; everything after that is chained from
     * onSuccess.
     */
    private void complete() {

        if (TextUtils.isEmpty(et_imei_change_id.getText().toString())) {
            NToast.shortToast(this, "请输入新IMEI码");
            return;
        }

        if (TextUtils.isEmpty(dateEntry.getInstallImg())) {
            NToast.shortToast(this, "请检查备档照片");
            return;
        }

        if (TextUtils.isEmpty(dateEntry.getShipownerImg())) {
            NToast.shortToast(this, "请检查备档照片");
            return;
        }

        if (TextUtils.isEmpty(dateEntry.getAndImg())) {
            NToast.shortToast(this, "请检查备档照片");
            return;
        }

        if (TextUtils.isEmpty(dateEntry.getSignatureImg())) {
            NToast.shortToast(this, "请进行船主签名");
            return;
        }

        LoadDialog.show(DeviceChangeActivity.this);
        //拆装设备
        request(CommConstants.NET_DISMANTLE_DEVICE);
    }

    /**
     * Creates the result popup once, sized to the search bar's width at that moment, then
     * refreshes its list on each search and closes the history popup.
     */
    private void showShipList(List<Ship> shipJsonList) {

        try {

            if (shipJsonList == null || shipJsonList.size() == 0) {
                NToast.shortToast(this, "未获取到船舶信息");
                return;
            }

            if (searchPopWindow == null) {
                searchPopWindow = new SearchListWindow(DeviceChangeActivity.this, ll_search.getWidth(), new SearchListWindow.OnSelectListener() {
                    @Override
                    public void onSelectItem(Object obj) {
                        Ship ship = (Ship) obj;
                        // Selecting a ship fills the form and the search box and returns the
                        // screen to the view mode set in initView, so a new change needs the
                        // change button.
                        selectedShipNo = ship.getShipNo();
                        setShip(ship);
                        et_search.setText(ship.getShipNo());

                        tv_install.setText("船主与设备照");
                        iv_install.setEnabled(false);

                        tv_shipowner.setText("设备号与船名号");
                        iv_shipowner.setEnabled(false);

                        tv_ship_and_shipowner.setText("设备安装照");
                        iv_ship_and_shipowner.setEnabled(false);

                        iv_signature.setEnabled(false);
                        et_chang_info.setText("");
                        et_chang_info.setEnabled(false);

                        et_imei_change_id.setEnabled(false);
                        iv_scan.setEnabled(false);
                        tv_complete.setEnabled(false);
                    }
                });
            }
            searchPopWindow.setNewList(shipJsonList);
            searchPopWindow.showAsDropDown(ll_search);
            if (searchHistoryPopWindow != null && searchHistoryPopWindow.isShowing()) {
                searchHistoryPopWindow.dismiss();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Renders the form layout to a bitmap and saves it in a folder named for today's date. It then
     * records the file path as the composite image in dateEntry and stores the record list.
     */
    private void saveViewToImage() {
        try {
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_dropdown);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            // The dropdown arrow and the scan button are removed only for the capture, so they do
            // not appear in the image, and restored afterwards. The arrow's bounds must be set
            // because setCompoundDrawables draws drawables at the bounds they already have.
            et_ship_type.setCompoundDrawables(null, null, null, null);
            iv_scan.setVisibility(View.GONE);
            Bitmap bitmap = ImageUtil.changeViewToBitmap(device_change_ll);
            et_ship_type.setCompoundDrawables(null, null, drawable, null);
            iv_scan.setVisibility(View.VISIBLE);
            // The folder is the app path, a separator, today's date as yyyy-MM-dd, then a trailing
            // separator, with each level passed through FileUtils.initPath.
            String fileTemp = FileUtils.initPath(this);
            fileTemp += File.separator;
            fileTemp += getNowDay("yyyy-MM-dd");
            fileTemp = FileUtils.initPath(fileTemp);
            fileTemp += File.separator;

            // The name is dateEntry's allName, a dash and the current time in milliseconds.
            // allName is set in saveData as the ship id followed by 维护, so before any pause it is
            // whatever the restored record held.
            String imageName = dateEntry.getAllName() + "-" + DateUtils.getNowTime().getTime();
            String imagePath = FileUtils.savePhoto(bitmap, fileTemp, imageName);
            //保存信息至本地
            dateEntry.setAllImg(imagePath);
            // The path is stored first, because saveImage writes dateEntry, including that path,
            // into the local list and then scans the file.
            saveImage(imagePath);
        } catch (Exception ex) {
            ex.printStackTrace();
            // Any failure, including one inside saveImage, shows this toast, and onSuccess still
            // sends the upload afterwards.
            NToast.shortToast(mContext, "生成图片失败，请重试");
        }
    }

    /**
     * 通知系统图库扫描该文件所在文件夹里的所有文件
     */
    private void scanFile(final File file) {
        // Asks the media scanner to scan every file in the image's folder, and shows the folder in
        // a toast only when the callback reports this file's own path.
        try {
            File parentFile = file.getParentFile();
            // If the parent is not a directory, the scan is skipped without any message.
            if (parentFile.isDirectory()) {
                //获得当前文件所在文件夹里面的所有文件，并使用路径去更新扫描文件
                File[] files = parentFile.listFiles();
                String[] filePaths = new String[files.length];
                for (int i = 0; i < files.length; i++) {
                    filePaths[i] = files[i].getAbsolutePath();
                }
                // The callback compares each scanned path with this file and posts the toast
                // through runOnUiThread only for the match.
                MediaScannerConnection.scanFile(mContext, filePaths, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String s, Uri uri) {
                        boolean isSuccess = file.toString().equals(s);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isSuccess) {
                                    NToast.longToast(mContext, "图片已保存到" + file.getParentFile());
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            NToast.longToast(mContext, "系统图库更新失败，请到" + file.getAbsolutePath() + "查看");
            // A failure here, such as a null parent or a null file listing, shows the file's path
            // and closes the screen.
            finish();
        }
    }

    /**
     * Replaces any record for the same ship with the current dateEntry: coverSameShipId removes
     * the old records, the current one is appended, and the list is saved before the gallery scan.
     */
    private void saveImage(String imagePath) {
        List<DateEntry> dateEntries = DateEntryUtils.readDateEntryListInfo(mContext);
        coverSameShipId(dateEntries, dateEntry);
        dateEntries.add(dateEntry);
        boolean isSuccess = DateEntryUtils.saveDateEntryListInfo(mContext, dateEntries);
        // The file is scanned and announced only when saving the list succeeds; otherwise a retry
        // toast shows and the image file stays on disk.
        if (isSuccess) {
            scanFile(new File(imagePath));
        } else {
            NToast.longToast(mContext, "保存图片失败，请重试");
        }
    }

    /**
     * Removes from the list every record whose ship id equals the text now in et_ship_id, and
     * deletes each removed record's composite file unless it has the same path as entry's. An
     * exception stops the pass and leaves the remaining items in the list.
     */
    private void coverSameShipId(List<DateEntry> dateEntries, DateEntry entry) {
        try {
            String curEditId = et_ship_id.getText().toString();
            //先锁定对应的ship_id
            if (dateEntries != null && dateEntries.size() > 0) {
                Iterator<DateEntry> iterator = dateEntries.iterator();
                while (iterator.hasNext()) {
                    DateEntry item = iterator.next();
                    if (item.getShipId().equals(curEditId)) {
                        iterator.remove();
                        if (!item.getAllImg().equals(entry.getAllImg())) {
                            File tempFile = new File(item.getAllImg());
                            if (tempFile.exists()) {
                                //直接执行删除操作
                                tempFile.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * After one second, shows the four image paths of the given record, or of the stored record
     * when none is given, and copies them into dateEntry. Paths starting with http load through
     * setImageShow and local paths through setImageShowNoCache.
     */
    private void readData(DateEntry dateEntry1) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Any exception, such as a null dateEntry at the copy step, is swallowed without a
                // log.
                try {
                    DateEntry entry = null;
                    if (dateEntry1 == null) {
                        entry = DateEntryUtils.readDateEntryInfo(DeviceChangeActivity.this);
                    } else {
                        entry = dateEntry1;
                    }
                    if (entry == null)
                        return;

                    String installImg = entry.getInstallImg();
                    String shipownerImg = entry.getShipownerImg();
                    String andImg = entry.getAndImg();
                    String signatureImg = entry.getSignatureImg();
                    if (!TextUtils.isEmpty(installImg)) {
                        if (installImg.startsWith("http")) {
                            ImageUtil.setImageShow(DeviceChangeActivity.this, installImg, iv_install);
                        } else {
                            ImageUtil.setImageShowNoCache(DeviceChangeActivity.this, installImg, iv_install);
                        }
                    }

                    if (!TextUtils.isEmpty(shipownerImg)) {
                        if (shipownerImg.startsWith("http")) {
                            ImageUtil.setImageShow(DeviceChangeActivity.this, shipownerImg, iv_shipowner);
                        } else {
                            ImageUtil.setImageShowNoCache(DeviceChangeActivity.this, shipownerImg, iv_shipowner);
                        }
                    }

                    if (!TextUtils.isEmpty(andImg)) {
                        if (andImg.startsWith("http")) {

                            ImageUtil.setImageShow(DeviceChangeActivity.this, andImg, iv_ship_and_shipowner);
                        } else {

                            ImageUtil.setImageShowNoCache(DeviceChangeActivity.this, andImg, iv_ship_and_shipowner);
                        }
                    }


                    if (!TextUtils.isEmpty(signatureImg)) {
                        if (signatureImg.startsWith("http")) {

                            ImageUtil.setImageShow(DeviceChangeActivity.this, signatureImg, iv_signature);
                        } else {
                            ImageUtil.setImageShowNoCache(DeviceChangeActivity.this, signatureImg, iv_signature);

                        }
                    }

                    // When called from readDataAll the given record is dateEntry itself, so these
                    // copies change nothing. With another record they overwrite the current paths,
                    // empty ones included.
                    dateEntry.setInstallImg(entry.getInstallImg());
                    dateEntry.setShipownerImg(entry.getShipownerImg());
                    dateEntry.setAndImg(entry.getAndImg());
                    dateEntry.setSignatureImg(entry.getSignatureImg());
                } catch (Exception ex) {
                }
            }
        }, 1000);
    }

    /**
     * One second after start, replaces dateEntry with the stored current record, or a new one, and
     * fills the text fields from it; readData then shows its images a second later.
     */
    private void readDataAll() {

        try {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // This replaces the object, so a type or path set on the old dateEntry during
                    // the first second, including by the type reply, is lost.
                    dateEntry = DateEntryUtils.readDateEntryInfo(DeviceChangeActivity.this);
                    if (dateEntry == null) {
                        dateEntry = new DateEntry();
                    }

                    et_imei_change_id.setText(dateEntry.getImeiId());
                    et_imei_orignal_id.setText(dateEntry.getOrignalImeiId());
                    et_ship_id.setText(dateEntry.getShipId());
                    et_name.setText(dateEntry.getAccount());
                    et_id_card.setText(dateEntry.getCardId());
                    et_mobile.setText(dateEntry.getMobile());
                    et_emergency_contact.setText(dateEntry.getContact());
                    et_emergency_mobile.setText(dateEntry.getContactMobile());
                    tv_user_id.setText(JiMiUserManager.getInstance().getCurrentUser().getUserName());
                    // The type field shows the saved name directly; the id goes through
                    // setShipType only when a type reply arrives later.
                    et_ship_type.setText(dateEntry.getShipTypeName());
                    tv_orignal_date_time.setText(dateEntry.getOrignalDate());//日期

                    readData(dateEntry);

                }
            }, 1000);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Whites the four image views without touching the stored paths.
     */
    private void originalView() {
        iv_install.setImageResource(R.color.white);
        iv_shipowner.setImageResource(R.color.white);
        iv_ship_and_shipowner.setImageResource(R.color.white);
        iv_signature.setImageResource(R.color.white);
    }

    /**
     * Has the same effect as originalView.
     */
    private void changeView() {

        iv_install.setImageResource(R.color.white);
        iv_shipowner.setImageResource(R.color.white);
        iv_ship_and_shipowner.setImageResource(R.color.white);
        iv_signature.setImageResource(R.color.white);
    }

    /**
     * Resets dateEntry to a new record and blanks the form and images; the original IMEI, the
     * remark and the result mark are not cleared.
     */
    private void cleanData() {
        dateEntry = new DateEntry();
        et_imei_change_id.setText("");
        et_ship_id.setText("");
        et_name.setText("");
        et_id_card.setText("");
        et_mobile.setText("");
        et_emergency_contact.setText("");
        et_emergency_mobile.setText("");
        tv_orignal_date_time.setText("");
        et_ship_type.setText("");
        iv_install.setImageResource(R.color.white);
        iv_shipowner.setImageResource(R.color.white);
        iv_ship_and_shipowner.setImageResource(R.color.white);
        iv_signature.setImageResource(R.color.white);

    }

    /**
     * Copies the form text into dateEntry and stores it as the current record, which readDataAll
     * restores on the next start. Photo paths, the type and the snapshot path are stored as
     * dateEntry already holds them.
     */
    private void saveData() {
        //保存到本地
        try {
            String Imei_id = et_imei_change_id.getText().toString();
            String orignalIMEI = et_imei_orignal_id.getText().toString();
            String ship_id = et_ship_id.getText().toString();
            String name = et_name.getText().toString();
            String id_card = et_id_card.getText().toString();
            String mobile = et_mobile.getText().toString();
            String contact = et_emergency_contact.getText().toString();
            String contactMobile = et_emergency_mobile.getText().toString();
            String orignalDate = tv_orignal_date_time.getText().toString();

            dateEntry.setImeiId(Imei_id);
            dateEntry.setOrignalImeiId(orignalIMEI);
            dateEntry.setShipId(ship_id);
            dateEntry.setAccount(name);
            dateEntry.setCardId(id_card);
            dateEntry.setMobile(mobile);
            dateEntry.setContact(contact);
            dateEntry.setContactMobile(contactMobile);
            dateEntry.setOrignalDate(orignalDate);

            // allName becomes the ship id plus 维护, and saveViewToImage uses it as the start of the
            // snapshot file name.
            dateEntry.setAllName(et_ship_id.getText().toString() + "维护");
            DateEntryUtils.saveDateEntryInfo(mContext, dateEntry);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            // Saving on every pause lets a recreated screen restore the form in readDataAll.
            // Glide's memory cache is cleared afterwards, and any exception is ignored.
            saveData();
            Glide.get(mContext).clearMemory();
        } catch (Exception ex) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the clock thread: its sleep throws InterruptedException and the loop ends.
        timeThread.interrupt();
    }

    /**
     * The result and history popups are created lazily and reused, and showing one dismisses the
     * other.
     */
    SearchListWindow searchPopWindow;
    SearchListWindow searchHistoryPopWindow;

    private void initHistoryData(boolean isShow) {
        // Reads the history list, treating null as empty, and loads it into the history popup,
        // which is created once; the popup is shown only when isShow is true.
        histories = SharedPrefrenceHelper.getListStringValue(this, "DeviceInstallSearch");
        if (histories == null) {
            histories = new ArrayList<>();
        }
        if (searchHistoryPopWindow == null) {
            searchHistoryPopWindow = new SearchListWindow<>(DeviceChangeActivity.this, ll_search.getWidth(), new SearchListWindow.OnSelectListener() {
                @Override
                public void onSelectItem(Object obj) {
                    // Choosing a history item runs the search through onClick with the search
                    // icon, which also moves the item to the front of history again.
                    et_search.setText(obj.toString());
                    onClick(iv_search_et);
                }
            }, "DeviceInstallSearch");
        }
        searchHistoryPopWindow.setNewList(histories);

        if (isShow) {
            searchHistoryPopWindow.showAsDropDown(ll_search);
            if (searchPopWindow != null && searchPopWindow.isShowing()) {
                searchPopWindow.dismiss();
            }
        }
    }


    /**
     * 添加历史搜索记录
     **/
    private void saveHistorySearch(String text) {
        // Puts text at the front of history without duplicates and keeps at most ten entries.
        // Example: stored [a, b, c] with text b gives [b, a, c].
        if (TextUtils.isEmpty(text))
            return;
        histories = SharedPrefrenceHelper.getListStringValue(this, "DeviceInstallSearch");


        List<String> temps = new ArrayList<>();
        //去掉相同的搜索记录，再把本次记录放到最前
        for (String item : histories) {
            if (!item.equals(text)) {
                temps.add(item);
            }
        }

        temps.add(0, text);
        //限制10条显示
        if (temps.size() > 10) {
            // One removal at index 10 drops the oldest entry when a new text was added to ten
            // stored ones, bringing the list back to ten.
            temps.remove(10);
        }

        SharedPrefrenceHelper.storeListStringValue(this, "DeviceInstallSearch", temps);
        // Refreshes the popup's list without showing it.
        initHistoryData(false);
    }


    //每秒刷新时间的定时线程

    class TimeThread extends Thread {
        /**
         * Ticks once a second and posts to timerHandler until onDestroy interrupts it. The time
         * shown in tv_date_time is sent as regDate in the add and modify requests.
         */
        @Override
        public void run() {
            do {
                try {
                    Thread.sleep(1000);
                    Message msg = new Message();
                    msg.what = 1; //消息(一个整型值)
                    timerHandler.sendMessage(msg);// 每隔1秒发送一个msg给timerHandler
                } catch (InterruptedException e) {
                    // An interrupt that arrives outside the sleep sets the thread's flag and makes
                    // the next sleep throw, so the loop still ends.
                    break;
                }
            } while (true);
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage updates the
     * view there. Each tick formats the current time to the second.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {  //msg.what对应线程传过来的消息 what
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                Date curDate = new Date(System.currentTimeMillis());//获取当前时间
                String str = formatter.format(curDate);
                tv_date_time.setText(str);
            }
        }
    };

    //GPS定位

    public void showGPSContacts() {
        // Stops at the first missing condition. If GPS is off, it opens the location settings. On
        // Android 6.0 and above without fine location, it shows an explanation dialog and requests
        // code 101. Otherwise it shows the loading dialog and reads the location at once.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //当前的Gps状态是开启状态
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            //判断当前的安卓版本号,如果大于6.0
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                    //显示dialog
                    LoadDialog.show(this);
                    //申请权限成功获取当前的经纬度信息
                    getLocation();
                } else {
                    //没有权限就提示
                    //说明如何使用该权限对话框
                    PermissionsIntroDialog.showDialog(this, "位置权限使用说明", "用于帮助您获取设备维护的位置信息");
                    // A grant is handled in onPermissionsGranted, which calls getLocation.
                    EasyPermissions.requestPermissions(this, "GPS定位权限", 101, Manifest.permission.ACCESS_FINE_LOCATION);
                }
            } else {
                //安卓6.0以下直接获取位置
                LoadDialog.show(this);
                getLocation();
            }

        } else {
            NToast.shortToast(this, "系统检测到未开启GPS定位服务,请开启");
            //Gps开启状态为未开启
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            // The return from settings is not handled, so the location is read only on a later
            // call, such as from complete.
            startActivityForResult(intent, PRIVATE_CODE);
        }
    }

    private void getLocation() {
        //获取位置信息
        //判断是否具有权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED || ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            //获取所有可用的位置提供器
            List<String> providers = lm.getProviders(true);
            // Keeps the last known fix with the smallest accuracy radius across all enabled
            // providers, skipping providers with no fix; if none has a fix, location stays null.
            Location location = null;
            for (String provider : providers) {
                //获取定位权限然后在获取经纬度信息
                Location l = lm.getLastKnownLocation(provider);
                if (l == null) {
                    //如果没有获取到就continue获取下一个经纬度信息
                    continue;
                }
                // Example: fixes with accuracies of 20 m and then 5 m end with the 5 m fix kept.
                if (location == null || l.getAccuracy() < location.getAccuracy()) {
                    //取精度最高的位置
                    location = l;
                }
            }
            // Called even with null, so that the loading dialog is closed.
            updateLocation(location);
        }
    }

    /**
     * Posts to the main thread, closes the loading dialog, and writes the position only for a
     * non-null location; otherwise the label keeps its old text.
     */
    private void updateLocation(Location location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                //关闭对话框
                LoadDialog.dismiss(DeviceChangeActivity.this);
                if (location != null) {
                    //纬度
                    double latitude = location.getLatitude();
                    //经度
                    double longitude = location.getLongitude();
                    // The hemisphere letter comes from the sign, with zero treated as S or W, and
                    // each value has six decimals. Latitude 30.5 and longitude 120.25 give N
                    // 30.500000,E 120.250000.
                    tv_position.setText("安装位置: " + (latitude > 0 ? "N " : "S ") + String.format("%.6f", latitude) +
                            "," + (longitude > 0 ? "E " : "W ") + String.format("%.6f", longitude));
                }
            }
        });

    }

    /**
     * 更新横竖屏
     */
    private void updateScreenChange() {
        //点击切换为横屏或竖屏，通过判断在哪种状态
        if (!isScreenOrientChange) {
            // The request is made only when the current configuration differs from the target. If
            // the flag says portrait but the screen is already landscape, the tap does nothing.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                //修改成横屏状态
                isScreenOrientChange = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            // The mirror case: while flagged landscape, portrait is requested unless the screen is
            // already in portrait.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                isScreenOrientChange = false;
                //修改成竖屏状态
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }

}
