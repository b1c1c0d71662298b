/*
 * Records a device installation for a ship: the form collects ship, owner and IMEI data, three
 * camera photos and a signature from DateSignatureActivity. Each server call is built in
 * doInBackground by its request code and handled in onSuccess, which chains them: complete()
 * validates, NET_GET_SHIP_INFO_BY_SHIP_NO picks NET_AMEND_SHIP_INFO or NET_ADD_SHIP_INFO, and
 * success there snapshots the form to an image and sends NET_UPLOAD_IMG_DEVICE_INSTALL. The field
 * dateEntry is the shared draft of type id and image paths; onPause stores it through
 * DateEntryUtils and readDataAll restores it after start. A TimeThread refreshes the shown clock
 * each second, and the last known location fills the position line.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.company.project.utils.RegularCheckUtils;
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
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pub.devrel.easypermissions.EasyPermissions;

import top.zibin.luban.CompressionPredicate;
import top.zibin.luban.Luban;
import top.zibin.luban.OnCompressListener;

/**
 * Handles clicks for every wired view in one onClick switch, and receives EasyPermissions
 * callbacks for codes 100 (camera for the IMEI scanner) and 101 (fine location).
 */
public class DeviceInstallationActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {
    /**
     * Codes 17 and 18 are used for the storage and camera requests made directly through
     * ActivityCompat in checkPermissionAndCamera, not through EasyPermissions.
     */
    private static final int PERMISSION_WRITE_REQUEST_CODE = 17;
    private static final int PERMISSION_CAMERA_REQUEST_CODE = 18;
    /**
     * Request code for the camera app; onActivityResult compresses the photo at mPhotoPath when
     * this code returns with RESULT_OK.
     */
    private static final int CAMERA_REQUEST_CODE = 0x10;
    private LinearLayout device_installation_ll;
    private LinearLayout ll_back, ll_search;
    private EditText et_search;
    private ImageView iv_search_et;
    private Button btn_add;
    private TextView tv_complete, tv_date_time, tv_position, tv_user_id;
    private EditText et_ship_id, et_ship_type, et_name, et_id_card, et_mobile, et_emergency_contact, et_emergency_mobile, et_imei_id;
    private ImageView iv_install, iv_shipowner, iv_signature, iv_ship_and_shipowner, iv_search, iv_scan, iv_change_screen;
    private ImageView iv_install_result;

    /**
     * Which photo slot the next camera result fills: 0 install, 1 shipowner, any other value the
     * combined ship-and-owner photo. It is read only when compression finishes, so it may be set
     * after the camera is launched.
     */
    private int selectImgType = 0;
    /**
     * Working draft shared by the pickers, camera results, validation and upload. It stays null
     * until readDataAll's delayed runnable or a picker, photo or signature creates it, and
     * complete() stops with a toast while it is null.
     */
    private DateEntry dateEntry = null;

    /**
     * Search history loaded from shared preferences under skey, newest first and capped at ten
     * entries by saveHistorySearch.
     */
    private List<String> histories;

    private LocationManager lm;
    /**
     * Absolute path of the file passed to the camera as EXTRA_OUTPUT; onActivityResult compresses
     * from it, and a null value makes it skip the camera result.
     */
    private String mPhotoPath;
    /**
     * True while this screen has asked for landscape; updateScreenChange flips it and onCreate
     * derives it again after the activity is recreated.
     */
    private boolean isScreenOrientChange = false;
    /**
     * Ticks the clock; started in onCreate and interrupted in onDestroy.
     */
    private TimeThread timeThread;

    /**
     * Request code for DateSignatureActivity, whose result carries the signature image path.
     */
    public static final int RESULERT_SIGNATURE = 0x464;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // super.onCreate gets a new bundle holding only "ore" set to "1" rather than
        // savedInstanceState, so the base class receives no saved instance state; the form content
        // comes back from the stored draft in readDataAll instead.
        Bundle bundle = new Bundle();
        bundle.putString("ore", "1");
        super.onCreate(bundle);
        setToolbarVisibility(View.GONE);
        setContentView(R.layout.activity_device_installation);

