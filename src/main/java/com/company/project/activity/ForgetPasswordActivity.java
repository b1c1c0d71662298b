/*
 * Checks a phone number as the first step of a password reset. A slider captcha must be passed
 * before the send-code button is enabled, and that button asks the server to send a PIN to the
 * number. The next button passes the number and the typed code on to ForgetPasswordTwoActivity.
 * Network calls go through the base class's request, doInBackground and onSuccess cycle, keyed by
 * NET_SEND_PIN and NET_CHECKED_PIN. Changing the number disables the code button and resets the
 * captcha, so each new number needs a fresh captcha pass.
 */
package com.company.project.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.ResultJson;
import com.company.project.utils.CountDownTimerUtils;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;
import com.luozm.captcha.Captcha;

import java.net.URLEncoder;

public class ForgetPasswordActivity extends BaseActivity implements View.OnClickListener {
    private EditText editTextMobile;
    private EditText editCode;
    private Button btnNext;
    private Button btnCode;
    private Captcha captcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forget_password);
        // The launching intent must carry a "title" extra; without it getStringExtra returns null
        // and toString() throws.
        setTitle(getIntent().getStringExtra("title").toString());
        initView();
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_SEND_PIN) {
            // NET_SEND_PIN sends the PIN with expireTm=180. NET_CHECKED_PIN checks the PIN against
            // the same phone number.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=SendPIN&phoneNo=" + URLEncoder.encode(editTextMobile.getText().toString(), "UTF-8") +
                    "&expireTm=180", Object.class);
        } else if (requestCode == CommConstants.NET_CHECKED_PIN) {
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=CheckPIN&phoneNo=" + URLEncoder.encode(editTextMobile.getText().toString(), "UTF-8") +
                    "&pin=" + URLEncoder.encode(editCode.getText().toString(), "UTF-8"), Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_SEND_PIN) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                // A sent PIN starts CountDownTimerUtils on btnCode with 60000 ms in total and a
                // 1000 ms step, which is 60 ticks. A failure shows the server's message instead.
                CountDownTimerUtils countDownTimerUtils = new CountDownTimerUtils(this, btnCode, 60000, 1000);
                countDownTimerUtils.start();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (requestCode == CommConstants.NET_CHECKED_PIN) {
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                // After a successful CheckPIN, only the phone number is passed on; the code is
                // not.
                Intent intent = new Intent(this,
                        ForgetPasswordTwoActivity.class);
                intent.putExtra("mobile", editTextMobile.getText().toString());
                startActivity(intent);
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    private void initView() {
        editTextMobile = findViewById(R.id.edit_mobile);
        editCode = findViewById(R.id.edit_code);
        btnCode = findViewById(R.id.btn_code);
        btnNext = findViewById(R.id.btn_next);
        captcha = findViewById(R.id.captCha);
        btnNext.setOnClickListener(this);
        btnCode.setOnClickListener(this);
        // The code button starts disabled, and the captcha stays hidden until a number is typed.
        btnCodeSetEnable(false);
        captcha.setVisibility(View.GONE);
        editTextMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every edit of the number disables the code button and resets the captcha, so a
                // captcha passed for an earlier number is not reused.
                btnCodeSetEnable(false);
                if (!TextUtils.isEmpty(editTextMobile.getText())) {
                    captcha.setVisibility(View.VISIBLE);
                } else {
                    captcha.setVisibility(View.GONE);
                }
                captcha.reset(true);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // All three callbacks run the same check. beforeTextChanged still sees the old
                // text, and afterTextChanged runs last with the final text, so the last one
                // decides. For example, deleting a one-character code enables in before and
                // disables in after.
                if (!TextUtils.isEmpty(editTextMobile.getText()) && !TextUtils.isEmpty(editCode.getText())) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (!TextUtils.isEmpty(editTextMobile.getText()) && !TextUtils.isEmpty(editCode.getText())) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (!TextUtils.isEmpty(editTextMobile.getText()) && !TextUtils.isEmpty(editCode.getText())) {
                    btnNext.setEnabled(true);
                } else {
                    btnNext.setEnabled(false);
                }
            }
        });
        captcha.setCaptchaListener(new Captcha.CaptchaListener() {
            @Override
            public String onAccess(long time) {
                NToast.shortToast(mContext, "图形验证成功");
                // The code button is enabled only while its label reads "获取验证码" or "重新获取" and a
                // number is present. Any other label leaves it disabled even after the captcha is
                // passed.
                if ((btnCode.getText().toString().equals("获取验证码") || btnCode.getText().toString().equals("重新获取"))
                        && !TextUtils.isEmpty(editTextMobile.getText())) {
                    btnCodeSetEnable(true);
                }
                return "验证通过";
            }

            @Override
            public String onFailed(int failedCount) {
                NToast.shortToast(mContext, "图形验证失败");
                // A failed slide resets the captcha so that the user can try again.
                captcha.reset(false);
                return "验证失败";
            }

            @Override
            public String onMaxFailed() {
                NToast.shortToast(mContext, "图形验证失败");
                captcha.reset(false);
                return "验证失败";
            }
        });
    }

    /**
     * Enabled shows the blue-bordered background with colorAccent text; disabled shows the gray
     * background with the hint color.
     */
    private void btnCodeSetEnable(boolean enable) {
        if (enable) {
            btnCode.setEnabled(true);
            btnCode.setTextColor(R.color.btn_login);
            btnCode.setBackgroundResource(R.drawable.bg_white_border_blue);
            btnCode.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        } else {
            btnCode.setEnabled(false);
            btnCode.setTextColor(mContext.getResources().getColor(R.color.edit_hint));
            btnCode.setBackgroundResource(R.drawable.bg_btn_gray);
        }
    }

    /**
     * Only checks that the fields are not empty, number first; it does not check the format of the
     * number or the code.
     */
    private boolean validate() {
        if (editTextMobile.getText() == null || "".equals(editTextMobile.getText().toString())) {
            NToast.shortToast(this, "手机号不能为空");
            return false;
        }
        if (editCode.getText() == null || "".equals(editCode.getText().toString())) {
            NToast.shortToast(this, "验证码不能为空");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // The number is checked again here, and the loading dialog is shown before the PIN request
        // starts.
        if (v.getId() == btnCode.getId()) {
            if (editTextMobile.getText() == null || "".equals(editTextMobile.getText().toString())) {
                NToast.shortToast(this, "手机号不能为空");
                return;
            }
            LoadDialog.show(this);
            request(CommConstants.NET_SEND_PIN);
        } else if (v.getId() == btnNext.getId()) {
            // The typed code is passed on unchecked; no CheckPIN request is made from this screen.
            if (validate()) {
                Intent intent = new Intent(this,
                        ForgetPasswordTwoActivity.class);
                intent.putExtra("mobile", editTextMobile.getText().toString());
                intent.putExtra("code", editCode.getText().toString());
                startActivity(intent);
            }
        }
    }
}
