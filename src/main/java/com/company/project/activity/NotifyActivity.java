/*
 * Loads the current user's notices once and lists each one as three lines of text. onCreate shows
 * the loading dialog and sends NET_GET_NOTICES_REFRESH. doInBackground builds the GET query for
 * that code, and onSuccess appends one row per notice to the ArrayAdapter behind the ListView.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.global.JiMiUserManager;
import com.company.project.global.ResultJson;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.net.URLEncoder;
import java.util.List;
import java.util.Map;

/**
 * 消息通知：标题、时间、内容。
 */
public class NotifyActivity extends BaseActivity {

    /**
     * Rows are only ever appended; nothing clears the adapter.
     */
    private ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notify);
        setTitle("消息通知");
        // simple_list_item_1 is a single TextView, so the newlines in each string make a
        // three-line row.
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        ((ListView) findViewById(R.id.list_notify)).setAdapter(adapter);
        LoadDialog.show(this);
        request(CommConstants.NET_GET_NOTICES_REFRESH);
    }

    @Override
    public Object doInBackground(int requestCode, String id) throws Exception {
        if (requestCode == CommConstants.NET_GET_NOTICES_REFRESH) {
            return mRequestManager.getResultSync("LocationService/api.Servlet?method=GetNotices&userId="
                    + URLEncoder.encode(JiMiUserManager.getInstance().getCurrentUser().getUserId(), "UTF-8"), Object.class);
        }
        return super.doInBackground(requestCode, id);
    }

    @Override
    public void onSuccess(int requestCode, Object result) {
        super.onSuccess(requestCode, result);
        if (requestCode == CommConstants.NET_GET_NOTICES_REFRESH) {
            ResultJson resultJson = (ResultJson) result;
            // A non-zero code shows the server's message and leaves the list empty.
            if (resultJson.getCode() == 0) {
                // data is a list of {title, time, content}
                for (Object item : (List<?>) resultJson.getData()) {
                    // Assumes every item is a map; a missing key prints "null" through string
                    // concatenation, e.g. {title: "A", time: "B"} gives "A\nB\nnull".
                    Map<?, ?> notice = (Map<?, ?>) item;
                    adapter.add(notice.get("title") + "\n" + notice.get("time") + "\n" + notice.get("content"));
                }
            } else {
                NToast.shortToast(this, resultJson.getMessage());
            }
        }
    }
}