        // Main-looper handler; readDataAll is started from a worker thread but only posts to this
        // handler, so its view updates run on the main thread.
        mHandler = new Handler(getMainLooper());
        setTitle("设备安装");
        // A recreated screen keeps the orientation it requested, so the toggle starts from it.
        isScreenOrientChange = getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        initView();
        timeThread = new TimeThread();
        timeThread.start();
        // Runs once at start and again on every complete tap, either sending the user to location
        // settings, asking for permission, or reading the last known location.
        showGPSContacts();
    }

    private void initView() {
        // The header text is also routed to this activity's onClick, which hides the success mark
        // for it.
        mHeadRightText.setVisibility(View.VISIBLE);
        mHeadRightText.setText("完成");
        mHeadRightText.setOnClickListener(this);

        device_installation_ll = (LinearLayout) findViewById(R.id.device_installation_ll);
        ll_back = (LinearLayout) findViewById(R.id.device_installation_ll_back);
        et_search = (EditText) findViewById(R.id.device_installation_et_search);
        ll_search = (LinearLayout) findViewById(R.id.ll_search);

        iv_search_et = (ImageView) findViewById(R.id.device_installation_iv_search_et);
        btn_add = (Button) findViewById(R.id.device_installation_btn_add);
        tv_complete = (TextView) findViewById(R.id.device_installation_tv_complete);
        et_ship_id = (EditText) findViewById(R.id.device_installation_et_ship_id);
        et_ship_type = (EditText) findViewById(R.id.device_installation_et_ship_type);
        et_name = (EditText) findViewById(R.id.device_installation_et_name);
        et_id_card = (EditText) findViewById(R.id.device_installation_et_id_card);
        et_mobile = (EditText) findViewById(R.id.device_installation_et_mobile);
        et_emergency_contact = (EditText) findViewById(R.id.device_installation_et_emergency_contact);
        et_emergency_mobile = (EditText) findViewById(R.id.device_installation_et_emergency_mobile);
        et_imei_id = (EditText) findViewById(R.id.device_installation_et_imei_id);

        iv_install_result = (ImageView) findViewById(R.id.iv_device_installation_result);
        iv_install = (ImageView) findViewById(R.id.device_installation_iv_install);
        iv_shipowner = (ImageView) findViewById(R.id.device_installation_iv_shipowner);
        iv_ship_and_shipowner = (ImageView) findViewById(R.id.device_installation_iv_ship_and_shipowner);
        iv_signature = (ImageView) findViewById(R.id.device_installation_iv_signature);

        tv_date_time = (TextView) findViewById(R.id.device_installation_tv_date_time);
        tv_position = (TextView) findViewById(R.id.device_installation_tv_position);
        tv_user_id = (TextView) findViewById(R.id.device_installation_tv_user_id);
        iv_search = (ImageView) findViewById(R.id.device_installation_iv_search);
        iv_scan = (ImageView) findViewById(R.id.device_installation_iv_scan);
        iv_change_screen = (ImageView) findViewById(R.id.device_installation_iv_change_screen);
        // The success mark starts hidden and is shown only after NET_UPLOAD_IMG_DEVICE_INSTALL
        // succeeds; most user actions hide it again.
        iv_install_result.setImageResource(0);
        iv_install_result.setVisibility(View.GONE);

        // Not focusable, so a tap opens the ship type picker (NET_GET_SHIP_TYPE) instead of the
        // keyboard.
        et_ship_type.setFocusable(false);
        et_ship_type.setFocusableInTouchMode(false);
        ll_back.setOnClickListener(this);
        iv_search_et.setOnClickListener(this);
        btn_add.setOnClickListener(this);
        tv_complete.setOnClickListener(this);
        iv_install.setOnClickListener(this);
        et_ship_type.setOnClickListener(this);
        iv_shipowner.setOnClickListener(this);
        iv_ship_and_shipowner.setOnClickListener(this);
        iv_signature.setOnClickListener(this);
        iv_search.setOnClickListener(this);
        iv_scan.setOnClickListener(this);
        iv_change_screen.setOnClickListener(this);

        // Each text field validates its own content when it loses focus; see focusChangeListener.
        et_ship_id.setOnFocusChangeListener(focusChangeListener);
        et_name.setOnFocusChangeListener(focusChangeListener);
        et_id_card.setOnFocusChangeListener(focusChangeListener);
        et_mobile.setOnFocusChangeListener(focusChangeListener);
        et_emergency_contact.setOnFocusChangeListener(focusChangeListener);
        et_emergency_mobile.setOnFocusChangeListener(focusChangeListener);
        et_imei_id.setOnFocusChangeListener(focusChangeListener);

        et_ship_id.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The previews are blanked when the ship number changes, and so are the image paths
                // in dateEntry unless the number is the draft's own (readDataAll restoring it).
                iv_install.setImageResource(R.color.white);
                iv_shipowner.setImageResource(R.color.white);
                iv_ship_and_shipowner.setImageResource(R.color.white);
                iv_signature.setImageResource(R.color.white);
                // Example: the stored draft has ship "A1" and the user types "A12", so the four
                // paths are emptied and the photos must be taken again; when readDataAll sets "A1"
                // itself the text matches and the paths are kept. Paths are cleared only when a
                // draft exists.
                if (dateEntry != null && !s.toString().equals(dateEntry.getShipId())) {
                    dateEntry.setInstallImg("");
                    dateEntry.setShipownerImg("");
                    dateEntry.setAndImg("");
                    dateEntry.setSignatureImg("");
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        et_search.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                //发送键或回车键
                if (actionId == EditorInfo.IME_ACTION_SEND
                        || (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // The send or enter key runs the same search as the search icons: the history
                    // is updated first, then NET_GET_SHIP_INFO searches by the text in the box.
                    LoadDialog.show(DeviceInstallationActivity.this);
                    //保存搜索记录
                    saveHistorySearch(et_search.getText().toString());
                    request(CommConstants.NET_GET_SHIP_INFO);
                    //收键盘
                    hintKbOne(mContext);

                    iv_install_result.setImageResource(0);
                    iv_install_result.setVisibility(View.GONE);
                    return true;
                }
                return false;
            }
        });
        et_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Tapping the box opens the history list only if it is not already open, so
                // repeated taps do not rebuild it.
                if (searchHistoryPopWindow == null || !searchHistoryPopWindow.isShowing()) {
                    initHistoryData(true);
                    iv_install_result.setImageResource(0);
                    iv_install_result.setVisibility(View.GONE);
                }
            }
        });

        // On this first response shipTypeList is still null, so onSuccess only fills the list and
        // opens no picker; later taps on the type field open it.
        request(CommConstants.NET_GET_SHIP_TYPE);
        // The worker thread only schedules readDataAll's runnable on mHandler, and that runnable
        // runs about a second later on the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                readDataAll();
            }
        }).start();

        // The id card takes up to 18 letters or digits, the phone fields up to 11 digits, and the
        // IMEI up to 19 digits; focusChangeListener also asks for at least 13 IMEI characters.
        et_id_card.setFilters(new InputFilter[]{new InputFilter.LengthFilter(18), DigitsKeyListener.getInstance("1234567890qwertyuiopasdfghjklzxcvbnmQWERTYUIOPASDFGHJKLZXCVBNM")});
        et_mobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11), DigitsKeyListener.getInstance("1234567890")});
        et_emergency_mobile.setFilters(new InputFilter[]{new InputFilter.LengthFilter(11), DigitsKeyListener.getInstance("1234567890")});
        et_imei_id.setFilters(new InputFilter[]{new InputFilter.LengthFilter(19), DigitsKeyListener.getInstance("1234567890")});
    }

    /**
     * Toggles the soft keyboard when the input method is active, so it hides the keyboard when the
     * keyboard is open at the time, as it is after an enter or send action.
     */
    public static void hintKbOne(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm.isActive()) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    @Override
    public void onClick(View v) {
        // Any click on a wired view hides the success mark before its own case runs.
        iv_install_result.setImageResource(0);
        iv_install_result.setVisibility(View.GONE);
        switch (v.getId()) {
            case R.id.device_installation_iv_shipowner:
                // A ship number is needed before any photo, because the compressed file is stored
                // under a folder named by dateEntry's ship id, which saveData copies from
                // et_ship_id when onPause runs as the camera opens.
                if (TextUtils.isEmpty(et_ship_id.getText().toString())) {
                    NToast.shortToast(this, "请输入船名号");
                    return;
                }
                // When a permission is missing the request is made instead of opening the camera,
                // and selectImgType still changes for the next attempt.
                checkPermissionAndCamera();
                selectImgType = 1;
                break;

            case R.id.device_installation_iv_ship_and_shipowner:
                if (TextUtils.isEmpty(et_ship_id.getText().toString())) {
                    NToast.shortToast(this, "请输入船名号");
                    return;
                }
                checkPermissionAndCamera();
                selectImgType = 2;
                break;

            case R.id.device_installation_iv_signature:
                if (TextUtils.isEmpty(et_ship_id.getText().toString())) {
                    NToast.shortToast(this, "请输入船名号");
                    return;
                }
                Intent intent = new Intent(mContext, DateSignatureActivity.class);
                intent.putExtra("shipId", et_ship_id.getText().toString());
                // Uses the ship number shown now. The signature result comes back under
                // RESULERT_SIGNATURE.
                startActivityForResult(intent, RESULERT_SIGNATURE);
                break;

            case R.id.device_installation_iv_install:
                if (TextUtils.isEmpty(et_ship_id.getText().toString())) {
                    NToast.shortToast(this, "请输入船名号");
                    return;
                }
                checkPermissionAndCamera();
                selectImgType = 0;
                break;

            case R.id.device_installation_ll_back:
                onBackPressed();
                break;

            case R.id.device_installation_iv_scan:
                // Without camera permission, request code 100 makes onPermissionsGranted open the
                // same scanner once access is given.
                if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
                    Intent intent1 = new Intent(this, ScanCodeActivity.class);
                    intent1.putExtra("type", 1);
                    startActivityForResult(intent1, CODE_DEVICE);
                } else {
                    PermissionsIntroDialog.showDialog(this, "摄像头权限使用说明", "用于帮助您扫描设备IMEI信息");
                    EasyPermissions.requestPermissions(this, "需要使用您的相机权限", 100, Manifest.permission.CAMERA);
                }
                break;

            case R.id.device_installation_btn_add:
                // Starts a new blank draft; see cleanData.
                cleanData();
                break;

            case R.id.device_installation_iv_change_screen:
                updateScreenChange();
                break;

            case R.id.device_installation_iv_search_et:
            case R.id.device_installation_iv_search:
                LoadDialog.show(DeviceInstallationActivity.this);
                //保存搜索记录
                saveHistorySearch(et_search.getText().toString());
                request(CommConstants.NET_GET_SHIP_INFO);
                break;

            case R.id.device_installation_tv_complete:
                // The location line is refreshed before validation, and complete() sends the ship
                // number lookup only when every check passes.
                showGPSContacts();
                complete();
                break;

            case R.id.device_installation_et_ship_type:
                // Because shipTypeList is already filled after the first response, this response
                // opens the type picker.
                request(CommConstants.NET_GET_SHIP_TYPE);
                break;
        }
    }

    @Override
    public Object doInBackground(int code, String parameter) throws Exception {
        if (code == CommConstants.NET_GET_SHIP_INFO) {
            // NET_GET_SHIP_INFO searches ships by the search box keyword.
            // NET_GET_SHIP_INFO_BY_SHIP_NO looks up the exact ship number from the form.
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips&keyword=" + URLEncoder.encode(et_search.getText().toString(), "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&logUserReg=" + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag() + "&logUserChr=" + JiMiUserManager.getInstance().getCurrentUser().getCharacters(), "", Ship.class);
        } else if (code == CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO) {
            return mRequestManager.postResultListSyncNoHead("LocationService/api.Servlet?method=GetShips&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&logUserReg=" + JiMiUserManager.getInstance().getCurrentUser().getRegisterFlag() + "&logUserChr=" + JiMiUserManager.getInstance().getCurrentUser().getCharacters(), "", Ship.class);
        } else if (code == CommConstants.NET_ADD_SHIP_INFO) {
            // shipName is sent with the same value as shipNo. Add sends the user as logUserId and
            // modify (NET_AMEND_SHIP_INFO) sends it as userId.
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=AddShip&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipName=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipOwner=" + URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&phoneNo=" + URLEncoder.encode(et_mobile.getText().toString(), "UTF-8") + "&deviceId=" + URLEncoder.encode(et_imei_id.getText().toString(), "UTF-8") + "&identityCardNo=" + URLEncoder.encode(et_id_card.getText().toString(), "UTF-8") + "&contacts=" + URLEncoder.encode(et_emergency_contact.getText().toString(), "UTF-8") + "&contactsPhoneNo=" + URLEncoder.encode(et_emergency_mobile.getText().toString(), "UTF-8") + "&typeId=" + dateEntry.getTypeId() + "&logUserId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&regDate=" + URLEncoder.encode(tv_date_time.getText().toString(), "UTF-8"), "", Object.class);
        } else if (code == CommConstants.NET_AMEND_SHIP_INFO) {
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=ModifyShip&shipNo=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipName=" + URLEncoder.encode(et_ship_id.getText().toString(), "UTF-8") + "&shipOwner=" + URLEncoder.encode(et_name.getText().toString(), "UTF-8") + "&phoneNo=" + URLEncoder.encode(et_mobile.getText().toString(), "UTF-8") + "&deviceId=" + URLEncoder.encode(et_imei_id.getText().toString(), "UTF-8") + "&identityCardNo=" + URLEncoder.encode(et_id_card.getText().toString(), "UTF-8") + "&contacts=" + URLEncoder.encode(et_emergency_contact.getText().toString(), "UTF-8") + "&contactsPhoneNo=" + URLEncoder.encode(et_emergency_mobile.getText().toString(), "UTF-8") + "&typeId=" + dateEntry.getTypeId() + "&userId=" + JiMiUserManager.getInstance().getCurrentUseUserId() + "&regDate=" + URLEncoder.encode(tv_date_time.getText().toString(), "UTF-8"), "", Object.class);
        } else if (code == CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL) {
            // Only local paths are uploaded, and a value starting with "http" is skipped as a
            // remote image. Prefixes IMG0_ to IMG3_ tag the install, shipowner, combined and
            // signature photos, the same prefixes setShip reads back from a ship's appendix.
            List<UpFile> upFileList = new ArrayList<>();
            if (!TextUtils.isEmpty(dateEntry.getInstallImg()) && !dateEntry.getInstallImg().startsWith("http")) {
                upFileList.add(new UpFile(dateEntry.getInstallImg(), "IMG0_"));
            }
            if (!TextUtils.isEmpty(dateEntry.getShipownerImg()) && !dateEntry.getShipownerImg().startsWith("http")) {
                upFileList.add(new UpFile(dateEntry.getShipownerImg(), "IMG1_"));
            }
            if (!TextUtils.isEmpty(dateEntry.getAndImg()) && !dateEntry.getAndImg().startsWith("http")) {
                upFileList.add(new UpFile(dateEntry.getAndImg(), "IMG2_"));
            }
            if (!TextUtils.isEmpty(dateEntry.getSignatureImg()) && !dateEntry.getSignatureImg().startsWith("http")) {
                upFileList.add(new UpFile(dateEntry.getSignatureImg(), "IMG3_"));
            }
            // The form snapshot from saveViewToImage goes as IMG4_ whenever it is set, with no
            // "http" check; saveViewToImage runs just before this request is sent.
            if (!TextUtils.isEmpty(dateEntry.getAllImg())) {
                upFileList.add(new UpFile(dateEntry.getAllImg(), "IMG4_"));
            }
            // With nothing to send, a ResultJson with code 0 is returned instead of calling the
            // server, so onSuccess still shows the success mark. Example: a modify where all four
            // photos are "http" values and the snapshot could not be saved leaves the list empty.
            if (upFileList.size() > 0) {
                // Files are uploaded under the ship number currently in the form.
                return mRequestManager.uploadDeviceInstallFile("LocationService/UploadShipImgs", et_ship_id.getText().toString(), upFileList, String.class);
            } else {
                ResultJson resultJson = new ResultJson();
                resultJson.setCode(0);
                return resultJson;
            }
        } else if (code == CommConstants.NET_GET_SHIP_TYPE) {
            return mRequestManager.postResultSyncNoHead("LocationService/api.Servlet?method=GetShipType", "", Object.class);
        }
        return super.doInBackground(code, parameter);
    }

    @Override
    public void onSuccess(int code, Object result) {
        super.onSuccess(code, result);
        if (code == CommConstants.NET_GET_SHIP_TYPE) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                // The picker is built from this response before shipTypeList is rebuilt, so the
                // very first response, with the list still null, never opens it.
                if (shipTypeList != null) {
                    showShipType(resultJson.getData().toString());
                }

                shipTypeList = new ArrayList<>();
                // The data's text form is parsed as braces around comma-separated id=name pairs.
                // Example: "{7=A, 9=B}" loses its braces, splits into "7=A" and " 9=B", and gives
                // ids "7" and "9" once spaces are removed, with names "A" and "B".
                String dateStr = resultJson.getData().toString();
                dateStr = dateStr.substring(1, dateStr.length() - 1);
                String[] dates = dateStr.split(",");
                for (String date : dates) {
                    String[] da = date.split("=");
                    ShipType shipType = new ShipType();
                    shipType.setId(da[0].replace(" ", ""));
                    shipType.setName(da[1]);
                    shipTypeList.add(shipType);
                }

                // A restored draft with a type id gets its shown type text replaced by the
                // matching name; if readDataAll has not run yet, dateEntry is still null and this
                // step is skipped.
                if (dateEntry != null && !TextUtils.isEmpty(dateEntry.getTypeId())) {
                    setShipType(dateEntry.getTypeId());
                }
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (code == CommConstants.NET_GET_SHIP_INFO) {
            ResultListJson resultJson = (ResultListJson) result;
            if (resultJson.getCode() == 0) {
                showShipList(resultJson.getData());
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (code == CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO) {
            ResultListJson resultJson = (ResultListJson) result;
            if (resultJson.getCode() == 0) {
                if (resultJson.getData() != null && resultJson.getData().size() > 0) {
                    // An existing ship that already has a deviceId is refused. One without a device
                    // is modified (NET_AMEND_SHIP_INFO), and a ship number the server does not know
                    // is added (NET_ADD_SHIP_INFO).
                    if (((Ship) resultJson.getData().get(0)).getDeviceId() != null) {
                        NToast.shortToast(this, "该船舶已绑定设备，请检查！");
                    } else {
                        request(CommConstants.NET_AMEND_SHIP_INFO);
                    }
                } else {
                    request(CommConstants.NET_ADD_SHIP_INFO);
                }
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (code == CommConstants.NET_ADD_SHIP_INFO) {
            ResultJson resultJson = (ResultJson) result;
            // Add and modify both lead to the same two steps: a snapshot of the form is saved
            // locally, then the photos are uploaded (NET_UPLOAD_IMG_DEVICE_INSTALL).
            if (resultJson.getCode() == 0) {
                NToast.shortToast(mContext, "设备安装成功");
                // saveViewToImage runs before the upload request, so the snapshot path is already
                // in dateEntry when doInBackground collects the IMG4_ file.
                saveViewToImage();
                request(CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL);
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (code == CommConstants.NET_AMEND_SHIP_INFO) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(mContext, "设备修改成功");
                saveViewToImage();
                request(CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL);
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        } else if (code == CommConstants.NET_UPLOAD_IMG_DEVICE_INSTALL) {
            ResultJson resultJson = (ResultJson) result;
            // Only a successful upload shows the success mark; the form stays filled for further
            // edits.
            if (resultJson.getCode() == 0) {
                iv_install_result.setImageResource(R.mipmap.result_succ);
                iv_install_result.setVisibility(View.VISIBLE);
            } else {
                NToast.shortToast(mContext, resultJson.getMessage());
            }
        }
    }

    @Override
    public void onFailure(int code, int state, Object errMsg) {
        if (code == CommConstants.NET_GET_SHIP_INFO) {
            // A failed search makes the header text clickable again before the base class handles
            // the failure.
            mHeadRightText.setClickable(true);

        }
        super.onFailure(code, state, errMsg);
    }

    /**
     * Puts a prefix before the last path segment. Example: "/a/b/c.jpg" with "IMG0_" gives
     * "IMG0_c.jpg"; a path with no "/" gives index -1, so the whole trimmed path is kept.
     */
    private String getNameByPath(String path, String head) {
        path = path.trim();
        int index = path.lastIndexOf("/");
        String name = path.substring(index + 1);
        return head + name;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        PermissionsIntroDialog.hideDialog();
        if (requestCode == 100) {
            Intent intent = new Intent(this, ScanCodeActivity.class);
            intent.putExtra("type", 1);
            startActivityForResult(intent, CODE_DEVICE);
        } else if (requestCode == 101) {
            getLocation();
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        PermissionsIntroDialog.hideDialog();
        if (requestCode == 100) {
            NToast.shortToast(mContext, "授权被拒绝无法执行");
        } else if (requestCode == 101) {
            NToast.shortToast(this, "GPS定位权限被拒绝");
        }
    }

    /**
     * Opens the camera only when both camera and storage are granted. Otherwise at most one
     * permission is requested per tap, camera before storage, and nothing in this method opens the
     * camera after a grant.
     */
    private void checkPermissionAndCamera() {
        int hasCameraPermission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.CAMERA);
        int hasExternalStoragePermission = ContextCompat.checkSelfPermission(getApplication(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasCameraPermission == PackageManager.PERMISSION_GRANTED &&
                hasExternalStoragePermission == PackageManager.PERMISSION_GRANTED) {
            //有权限，调起相机拍照。
            openCamera();
        }
        //没有权限，申请权限。
        if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSION_CAMERA_REQUEST_CODE);
        } else if (hasExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_REQUEST_CODE);
        }
    }

    /**
     * Stops without notice when no app can take a picture or the output file cannot be created;
     * mPhotoPath then keeps its earlier value.
     */
    private void openCamera() {
        // Ensure that there's a camera activity to handle the intent
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                mPhotoPath = photoFile.getAbsolutePath();
                // The authority must match a FileProvider declared for this package as the package
                // name plus ".fileprovider", or getUriForFile throws.
                Uri photoURI = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                // The write grant lets the camera app store the photo through the content URI.
                takePictureIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                startActivityForResult(takePictureIntent, CAMERA_REQUEST_CODE);
            }
        }
    }

    /**
     * Create file with current timestamp name, or null if the storage is not mounted
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // The name has one-second resolution, so two captures within the same second get the same
        // file name.
        String fileName = String.format("JPEG_%s.jpg", timeStamp);

        // mkdir creates only the last folder level, and its result is not checked.
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdir();
        }
        File image = new File(storageDir, fileName);

        // Unmounted external storage yields null, which openCamera treats as having no file.
        String state = EnvironmentCompat.getStorageState(image);
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            return null;
        }
        return image;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try {
            if (requestCode == CAMERA_REQUEST_CODE) {
                if (resultCode == RESULT_OK && mPhotoPath != null) {
                    // Compresses into an install folder named by the draft's ship id under
                    // FileUtils' app path. ignoreBy(100) is Luban's size threshold in kilobytes
                    // below which a photo is passed through uncompressed.
                    Luban.with(this)
                            .load(mPhotoPath)
                            .ignoreBy(100)
                            .setTargetDir(FileUtils.initPath(FileUtils.initPath(FileUtils.initPath(this) + "/install/") + dateEntry.getShipId()))
                            .filter(new CompressionPredicate() {
                                @Override
                                public boolean apply(String path) {
                                    // Empty paths and GIF files are excluded from compression.
                                    return !(TextUtils.isEmpty(path) || path.toLowerCase().endsWith(".gif"));
                                }
                            })
                            .setCompressListener(new OnCompressListener() {
                                @Override
                                public void onStart() {

                                }

                                @Override
                                public void onSuccess(File file) {
                                    // The compressed path replaces the path of the slot chosen by
                                    // selectImgType, so retaking a photo overwrites that slot only
                                    // and a draft is created first if none exists.
                                    String imgFilePath = file.getPath();
                                    if (dateEntry == null) {
                                        dateEntry = new DateEntry();
                                    }
                                    if (selectImgType == 0) {
                                        dateEntry.setInstallImg(imgFilePath);
                                        ImageUtil.setImageShowNoCache(mContext, imgFilePath, iv_install);
                                    } else if (selectImgType == 1) {
                                        dateEntry.setShipownerImg(imgFilePath);
                                        ImageUtil.setImageShowNoCache(mContext, imgFilePath, iv_shipowner);
                                    } else {
                                        dateEntry.setAndImg(imgFilePath);
                                        ImageUtil.setImageShowNoCache(mContext, imgFilePath, iv_ship_and_shipowner);
                                    }
                                }

                                @Override
                                public void onError(Throwable e) {
                                    NToast.shortToast(mContext, "压缩图片时出错，请重试");
                                }
                            }).launch();
                }
            } else if (requestCode == RESULERT_SIGNATURE) {
                // The signature screen returns the saved image path in the "DateSignatureBitmap"
                // extra; a result without data changes nothing.
                if (data != null) {
                    String imageStr = data.getStringExtra("DateSignatureBitmap");
                    if (dateEntry == null) {
                        dateEntry = new DateEntry();
                    }
                    dateEntry.setSignatureImg(imageStr);
                    ImageUtil.setImageShowNoCache(mContext, imageStr, iv_signature);
                }
            } else if (resultCode == CommConstants.RESULT_SCAN_CODE_IMEI) {
                if (data != null)
                    et_imei_id.setText(data.getStringExtra("value"));
            }
        } catch (Exception e) {
            // Any exception while handling a result is printed and that result is dropped.
            e.printStackTrace();
        }
    }

    /**
     * Runs the delayed work of readDataAll and readData on the main thread.
     */
    private Handler mHandler;
    /**
     * Null until the first successful NET_GET_SHIP_TYPE; whether it is null decides if a type
     * response opens the picker.
     */
    private List<ShipType> shipTypeList;

    /**
     * Parses the same id=name text as onSuccess into a fresh list, closes any open
     * EditCollectionPopupWindow and shows a new one below the type field. Picking an entry stores
     * its id and name in dateEntry, shows the name and closes the popup. An empty string only
     * shows a toast.
     */
    private void showShipType(String dateStr) {
        try {
            if (TextUtils.isEmpty(dateStr)) {
                NToast.shortToast(this, "未获取到船舶类型");
                return;
            }
            List<ShipType> shipTypes = new ArrayList<>();

            dateStr = dateStr.substring(1, dateStr.length() - 1);
            String[] dates = dateStr.split(",");
            for (String date : dates) {
                String[] da = date.split("=");
                ShipType shipType = new ShipType();
                shipType.setId(da[0].replace(" ", ""));
                shipType.setName(da[1]);
                shipTypes.add(shipType);
            }
            EditCollectionPopupWindow.setDismiss();
            EditCollectionPopupWindow editCollectionPopupWindow = new EditCollectionPopupWindow(mContext, getResources().getDimension(R.dimen.dp_180), getResources().getDimension(R.dimen.dp_120), 1);
            editCollectionPopupWindow.setAdapterNewData(shipTypes);
            editCollectionPopupWindow.setAdapterLister((position, index, object) -> {
                ShipType shipType = (ShipType) object;
                if (dateEntry == null) {
                    dateEntry = new DateEntry();
                }
                dateEntry.setTypeId(shipType.getId());
                dateEntry.setShipTypeName(shipType.getName());
                et_ship_type.setText(shipType.getName());
                EditCollectionPopupWindow.setDismiss();
            });
            editCollectionPopupWindow.showAsDropDown(et_ship_type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the form from a ship picked in the search list; empty server values leave the current
     * field text in place. Setting et_ship_id first lets the text watcher blank the previews
     * before the ship's own images are loaded.
     */
    private void setShip(Ship shipsBean) {
        if (shipsBean != null) {
            et_ship_id.setText(shipsBean.getShipNo());

            if (!TextUtils.isEmpty(shipsBean.getShipOwner()))
                et_name.setText(shipsBean.getShipOwner());
            if (!TextUtils.isEmpty(shipsBean.getPhoneNo()))
                et_mobile.setText(shipsBean.getPhoneNo() + "");
            if (!TextUtils.isEmpty(shipsBean.getDeviceId()))
                et_imei_id.setText(shipsBean.getDeviceId());
            if (!TextUtils.isEmpty(shipsBean.getIdentityCardNo()))
                et_id_card.setText(shipsBean.getIdentityCardNo());
            if (!TextUtils.isEmpty(shipsBean.getContacts()))
                et_emergency_contact.setText(shipsBean.getContacts());
            if (!TextUtils.isEmpty(shipsBean.getContactsPhoneNo()))
                et_emergency_mobile.setText(shipsBean.getContactsPhoneNo());
            if (!TextUtils.isEmpty(shipsBean.getShipNo()) && !TextUtils.isEmpty(shipsBean.getTypeId())) {
                setShipType(shipsBean.getTypeId());
            }

            // Only the first stored list entry, if any, is written back as the single current
            // draft; the loop leaves after one pass.
            List<DateEntry> dateEntryList = DateEntryUtils.readDateEntryListInfo(mContext);
            if (dateEntryList != null && dateEntryList.size() > 0) {
                for (DateEntry dEntry : dateEntryList) {
                    DateEntryUtils.saveDateEntryInfo(mContext, dEntry);
                    break;
                }
            }

            if (dateEntry == null) {
                dateEntry = new DateEntry();
            }
            // Image paths are emptied even when the text watcher did not clear them, so a previous
            // ship's photo paths do not stay on this ship unless its appendix sets them.
            dateEntry.setInstallImg("");
            dateEntry.setShipownerImg("");
            dateEntry.setAndImg("");
            dateEntry.setSignatureImg("");

            Map<String, String> appendix = shipsBean.getAppendix();

            // Backgrounds, not image contents, are set white here; the images themselves are
            // replaced by the appendix loop or left as the text watcher set them.
            iv_install.setBackgroundResource(R.color.white);
            iv_shipowner.setBackgroundResource(R.color.white);
            iv_ship_and_shipowner.setBackgroundResource(R.color.white);
            iv_signature.setBackgroundResource(R.color.white);

            // Keys are matched by prefix: IMG0_ install, IMG1_ shipowner, IMG2_ or IMG7_ combined,
            // IMG3_ or IMG8_ signature, and other keys are ignored. An empty key ends the whole
            // method, so later entries are not read.
            if (appendix != null && appendix.size() > 0) {
                for (Map.Entry<String, String> entry : appendix.entrySet()) {
                    if (TextUtils.isEmpty(entry.getKey())) {
                        return;
                    }
                    if (entry.getKey().startsWith("IMG0_")) {
                        dateEntry.setInstallImg(entry.getValue());
                        ImageUtil.setImageShow(DeviceInstallationActivity.this, entry.getValue(), iv_install);
                    } else if (entry.getKey().startsWith("IMG1_")) {
                        dateEntry.setShipownerImg(entry.getValue());
                        ImageUtil.setImageShow(DeviceInstallationActivity.this, entry.getValue(), iv_shipowner);
                    } else if (entry.getKey().startsWith("IMG2_") || entry.getKey().startsWith("IMG7_")) {
                        dateEntry.setAndImg(entry.getValue());
                        ImageUtil.setImageShow(DeviceInstallationActivity.this, entry.getValue(), iv_ship_and_shipowner);
                    } else if (entry.getKey().startsWith("IMG3_") || entry.getKey().startsWith("IMG8_")) {
                        dateEntry.setSignatureImg(entry.getValue());
                        ImageUtil.setImageShow(DeviceInstallationActivity.this, entry.getValue(), iv_signature);
                    }
                }
            }
        }
    }

    /**
     * The raw id is shown first and replaced by the matching name only when shipTypeList is
     * loaded; otherwise the id stays visible until the type response reaches onSuccess and calls
     * this again with the draft's type id.
     */
    private void setShipType(String typeId) {
        if (dateEntry == null) {
            dateEntry = new DateEntry();
        }
        dateEntry.setTypeId(typeId);
        et_ship_type.setText(typeId);

        if (shipTypeList != null && shipTypeList.size() > 0) {
            for (ShipType shipType : shipTypeList) {
                if (shipType.getId().equals(typeId)) {
                    et_ship_type.setText(shipType.getName());
                    dateEntry.setShipTypeName(et_ship_type.getText().toString());
                    break;
                }
            }
        }
    }

    /**
     * Shared by all seven text fields. Any focus change moves the cursor to the end and hides the
     * success mark; on focus loss it checks that the id card is not empty, both phone numbers with
     * RegularCheckUtils.isMobileNO when given, and the IMEI length. A failed check only shows a
     * toast and neither keeps focus nor clears the text.
     */
    View.OnFocusChangeListener focusChangeListener = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            try {
                EditText editText = (EditText) findViewById(v.getId());
                editText.setSelection(editText.getText().length());
                iv_install_result.setImageResource(0);
                iv_install_result.setVisibility(View.GONE);
                String content = editText.getText().toString();
                if (!hasFocus) {
                    if (v.getId() == et_id_card.getId()) {
                        if (TextUtils.isEmpty(content)) {
                            NToast.shortToast(DeviceInstallationActivity.this, "证件号为空，请重新输入");
                            return;
                        }
                    }
                    if (v.getId() == et_mobile.getId()) {
                        if (!TextUtils.isEmpty(content)) {
                            if (!RegularCheckUtils.isMobileNO(content)) {
                                NToast.shortToast(DeviceInstallationActivity.this, "联系电话格式不正确，请重新输入");
                                return;
                            }
                        }
                    }
                    if (v.getId() == et_emergency_mobile.getId()) {
                        if (!TextUtils.isEmpty(content)) {
                            if (!RegularCheckUtils.isMobileNO(content)) {
                                NToast.shortToast(DeviceInstallationActivity.this, "紧急联系电话格式不正确，请重新输入");
                                return;
                            }
                        }
                    }
                    if (v.getId() == et_imei_id.getId()) {
                        if (!TextUtils.isEmpty(content)) {
                            // Lengths 13 to 19 pass; for example 15 digits pass and 12 digits
                            // fail. Input is already capped at 19 digits by the filter set in
                            // initView.
                            if (content.length() < 13 || content.length() > 19) {
                                NToast.shortToast(DeviceInstallationActivity.this, "设备IMEI格式不正确，请重新输入");
                                return;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Ship number last picked from the search list.
     */
    private String selectedShipNo = "";

    /**
     * Formats the current time with the given pattern; if the pattern is rejected, a fixed pattern
     * string is returned rather than a formatted date.
     */
    private String getNowDay(String format) {
        try {
            Date date = new Date(System.currentTimeMillis());
            SimpleDateFormat dateFormat = new SimpleDateFormat(format);
            return dateFormat.format(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "yyyy年MM月dd日";
    }

    private void complete() {
        // Checks run in order and stop at the first failure, so only one toast is shown per tap.
        // NET_GET_SHIP_INFO_BY_SHIP_NO is only sent when every check passes.
        String imeiStr = et_imei_id.getText().toString();
        String shipIdStr = et_ship_id.getText().toString();
        String accountStr = et_name.getText().toString();
        String cardIdStr = et_id_card.getText().toString();
        String mobileStr = et_mobile.getText().toString();
        String contactStr = et_emergency_contact.getText().toString();
        String contactMobileStr = et_emergency_mobile.getText().toString();
        // IMEI and ship number are checked first, then a ship type must be chosen: a draft with
        // neither type id nor type name stops here.
        if (TextUtils.isEmpty(imeiStr)) {
            NToast.shortToast(this, "请输入IMEI码");
        } else if (TextUtils.isEmpty(shipIdStr)) {
            NToast.shortToast(this, "请输入船名号");
        } else if (dateEntry == null) {
            NToast.shortToast(this, "请选择船舶类型");
        } else if (dateEntry != null && TextUtils.isEmpty(dateEntry.getTypeId()) && TextUtils.isEmpty(dateEntry.getShipTypeName())) {
            NToast.shortToast(this, "请选择船舶类型");
        } else if (!(dateEntry.getTypeId().equals("1002") || dateEntry.getTypeId().equals("1007") || dateEntry.getTypeId().equals("1008"))) {
            if (TextUtils.isEmpty(accountStr)) {
                NToast.shortToast(this, "请输入船主姓名");
            } else if (TextUtils.isEmpty(cardIdStr)) {
                NToast.shortToast(this, "请输入证件号码");
            } else if (TextUtils.isEmpty(mobileStr)) {
                NToast.shortToast(this, "请输入联系方式");
            } else if (TextUtils.isEmpty(contactStr)) {
                NToast.shortToast(this, "请输入紧急联系人");
            } else if (TextUtils.isEmpty(contactMobileStr)) {
                NToast.shortToast(this, "请输入紧急联系电话");
            } else if (TextUtils.isEmpty(cardIdStr)) {
                NToast.shortToast(this, "证件号为空，请输入");
            } else if (!TextUtils.isEmpty(mobileStr) && !RegularCheckUtils.isMobileNO(mobileStr)) {
                NToast.shortToast(this, "联系电话格式不正确，请重新输入");
            } else if (!TextUtils.isEmpty(contactMobileStr) && !RegularCheckUtils.isMobileNO(contactMobileStr)) {
                NToast.shortToast(this, "紧急联系电话格式不正确，请重新输入");
            } else if (TextUtils.isEmpty(dateEntry.getInstallImg())) {
                NToast.shortToast(this, "请拍摄船主与设备照");
            } else if (TextUtils.isEmpty(dateEntry.getShipownerImg())) {
                NToast.shortToast(this, "请拍摄设备号与船舷号");
            } else if (TextUtils.isEmpty(dateEntry.getAndImg())) {
                NToast.shortToast(this, "请拍摄设备安装照");
            } else if (TextUtils.isEmpty(dateEntry.getSignatureImg())) {
                NToast.shortToast(this, "请进行船主签名");
            } else {
                //进行网络请求
                LoadDialog.show(this);
                request(CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO);
            }
        } else if (TextUtils.isEmpty(cardIdStr)) {
            NToast.shortToast(this, "证件号为空，请输入");
        } else if (!TextUtils.isEmpty(mobileStr) && !RegularCheckUtils.isMobileNO(mobileStr)) {
            NToast.shortToast(this, "联系电话格式不正确，请重新输入");
        } else if (!TextUtils.isEmpty(contactMobileStr) && !RegularCheckUtils.isMobileNO(contactMobileStr)) {
            NToast.shortToast(this, "紧急联系电话格式不正确，请重新输入");
        } else if (TextUtils.isEmpty(dateEntry.getInstallImg())) {
            NToast.shortToast(this, "请拍摄船主与设备照");
        } else if (TextUtils.isEmpty(dateEntry.getShipownerImg())) {
            NToast.shortToast(this, "请拍摄设备号与船舷号");
        } else if (TextUtils.isEmpty(dateEntry.getAndImg())) {
            NToast.shortToast(this, "请拍摄设备安装照");
        } else if (TextUtils.isEmpty(dateEntry.getSignatureImg())) {
            NToast.shortToast(this, "请进行船主签名");
        } else {
            //进行网络请求
            LoadDialog.show(this);
            request(CommConstants.NET_GET_SHIP_INFO_BY_SHIP_NO);
        }

    }

    /**
     * Created on the first non-empty result with the search row's width at that moment, then
     * reused.
     */
    SearchListWindow<Ship> searchPopWindow;

    /**
     * Shows ship search results below the search row, and an empty or null list shows a toast.
     * Picking a ship fills the form through setShip and puts its number in the search box; the
     * history list is closed so only one list is open.
     */
    private void showShipList(List<Ship> list) {
        try {
            if (list == null || list.size() == 0) {
                NToast.shortToast(this, "未获取到船舶信息");
                return;
            }

            if (searchPopWindow == null) {
                searchPopWindow = new SearchListWindow<>(this, ll_search.getWidth(), new SearchListWindow.OnSelectListener() {
                    @Override
                    public void onSelectItem(Object selectItem) {
                        Ship ship = (Ship) selectItem;
                        selectedShipNo = ship.getShipNo();
                        setShip(ship);
                        et_search.setText(ship.getShipNo());
                    }
                });
            }
            searchPopWindow.setNewList(list);
            searchPopWindow.showAsDropDown(ll_search);

            if (searchHistoryPopWindow != null && searchHistoryPopWindow.isShowing()) {
                searchHistoryPopWindow.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dropdown arrow and scan icon are removed while the layout is drawn to a bitmap, so the
     * snapshot shows only form content, then both are put back. Bounds are set on the arrow
     * because setCompoundDrawables draws a drawable only with bounds set.
     */
    private void saveViewToImage() {
        try {
            Drawable drawable = getResources().getDrawable(R.mipmap.icon_dropdown);
            drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
            et_ship_type.setCompoundDrawables(null, null, null, null);
            iv_scan.setVisibility(View.GONE);
            Bitmap bitmap = ImageUtil.changeViewToBitmap(device_installation_ll);
            et_ship_type.setCompoundDrawables(null, null, drawable, null);
            iv_scan.setVisibility(View.VISIBLE);

            //先建文件夹再保存图片
            String filePath = FileUtils.initPath(FileUtils.initPath(this) + File.separator +
                    getNowDay("yyyy-MM-dd")) + File.separator;
            String picName = dateEntry.getAllName() + "-" + DateUtils.getNowTime().getTime();

            //返回文件路径
            String resultFilePath = FileUtils.savePhoto(bitmap, filePath, picName);

            // Kept in the draft so the upload includes it as IMG4_ and coverSameShipId can compare
            // against it.
            dateEntry.setAllImg(resultFilePath);
            saveImage(resultFilePath);
        } catch (Exception e) {
            // Any failure while drawing or saving shows a retry toast; onSuccess still sends the
            // upload request afterwards.
            e.printStackTrace();
            NToast.shortToast(mContext, "生成图片失败，请重试");
        }
    }

    /**
     * Scans every file in the snapshot's folder so the gallery lists them. The toast appears only
     * when the callback reports this snapshot's own path, and it is posted to the UI thread
     * because scan callbacks arrive on another thread.
     */
    private void scanFile(final File file) {
        try {
            File folder = file.getParentFile();
            if (folder.isDirectory()) {
                File[] files = folder.listFiles();
                String[] filePath = new String[files.length];
                for (int i = 0, len = files.length; i < len; i++) {
                    File f = files[i];
                    String path = f.getAbsolutePath();
                    filePath[i] = path;
                }
                MediaScannerConnection.scanFile(mContext, filePath, null, new MediaScannerConnection.OnScanCompletedListener() {

                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                        final boolean isOwnFile = file.toString().equals(path);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isOwnFile) {
                                    NToast.longToast(mContext, "图片已保存到" + file.getParentFile());
                                }
                            }
                        });
                    }
                });
            }
        } catch (Exception e) {
            // A failure shows where the file is and finishes the activity.
            e.printStackTrace();
            NToast.longToast(mContext, "系统图库更新失败，请到" + file.getAbsolutePath() + "查看");
            finish();
        }
    }

    /**
     * Replaces any stored entry for the current ship number with the current draft, then saves the
     * whole list; the gallery is updated only after a successful save.
     */
    private void saveImage(String filePath) {
        List<DateEntry> dateEntryList = DateEntryUtils.readDateEntryListInfo(mContext);
        coverSameShipId(dateEntryList, dateEntry);
        dateEntryList.add(dateEntry);

        boolean saved = DateEntryUtils.saveDateEntryListInfo(mContext, dateEntryList);
        if (saved) {
            scanFile(new File(filePath));
        } else {
            NToast.longToast(mContext, "保存图片失败，请重试");
        }
    }

    /**
     * Each entry whose ship id equals the form's ship number is removed, and its snapshot file is
     * deleted when its path differs from the new draft's snapshot. Errors are printed and leave
     * the list as it stands.
     */
    private void coverSameShipId(List<DateEntry> dateEntryList, DateEntry newDataEntry) {
        try {
            String shipId = et_ship_id.getText().toString();
            if (dateEntryList != null && dateEntryList.size() > 0) {
                for (DateEntry dEntry : dateEntryList) {
                    if (dEntry.getShipId().equals(shipId)) {
                        dateEntryList.remove(dEntry);
                        if (!dEntry.getAllImg().equals(newDataEntry.getAllImg())) {
                            File file = new File(dEntry.getAllImg());
                            if (file.exists()) {
                                file.delete();
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends message 1 once a second so timerHandler can refresh the clock, until onDestroy
     * interrupts it.
     */
    class TimeThread extends Thread {
        @Override
        public void run() {
            do {
                try {
                    Thread.sleep(1000);
                    Message msg = new Message();
                    msg.what = 1;
                    timerHandler.sendMessage(msg);
                } catch (InterruptedException e) {
                    break;
                }
            } while (true);
        }
    }

    /**
     * After another second, shows the four images of the given entry, or of the stored draft when
     * null: "http" values through setImageShow and local paths through setImageShowNoCache. It
     * then copies the four paths into the field dateEntry, which inside the runnable is shadowed
     * by a local of the same name.
     */
    private void readData(DateEntry dateEnt) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    DateEntry dateEntry = null;
                    if (dateEnt != null) {
                        dateEntry = dateEnt;
                    } else {
                        dateEntry = DateEntryUtils.readDateEntryInfo(DeviceInstallationActivity.this);
                    }
                    if (dateEntry == null) return;

                    String installImgPath = dateEntry.getInstallImg();
                    String shipOwnerImgPath = dateEntry.getShipownerImg();
                    String andImgPath = dateEntry.getAndImg();
                    String signatureImgPath = dateEntry.getSignatureImg();

                    if (!TextUtils.isEmpty(installImgPath)) {
                        if (installImgPath.startsWith("http")) {
                            ImageUtil.setImageShow(DeviceInstallationActivity.this, installImgPath, iv_install);
                        } else {
                            ImageUtil.setImageShowNoCache(DeviceInstallationActivity.this, installImgPath, iv_install);
                        }
                    }
                    if (!TextUtils.isEmpty(shipOwnerImgPath)) {
                        if (shipOwnerImgPath.startsWith("http")) {
                            ImageUtil.setImageShow(DeviceInstallationActivity.this, shipOwnerImgPath, iv_shipowner);
                        } else {
                            ImageUtil.setImageShowNoCache(DeviceInstallationActivity.this, shipOwnerImgPath, iv_shipowner);
                        }
                    }
                    if (!TextUtils.isEmpty(andImgPath)) {
                        if (andImgPath.startsWith("http")) {
                            ImageUtil.setImageShow(DeviceInstallationActivity.this, andImgPath, iv_ship_and_shipowner);
                        } else {
                            ImageUtil.setImageShowNoCache(DeviceInstallationActivity.this, andImgPath, iv_ship_and_shipowner);
                        }
                    }
                    if (!TextUtils.isEmpty(signatureImgPath)) {
                        if (signatureImgPath.startsWith("http")) {
                            ImageUtil.setImageShow(DeviceInstallationActivity.this, signatureImgPath, iv_signature);
                        } else {
                            ImageUtil.setImageShowNoCache(DeviceInstallationActivity.this, signatureImgPath, iv_signature);
                        }
                    }

                    // With readDataAll passing the field itself, these copies write each path back
                    // onto the same object. Any exception in the runnable is dropped without a
                    // trace.
                    DeviceInstallationActivity.this.dateEntry.setInstallImg(dateEntry.getInstallImg());
                    DeviceInstallationActivity.this.dateEntry.setShipownerImg(dateEntry.getShipownerImg());
                    DeviceInstallationActivity.this.dateEntry.setAndImg(dateEntry.getAndImg());
                    DeviceInstallationActivity.this.dateEntry.setSignatureImg(dateEntry.getSignatureImg());
                } catch (Exception e) {
                }
            }
        }, 1000);
    }

    /**
     * One second after being posted, replaces the draft with the stored one, or a new empty one,
     * and fills the form from it. Setting et_ship_id to the draft's own number keeps its image
     * paths, since the text watcher sees equal values. The user name comes from the current user,
     * and readData shows the images a second later.
     */
    private void readDataAll() {
        try {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dateEntry = DateEntryUtils.readDateEntryInfo(DeviceInstallationActivity.this);
                    if (dateEntry == null) {
                        dateEntry = new DateEntry();
                    }
                    et_imei_id.setText(dateEntry.getImeiId());
                    et_ship_id.setText(dateEntry.getShipId());
                    et_name.setText(dateEntry.getAccount());
                    et_id_card.setText(dateEntry.getCardId());
                    et_mobile.setText(dateEntry.getMobile());
                    et_emergency_contact.setText(dateEntry.getContact());
                    et_emergency_mobile.setText(dateEntry.getContactMobile());

                    tv_user_id.setText(JiMiUserManager.getInstance().getCurrentUser().getUserName());
                    et_ship_type.setText(dateEntry.getShipTypeName());

                    readData(dateEntry);
                }
            }, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts a new empty draft and empties the fields and previews; the clock, position line and
     * search box keep their content.
     */
    private void cleanData() {
        dateEntry = new DateEntry();
        et_imei_id.setText("");
        et_ship_id.setText("");
        et_name.setText("");
        et_id_card.setText("");
        et_mobile.setText("");
        et_emergency_contact.setText("");
        et_emergency_mobile.setText("");
        et_ship_type.setText("");

        iv_install.setImageResource(R.color.white);
        iv_shipowner.setImageResource(R.color.white);
        iv_ship_and_shipowner.setImageResource(R.color.white);
        iv_signature.setImageResource(R.color.white);
    }

    /**
     * Copies the form text into the draft, sets allName to the ship number and stores it as the
     * current draft. Type and image paths are already kept in dateEntry; a null draft throws here
     * and nothing is saved.
     */
    private void saveData() {
        try {
            String imeiStr = et_imei_id.getText().toString();
            String shipIdStr = et_ship_id.getText().toString();
            String accountStr = et_name.getText().toString();
            String cardIdStr = et_id_card.getText().toString();
            String mobileStr = et_mobile.getText().toString();
            String contactStr = et_emergency_contact.getText().toString();
            String contactMobileStr = et_emergency_mobile.getText().toString();

            dateEntry.setImeiId(imeiStr);
            dateEntry.setShipId(shipIdStr);
            dateEntry.setAccount(accountStr);
            dateEntry.setCardId(cardIdStr);
            dateEntry.setMobile(mobileStr);
            dateEntry.setContact(contactStr);
            dateEntry.setContactMobile(contactMobileStr);
            dateEntry.setAllName(et_ship_id.getText().toString());

            DateEntryUtils.saveDateEntryInfo(mContext, dateEntry);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onPause() {
        // Opening the camera, signature or scanner screen pauses this one, so the draft is stored
        // before any of them returns. Glide's memory cache is then cleared.
        super.onPause();
        try {
            saveData();
            Glide.get(mContext).clearMemory();
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Interrupting ends the TimeThread loop during its sleep.
        timeThread.interrupt();
    }

    /**
     * History popup created once with skey and reused.
     */
    SearchListWindow<String> searchHistoryPopWindow;

    /**
     * Reloads the history from preferences each time. Picking an entry fills the search box and
     * runs the same click path as the search icon. With isShow false only the list contents are
     * refreshed.
     */
    private void initHistoryData(boolean isShow) {
        histories = SharedPrefrenceHelper.getListStringValue(this, skey);
        if (histories == null) {
            histories = new ArrayList<>();
        }
        if (searchHistoryPopWindow == null) {
            searchHistoryPopWindow = new SearchListWindow<>(this, ll_search.getWidth(), new SearchListWindow.OnSelectListener() {
                @Override
                public void onSelectItem(Object selectItem) {
                    String shipId = selectItem.toString();
                    et_search.setText(shipId);
                    onClick(iv_search_et);
                }
            }, skey);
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
     * Moves the key to the front and keeps ten entries at most. Example: history [B, A, C] with
     * key A becomes [A, B, C]; ten entries plus a new key make eleven and index 10, the oldest, is
     * dropped. An empty key is ignored.
     */
    private void saveHistorySearch(String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }

        histories = SharedPrefrenceHelper.getListStringValue(this, skey);
        List<String> tempHistories = new ArrayList<>();
        for (String k : histories) {
            if (!k.equals(key)) {
                tempHistories.add(k);
            }
        }
        tempHistories.add(0, key);
        if (tempHistories.size() > 10) {
            tempHistories.remove(10);
        }

        SharedPrefrenceHelper.storeListStringValue(this, skey, tempHistories);
        initHistoryData(false);
    }

    /**
     * Request code for the IMEI scanner.
     */
    private static final int CODE_DEVICE = 0x0E;
    /**
     * Request code used when opening location settings.
     */
    private static final int PRIVATE_CODE = 0x523;
    /**
     * Preference key for the search history list.
     */
    private static final String skey = "DeviceInstallSearch";

    /**
     * Created on the main thread, so it updates tv_date_time there. That text is sent as regDate
     * in NET_ADD_SHIP_INFO and NET_AMEND_SHIP_INFO.
     */
    private Handler timerHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                // Set on each tick, so the regDate sent on submit trails the real time by under a
                // second.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String currDate = sdf.format(new Date(System.currentTimeMillis()));
                tv_date_time.setText(currDate);
            }
        }
    };


    //--------------------------------------GPS
    public void showGPSContacts() {
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //判断GPS是否正常启动
        if (!lm.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            NToast.shortToast(this, "系统检测到未开启GPS定位服务,请开启");
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivityForResult(intent, PRIVATE_CODE);
            return;
        }
        if (Build.VERSION.SDK_INT >= 23) {
            if (EasyPermissions.hasPermissions(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                LoadDialog.show(this);
                getLocation();
            } else {
                PermissionsIntroDialog.showDialog(this, "位置权限使用说明", "用于帮助您在地图上展示您的当前位置以及提供附近相关的地点信息。");
                EasyPermissions.requestPermissions(this, "GPS定位权限", 101, Manifest.permission.ACCESS_FINE_LOCATION);
            }
        } else {
            LoadDialog.show(this);
            getLocation();
        }
    }

    /**
     * Needs fine or coarse permission. Among enabled providers it keeps the last known location
     * with the smallest accuracy radius. Example: GPS at 5 m and network at 30 m gives the GPS
     * one. No location at all passes null, which only dismisses the dialog.
     */
    private void getLocation() {
        if (ActivityCompat.checkSelfPermission(DeviceInstallationActivity.this, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(DeviceInstallationActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // 获取所有可用的位置提供器，取精度最高的最后已知位置
        List<String> providers = lm.getProviders(true);
        Location location = null;
        for (String provider : providers) {
            Location l = lm.getLastKnownLocation(provider);
            if (l == null) {
                continue;
            }
            if (location == null || l.getAccuracy() < location.getAccuracy()) {
                location = l;
            }
        }
        updateLocation(location);
    }

    /**
     * Posts to the UI thread and always dismisses the loading dialog; a null location leaves the
     * old position text.
     */
    private void updateLocation(Location location) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoadDialog.dismiss(DeviceInstallationActivity.this);
                if (location != null) {
                    // The first value, printed with N or S, is the latitude and the second, with E
                    // or W, the longitude; zero counts as S or W because the tests are strictly
                    // greater than zero. Example: 12.3456789 and 98.7 print as "N 12.345679,E
                    // 98.700000".
                    double mLng = location.getLatitude();
                    double mLat = location.getLongitude();

                    tv_position.setText("安装位置: " + (mLng > 0 ? "N " : "S ") + String.format("%.6f", mLng) + "," + (mLat > 0 ? "E " : "W ") + String.format("%.6f", mLat));
                }
            }
        });
    }

    //----------------------------------屏幕翻转
    private void updateScreenChange() {
        if (!isScreenOrientChange) {
            int orient = getResources().getConfiguration().orientation;
            if (orient != Configuration.ORIENTATION_LANDSCAPE) {
                isScreenOrientChange = true;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else {
            int orient = getResources().getConfiguration().orientation;
            if (orient != Configuration.ORIENTATION_PORTRAIT) {
                isScreenOrientChange = false;
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
}
