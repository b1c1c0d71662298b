/*
 * Entry screen that asks for privacy consent first and then for a login. checkPrivacy runs from
 * onCreate. Once consent is stored for the current version name, it calls
 * ProjectApplication.initSetting and jumps to MainActivity if JiMiUserManager already holds a
 * user. Otherwise a dialog that cannot be dismissed must be answered first. Logging in goes
 * through request with NET_USER_LOGIN: doInBackground builds the query from the two fields, and
 * onSuccess stores the returned user and reuses toMainIfLoggedIn. Registration and password
 * recovery open their own activities.
 */
package com.company.project.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ProjectApplication;
import com.company.project.global.ResultJson;
import com.company.project.model.jimimodel.JiMiUser;
import com.company.project.utils.AppUtils;
import com.company.project.utils.JsonUtils;
import com.company.project.utils.OrdinaryDialog;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;

/**
 * 启动页兼登录页：每个版本首次打开先同意隐私协议；已有登录用户直接进入主页。
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

    private EditText editAccount, editPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        setTitle("登录");
        editAccount = findViewById(R.id.edit_account);
        editPassword = findViewById(R.id.edit_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.text_sign).setOnClickListener(this);
        findViewById(R.id.text_forget_password).setOnClickListener(this);
        checkPrivacy();
    }

    private void checkPrivacy() {
        // The key is the one ProjectApplication.initSetting reads, so consent is asked again after each version change.
        final String key = AppUtils.getVersionName(this) + "showPrivacy";
        // Consent is stored in the private "config" preferences file.
        final SharedPreferences sp = getSharedPreferences("config", MODE_PRIVATE);
        // The default is false, so each new version name, e.g. key "1.2.0showPrivacy", shows the
        // dialog once.
        if (sp.getBoolean(key, false)) {
            // initSetting runs only after consent is known, on this path and on the confirm path
            // below.
            ProjectApplication.initSetting();
            toMainIfLoggedIn();
            return;
        }
        OrdinaryDialog dialog = new OrdinaryDialog(this, new OrdinaryDialog.OnCloseListener() {
            @Override
            public void onClick(Dialog dialog, boolean confirm) {
                if (confirm) {
                    // commit writes the flag synchronously before initSetting runs.
                    sp.edit().putBoolean(key, true).commit();
                    ProjectApplication.initSetting();
                    toMainIfLoggedIn();
                } else {
                    // Declining closes the page, so nothing past it can be reached without
                    // consent.
                    finish();
                }
            }
        });
        dialog.setContent("欢迎使用！请您仔细阅读《隐私协议》，我们会按协议收集和使用您的手机号、位置、通讯录等信息。点击“确定”即表示您同意该协议。");
        dialog.setShowCancel(true);
        dialog.setTipContainerSure(true);
        // Back and outside taps cannot dismiss the dialog, so one of its buttons must be chosen.
        dialog.setCancelable(false);
        dialog.show();
    }

    private void toMainIfLoggedIn() {
        // With no current user nothing happens and the login form stays on screen.
        if (JiMiUserManager.getInstance().getCurrentUser() != null) {
            startActivity(new Intent(this, MainActivity.class));
            // Finishing removes the login page from the back stack, so Back from the main page
            // leaves the app.
            finish();
        }
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_USER_LOGIN) {
            // Account and password are sent as URL-encoded query parameters of a GET request.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=Login&account=" + URLEncoder.encode(editAccount.getText().toString(), "UTF-8")
                    + "&password=" + URLEncoder.encode(editPassword.getText().toString(), "UTF-8"), Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_USER_LOGIN) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                // The reply data is turned into a JiMiUser by writing it to JSON and parsing that
                // back.
                JiMiUser user = JsonUtils.jsonToBean(JsonUtils.toJson(resultJson.getData()), JiMiUser.class);
                JiMiUserManager.getInstance().setCurrentUser(user);
                // Moves to the main page once setCurrentUser has stored a non-null user.
                toMainIfLoggedIn();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login:
                // Only empty fields are rejected; spaces are neither trimmed nor refused.
                if (TextUtils.isEmpty(editAccount.getText())) {
                    NToast.shortToast(this, "账号不能为空");
                } else if (TextUtils.isEmpty(editPassword.getText())) {
                    NToast.shortToast(this, "密码不能为空");
                } else {
                    LoadDialog.show(this);
                    request(CommConstants.NET_USER_LOGIN);
                }
                break;
            case R.id.text_sign:
                startActivity(new Intent(this, SignActivity.class));
                break;
            case R.id.text_forget_password: {
                Intent intent = new Intent(this, ForgetPasswordActivity.class);
                // The next page takes its title from the M_TITLE extra.
                intent.putExtra(CommConstants.M_TITLE, "忘记密码");
                startActivity(intent);
            }
                break;
            default:
                break;
        }
    }
}
