/*
 * Shows the signed-in user's account name, ID and type, taken from JiMiUserManager, and offers
 * sign-out. onCreate reads the current user once, so the labels do not change while the screen
 * stays open. The sign-out button clears the session, sets a result code for the calling activity,
 * and finishes.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.model.jimimodel.JiMiUser;

/**
 * 个人资料：账号、用户ID、用户类型，以及退出登录。
 */
public class UserInfoActivity extends BaseActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        setTitle("个人资料");
        JiMiUser user = JiMiUserManager.getInstance().getCurrentUser();
        ((TextView) findViewById(R.id.text_user_name)).setText("账号：" + user.getUserName());
        ((TextView) findViewById(R.id.text_user_id)).setText("用户ID：" + user.getUserId());
        // A userType of "0" picks the first label and "1" the second. Any other value, null
        // included, gets the third; equals is called on the literal, so a null type does not
        // throw.
        String type = "0".equals(user.getUserType()) ? "安装人员" : "1".equals(user.getUserType()) ? "组织用户" : "末端用户";
        ((TextView) findViewById(R.id.text_user_type)).setText("用户类型：" + type);
        findViewById(R.id.btn_sign_out).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_sign_out) {
            JiMiUserManager.getInstance().signOut();
            // MainActivity returns to the login screen on this result.
            setResult(CommConstants.RESULT_CLOSE_MAIN);
            finish();
        }
    }
}
