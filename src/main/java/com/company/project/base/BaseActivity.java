/*
 * Base for the app's screens. It wraps each page in a shared layout with a toolbar (back button,
 * title, optional right image) and a content frame, and it runs background work. Subclasses must
 * call super.onCreate before their own setContentView, because the override inflates into the
 * frame found there. request runs doInBackground on a thread pool shared by all activities and
 * posts onSuccess or onFailure back to the main thread. Both default callbacks dismiss LoadDialog,
 * so overrides that call super also close the loading dialog.
 */
package com.company.project.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.global.RequestManager;
import com.company.project.view.LoadDialog;
import com.company.project.view.NToast;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pub.devrel.easypermissions.EasyPermissions;

/**
 * 所有页面的基类：标题栏 + 内容区，以及后台请求 request -> doInBackground -> onSuccess / onFailure。
 */
public class BaseActivity extends FragmentActivity {

    /**
     * One cached pool serves every activity: idle threads are reused, and a new thread is created
     * whenever all are busy.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    protected Context mContext;
    protected RequestManager mRequestManager;
    protected TextView mHeadRightText;

    private View mToolbar;
    private TextView mTitle;
    private ImageView mHeadRightImage;
    private ViewGroup mContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mRequestManager = new RequestManager(this);
        // This calls the Activity version directly, because this class's own setContentView would
        // inflate into a content frame that does not exist yet.
        super.setContentView(R.layout.activity_base);
        mToolbar = findViewById(R.id.base_toolbar);
        mTitle = findViewById(R.id.base_title);
        mHeadRightImage = findViewById(R.id.base_head_right_image);
        mHeadRightText = findViewById(R.id.base_head_right_text);
        mContent = findViewById(R.id.base_content);
        findViewById(R.id.base_back).setOnClickListener(v -> finish());
        mHeadRightImage.setOnClickListener(this::onHeadRightButtonClick);
    }

    @Override
    public void setContentView(int layoutResID) {
        // Clearing first means a second call replaces the page content instead of stacking both
        // layouts in the frame.
        mContent.removeAllViews();
        getLayoutInflater().inflate(layoutResID, mContent, true);
    }

    /**
     * A String argument resolves to this overload rather than to Activity.setTitle(CharSequence),
     * so it sets the toolbar text view.
     */
    public void setTitle(String title) {
        mTitle.setText(title);
    }

    public void setToolbarVisibility(int visibility) {
        mToolbar.setVisibility(visibility);
    }

    public void setHeadRightImageVisibility(int visibility) {
        mHeadRightImage.setVisibility(visibility);
    }

    public void setHeadRightImageSrc(int resId) {
        mHeadRightImage.setImageResource(resId);
    }

    /**
     * 标题栏右侧图片被点击
     */
    public void onHeadRightButtonClick(View v) {
    }

    protected void request(int requestCode) {
        request(null, requestCode);
    }

    /**
     * 在后台线程执行 doInBackground，结果回到主线程的 onSuccess，抛出异常时回到 onFailure。
     */
    public void request(String id, int requestCode) {
        EXECUTOR.execute(() -> {
            try {
                Object result = doInBackground(requestCode, id);
                MAIN_HANDLER.post(() -> onSuccess(requestCode, result));
            } catch (Exception e) {
                // e.getMessage() may be null; onFailure then shows the toast without a suffix. The
                // state passed from here is always 0.
                MAIN_HANDLER.post(() -> onFailure(requestCode, 0, e.getMessage()));
            }
        });
    }

    public Object doInBackground(int requestCode, String id) throws Exception {
        return null;
    }

    public void onSuccess(int requestCode, Object result) {
        LoadDialog.dismiss(this);
    }

    public void onFailure(int requestCode, int state, Object result) {
        LoadDialog.dismiss(this);
        NToast.shortToast(this, "网络请求失败" + (result != null ? "：" + result : ""));
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 将结果转发给 EasyPermissions，由它回调 onPermissionsGranted / onPermissionsDenied
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }
}
