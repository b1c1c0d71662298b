/*
 * Runs the first registration screen, where a phone number is entered, a slide captcha is solved,
 * an SMS PIN is requested and the user moves on to SignTwoActivity. Typing a number shows and
 * resets the captcha and disables the PIN button; passing the captcha enables that button again.
 * Clicking it calls request(NET_SEND_PIN), which the base class routes to doInBackground, and the
 * reply comes back through onSuccess. The Next button is enabled only while both text fields are
 * non-empty, and it starts SignTwoActivity with the number and the typed PIN.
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

public class SignActivity extends BaseActivity implements View.OnClickListener {

    private Button btnCode, btnNext;
    private EditText editTextMobile, editTextCode;
    private com.luozm.captcha.Captcha captcha;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign);
        setTitle("注册账号");
        initView();
    }

    @Override
    public Object doInBackground(int code, String parameter) throws Exception {

        // Each request code maps to a synchronous servlet GET; codes not handled here fall through
        // to the base class.
        if (code == CommConstants.NET_SEND_PIN) {
            // NET_SEND_PIN asks the server to text a PIN to the URL-encoded number; expireTm=180 is
            // sent as the PIN's lifetime.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=SendPIN&phoneNo=" + URLEncoder.encode(editTextMobile.getText().toString(), "UTF-8") + "&expireTm=180", Object.class);
        } else if (code == CommConstants.NET_CHECKED_PIN) {
            // Both the number and the PIN are URL-encoded, so characters such as '+' or spaces
            // cannot break the query string.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=CheckPIN&phoneNo=" + URLEncoder.encode(editTextMobile.getText().toString(), "UTF-8") + "&pin=" + URLEncoder.encode(editTextCode.getText().toString(), "UTF-8"), Object.class);
        }
        return super.doInBackground(code, parameter);
    }

    @Override
    public void onSuccess(int code, Object result) {
        // The base class handles the result first; the ResultJson casts below assume NET_SEND_PIN
        // and NET_CHECKED_PIN return that type.
        super.onSuccess(code, result);
        if (code == CommConstants.NET_SEND_PIN) {
            ResultJson resultJson = (ResultJson) result;
            // A code of 0 means the PIN was sent. The button then counts down for 60000 ms in 1000
            // ms steps, which is 60 ticks. Any other code shows the server's message instead.
            if (resultJson.getCode() == 0) {
                CountDownTimerUtils countDownTimerUtils = new CountDownTimerUtils(this, btnCode, 60000, 1000);
                countDownTimerUtils.start();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        } else if (code == CommConstants.NET_CHECKED_PIN) {
            ResultJson resultJson = (ResultJson) result;
            // After a successful check, only the mobile number is passed on. The Next button's
            // path passes the PIN as well.
            if (resultJson.getCode() == 0) {
                Intent intent = new Intent(SignActivity.this, SignTwoActivity.class);
                intent.putExtra("mobile", editTextMobile.getText().toString());
                startActivity(intent);
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    private void initView() {
        btnCode = (Button) findViewById(R.id.btn_code);
        btnNext = (Button) findViewById(R.id.btn_next);
        editTextMobile = (EditText) findViewById(R.id.edit_mobile);
        editTextCode = (EditText) findViewById(R.id.edit_code);
        captcha = (Captcha) findViewById(R.id.captCha);
        btnCode.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        // Starting state: the PIN button is disabled and the captcha stays hidden until a number
        // is typed.
        btnCodeSetEnable(false);
        captcha.setVisibility(View.GONE);
        editTextMobile.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the number disables the PIN button again, so a captcha solved for
                // one number cannot unlock a PIN request for another.
                btnCodeSetEnable(false);
                if (!TextUtils.isEmpty(editTextMobile.getText())) {
                    captcha.setVisibility(View.VISIBLE);
                } else {
                    captcha.setVisibility(View.GONE);
                }
                // The captcha is reset on every keystroke, so the user must solve it again after
                // changing the number.
                captcha.reset(true);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        editTextCode.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The same both-fields-non-empty check runs in all three callbacks. For example,
                // if the number is "138..." and the PIN field is cleared to "", Next becomes
                // disabled.
                if (TextUtils.isEmpty(editTextMobile.getText()) || TextUtils.isEmpty(editTextCode.getText())) {
                    btnNext.setEnabled(false);
                } else {
                    btnNext.setEnabled(true);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                if (TextUtils.isEmpty(editTextMobile.getText()) || TextUtils.isEmpty(editTextCode.getText())) {
                    btnNext.setEnabled(false);
                } else {
                    btnNext.setEnabled(true);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (TextUtils.isEmpty(editTextMobile.getText()) || TextUtils.isEmpty(editTextCode.getText())) {
                    btnNext.setEnabled(false);
                } else {
                    btnNext.setEnabled(true);
                }
            }
        });
        captcha.setCaptchaListener(new com.luozm.captcha.Captcha.CaptchaListener() {
            @Override
            public String onAccess(long time) {
                NToast.shortToast(SignActivity.this.mContext, "图形验证成功");
                // The button is re-enabled only when its text is one of these two idle labels and
                // a number is present; any other label leaves it disabled after a passed captcha.
                if ((btnCode.getText().toString().equals("获取验证码") || btnCode.getText().toString().equals("重新获取")) && !TextUtils.isEmpty(editTextMobile.getText())) {
                    btnCodeSetEnable(true);
                }
                // The returned string is handed back to the captcha widget as its status text.
                return "验证通过";
            }

            @Override
            public String onFailed(int count) {
                NToast.shortToast(SignActivity.this.mContext, "图形验证失败");
                // reset(false) clears the failed attempt so the user can slide again.
                captcha.reset(false);
                return "验证失败";
            }

            @Override
            public String onMaxFailed() {
                NToast.shortToast(SignActivity.this.mContext, "图形验证失败");
                // On reaching the failure limit, this path does the same as a single failure: it
                // shows a toast and resets the captcha.
                captcha.reset(false);
                return "验证失败";
            }
        });

    }

    /**
     * Sets the enabled state and the look together. In the enabled branch the second setTextColor
     * call, which uses a colour resolved from resources, is the colour that ends up applied,
     * because the last call wins.
     */
    private void btnCodeSetEnable(boolean enable) {
        if (enable) {
            btnCode.setEnabled(true);
            btnCode.setTextColor(R.color.btn_login);
            btnCode.setBackgroundResource(R.drawable.bg_white_border_blue);
            btnCode.setTextColor(mContext.getResources().getColor(R.color.colorAccent));
        } else {
            btnCode.setEnabled(false);
            btnCode.setTextColor(getResources().getColor(R.color.edit_hint));
            btnCode.setBackgroundResource(R.drawable.bg_btn_gray);
        }
    }

    /**
     * Checks the mobile field before the PIN field and stops at the first empty one, showing a
     * toast for it.
     */
    private boolean validate() {
        String mobile = editTextMobile.getText().toString();
        String code = editTextCode.getText().toString();
        if (mobile == null || "".equals(mobile)) {
            NToast.longToast(this, "手机号不能为空");
            return false;
        } else if (code == null || "".equals(code)) {
            NToast.longToast(this, "验证码不能为空");
            return false;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_code:
                // The PIN is requested only when a number has been typed; an empty field gets a
                // toast and no network call.
                if(editTextMobile.getText().toString()==null||"".equals(editTextMobile.getText().toString())) {
                    NToast.longToast(this, "手机号不能为空");
                }else{
                    // The loading dialog is shown before NET_SEND_PIN runs.
                    LoadDialog.show(this);
                    request(CommConstants.NET_SEND_PIN);
                }
                break;
            case R.id.btn_next:
                    // Next passes the mobile number and the PIN under the extras "mobile" and
                    // "code"; SignTwoActivity reads them by those keys.
                    Intent intent = new Intent(SignActivity.this, SignTwoActivity.class);
                    intent.putExtra("mobile", editTextMobile.getText().toString());
                    intent.putExtra("code", editTextCode.getText().toString());
                    startActivity(intent);
                break;
            default:
                break;
        }
    }
}
