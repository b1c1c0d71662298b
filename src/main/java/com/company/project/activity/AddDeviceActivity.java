/*
 * Screen for binding a device to the current user by its IMEI and S/N codes. Either code can be
 * typed or filled in by ScanCodeActivity, which is started only while the camera permission is
 * held; the two scan buttons pass type 1 or 2, and the returned result code says which field to
 * fill. The add button runs validate(), then request(NET_ADD_DEVICE): doInBackground sends the
 * bind query, and onSuccess either shows the success dialog, whose confirm closes the screen with
 * RESULT_ADD_DEVICE, or toasts the server's message.
 */
package com.company.project.activity;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.dialog.PermissionsIntroDialog;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class AddDeviceActivity extends BaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks {

	private ImageView imgImeiScan;
	private ImageView imgSnScan;
	private EditText editImie;
	private EditText editSn;
	private Button btnAdd;
	/**
	 * Built once in initView and shown by onSuccess after each successful bind; a click without
	 * confirm does nothing here, so the screen stays open.
	 */
	private OrdinaryDialog ordinaryDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_device);

		setTitle("添加设备");
		initView();
	}

	@Override
	public Object doInBackground(int requestCode, String id) throws Exception {
		if (requestCode == CommConstants.NET_ADD_DEVICE) {
			// Both fields go into the query URL-encoded. validate() has already rejected
			// empty ones before request() is called.
			return mRequestManager.getResultSync("LocationService/api.Servlet?method=BindDevice&userId=" +
					JiMiUserManager.getInstance().getCurrentUser().getUserId() +
					"&deviceId=" + URLEncoder.encode(editImie.getText().toString(), "UTF-8") + "&extraCode=" + URLEncoder.encode(editSn.getText().toString(), "UTF-8"),Object.class );
		}
		return super.doInBackground(requestCode, id);
	}

	@Override
	public void onSuccess(int requestCode, Object result) {
		super.onSuccess(requestCode, result);
		if (requestCode == CommConstants.NET_ADD_DEVICE) {
			ResultJson resultJson = (ResultJson) result;

			// Code 0 means the bind went through. Any other code shows the server's message and
			// leaves both fields as typed, so the user can correct them and retry.
			if (resultJson.getCode() == 0) {
				ordinaryDialog.show();
			} else {
				NToast.shortToast(AddDeviceActivity.this, resultJson.getMessage());
			}
		}
	}

	private void initView() {
		imgImeiScan = (ImageView) findViewById(R.id.img_imei_scan);
		imgSnScan = (ImageView) findViewById(R.id.img_sn_scan);

		editImie = (EditText) findViewById(R.id.edit_imei);
		editSn = (EditText) findViewById(R.id.edit_sn);

		btnAdd = (Button) findViewById(R.id.btn_add);

		btnAdd.setOnClickListener(this);
		imgImeiScan.setOnClickListener(this);
		imgSnScan.setOnClickListener(this);

		ordinaryDialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
			@Override
			public void onClick(Dialog dialog, boolean confirm) {
				if (confirm) {
					setResult(CommConstants.RESULT_ADD_DEVICE);
					AddDeviceActivity.this.finish();
				}
			}
		});

		ordinaryDialog.setContent("添加设备成功！");
		ordinaryDialog.setShowCancel(true);
		ordinaryDialog.setTipContainerSure(true);
	}

	/**
	 * Only null or exactly empty text is rejected; a field holding only spaces passes and is sent
	 * URL-encoded as it is.
	 */
	private boolean validate() {
		if (editImie.getText() == null || "".equals(editImie.getText().toString())) {
			NToast.shortToast(this, "imei不能为空");
			return false;
		}

		if (editSn.getText() == null || "".equals(editSn.getText().toString())) {
			NToast.shortToast(this, "S/N码不能为空");
			return false;
		}

		return true;
	}

	@Override
	public void onClick(View v) {
		Intent intent = null;
		switch (v.getId()) {
			// Type 1 asks the scanner for the IMEI and type 2, below, for the S/N. Without camera
			// permission the explanation dialog is shown and the permission is requested, and
			// onPermissionsGranted opens the scanner instead.
			case R.id.img_imei_scan:

				if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
					intent = new Intent(this,ScanCodeActivity.class);
					intent.putExtra("type", 1);
					startActivityForResult(intent,CommConstants.REQUEST_SCAN_CODE);
				} else {
					PermissionsIntroDialog.showDialog(this, "摄像头权限使用说明", "用于帮助您识别IMEI码进行设备添加");
					// 100：扫描IMEI码的相机权限请求
					EasyPermissions.requestPermissions(this, "需要使用您的相机权限",
							100, Manifest.permission.CAMERA);
				}
				break;

			case R.id.img_sn_scan:
				if (EasyPermissions.hasPermissions(this, Manifest.permission.CAMERA)) {
					intent = new Intent(this,ScanCodeActivity.class);
					intent.putExtra("type", 2);
					startActivityForResult(intent,CommConstants.REQUEST_SCAN_CODE);
				} else {
					PermissionsIntroDialog.showDialog(this, "摄像头权限使用说明", "用于帮助您识别设备码进行设备添加");
					EasyPermissions.requestPermissions(this, "需要使用您的相机权限",
							CommConstants.PERMISSION_CAMERA, Manifest.permission.CAMERA);
				}
				break;

			case R.id.btn_add:
				if(validate()) {
					request(CommConstants.NET_ADD_DEVICE);
				}
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only the result code is checked, since the scanner reports which kind of code it read; a
		// null intent leaves the field unchanged.
		if (resultCode == CommConstants.RESULT_SCAN_CODE_IMEI) {
			if (data != null) {
				editImie.setText(data.getStringExtra("value"));
			}
		} else if (resultCode == CommConstants.RESULT_SCAN_CODE_SN) {
			if (data != null) {
				editSn.setText(data.getStringExtra("value"));
			}
		}
	}

	@Override
	public void onPermissionsGranted(int requestCode, List<String> perms) {
		// Code 100 comes from the IMEI button and PERMISSION_CAMERA from the S/N button, so each
		// grant opens the scanner with the type the user asked for, after hiding the dialog shown
		// before the request.
		if (requestCode == 100) {
			PermissionsIntroDialog.hideDialog();
			Intent intent = new Intent(this,ScanCodeActivity.class);
			intent.putExtra("type", 1);
			startActivityForResult(intent,CommConstants.REQUEST_SCAN_CODE);
		} else if (requestCode == CommConstants.PERMISSION_CAMERA) {
			PermissionsIntroDialog.hideDialog();
			Intent intent = new Intent(this,ScanCodeActivity.class);
			intent.putExtra("type", 2);
			startActivityForResult(intent,CommConstants.REQUEST_SCAN_CODE);
		}
	}

	@Override
	public void onPermissionsDenied(int requestCode, List<String> perms) {
		// A denial from either button hides the intro dialog and only toasts; the permission is
		// not requested again.
		PermissionsIntroDialog.hideDialog();
		NToast.shortToast(this,"授权被拒绝无法执行");
	}
}
