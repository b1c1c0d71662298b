/*
 * Loads the page named by the WEB_URL extra in a WebView inside the base layout, with the toolbar
 * title taken from the M_TITLE extra.
 */
package com.company.project.activity;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.company.project.CommConstants;
import com.company.project.R;
import com.company.project.base.BaseActivity;

/**
 * 网页：标题取 "title"，地址取 CommConstants.WEB_URL。
 */
public class WebViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        setTitle(getIntent().getStringExtra(CommConstants.M_TITLE));
        WebView webView = findViewById(R.id.web_view);
        // JavaScript is off by default in a WebView, so pages that need scripts only work with
        // this set.
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open in this page, not in a browser.
        webView.setWebViewClient(new WebViewClient());
        webView.loadUrl(getIntent().getStringExtra(CommConstants.WEB_URL));
    }
}
