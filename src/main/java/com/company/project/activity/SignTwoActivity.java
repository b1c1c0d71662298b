/*
 * Second step shared by registration and password reset. It collects a password twice, then sends
 * the mobile number, the code and the password to the server method named in the protected fields.
 * A subclass such as ForgetPasswordTwoActivity changes only those fields in its constructor;
 * onCreate and the request code read them later. onClick checks the two inputs and calls request
 * with netCode. doInBackground and onSuccess act only on that code, and success returns to
 * LoginActivity.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;

/**
 * 注册第二步：设置密码。服务器校验它发给该手机号的验证码后注册账号，成功后回到登录页。
 * 找回密码第二步（ForgetPasswordTwoActivity）与此页相同，只换下面几项。
 */
public class SignTwoActivity extends BaseActivity implements View.OnClickListener {

    private EditText editPassword, editPasswordConfirm;
    private String mobile, code;
    /**
     * Registration defaults; they are field initializers, so they run before a subclass
     * constructor body overwrites them.
     */
    protected int layout = R.layout.activity_sign_two, netCode = CommConstants.NET_SIGN_ACCOUNT;
    protected String method = "Register", title = "设置密码", successText = "注册成功，请登录";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(layout);
        setTitle(title);
        // Both values come from the previous step's extras. mobile must be present, because
        // URLEncoder.encode throws NullPointerException on null, while a missing code is sent as
        // an empty pin.
        mobile = getIntent().getStringExtra("mobile");
        code = getIntent().getStringExtra("code");
        editPassword = findViewById(R.id.edit_password);
        editPasswordConfirm = findViewById(R.id.edit_password_confirm);
        Button btnSure = findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(this);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == netCode) {
            // method is placed in the URL without encoding, so it must be a plain server method
            // name such as "Register".
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=" + method + "&phoneNo=" + URLEncoder.encode(mobile, "UTF-8")
                    + "&pin=" + URLEncoder.encode(code == null ? "" : code, "UTF-8")
                    + "&password=" + URLEncoder.encode(editPassword.getText().toString(), "UTF-8"), Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == netCode) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(this, successText);
                // 回到登录页，关掉前面两个页面
                Intent intent = new Intent(this, LoginActivity.class);
                // With CLEAR_TOP and SINGLE_TOP, activities above an existing LoginActivity are
                // finished and that instance receives the intent instead of being recreated.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        String password = editPassword.getText().toString();
        // The password is not trimmed, and the confirmation must match exactly, spaces included.
        if (TextUtils.isEmpty(password)) {
            NToast.shortToast(this, "密码不能为空");
        } else if (!password.equals(editPasswordConfirm.getText().toString())) {
            NToast.shortToast(this, "两次输入的密码不一致");
        } else {
            LoadDialog.show(this);
            request(netCode);
        }
    }
}
