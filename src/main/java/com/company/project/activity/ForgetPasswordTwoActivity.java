/*
 * Reuses SignTwoActivity's password form. The constructor only swaps in the layout, request code,
 * server method, title and success text for a password reset.
 */
package com.company.project.activity;

import com.company.project.CommConstants;
import com.company.project.R;

/**
 * 找回密码第二步：设置新密码。服务器校验它发给该手机号的验证码后重设密码，成功后回到登录页。
 */
public class ForgetPasswordTwoActivity extends SignTwoActivity {

    public ForgetPasswordTwoActivity() {
        layout = R.layout.activity_forget_password_two;
        netCode = CommConstants.NET_FORGET_PASSWORD;
        method = "ResetPassword";
        title = "重置密码";
        successText = "密码重置成功，请登录";
    }
}
