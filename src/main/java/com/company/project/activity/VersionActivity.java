/*
 * Shows the installed version name from AppUtils, with the toolbar title taken from the M_TITLE
 * intent extra that the caller sets.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;
import com.company.project.utils.AppUtils;

/**
 * 关于App / 版本检查：显示当前安装的版本。
 */
public class VersionActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_version);
        setTitle(getIntent().getStringExtra(CommConstants.M_TITLE));
        ((TextView) findViewById(R.id.text_version)).setText("当前版本：" + AppUtils.getVersionName(this));
    }
}
