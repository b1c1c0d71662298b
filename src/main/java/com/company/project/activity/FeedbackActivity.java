/*
 * Sends the user's feedback text to the server. onClick rejects blank input, shows the loading
 * dialog and calls request with NET_FEED_BACK. The same code is matched in doInBackground, which
 * builds the GET query, and in onSuccess, which reads the reply; other codes go to BaseActivity.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;

/**
 * 意见反馈
 */
public class FeedbackActivity extends BaseActivity implements View.OnClickListener {

    private EditText editFeedback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setTitle("意见反馈");
        editFeedback = findViewById(R.id.edit_feedback);
        findViewById(R.id.btn_submit).setOnClickListener(this);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_FEED_BACK) {
            // The user id and text are URL-encoded so spaces, '&' and Chinese characters survive
            // in the query. The text is read from the field when this runs, and it is sent
            // untrimmed.
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=Feedback&userId="
                    + URLEncoder.encode(JiMiUserManager.getInstance().getCurrentUser().getUserId(), "UTF-8")
                    + "&content=" + URLEncoder.encode(editFeedback.getText().toString(), "UTF-8"), Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_FEED_BACK) {
            // Code 0 means accepted and closes the page. Any other code shows the server's message
            // and leaves the text in place for another try.
            ResultJson resultJson = (ResultJson) result;
            if (resultJson.getCode() == 0) {
                NToast.shortToast(this, "提交成功，感谢您的反馈");
                finish();
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_submit) {
            // Whitespace-only text counts as empty.
            if (TextUtils.isEmpty(editFeedback.getText().toString().trim())) {
                NToast.shortToast(this, "反馈内容不能为空");
            } else {
                LoadDialog.show(this);
                request(CommConstants.NET_FEED_BACK);
            }
        }
    }
}
