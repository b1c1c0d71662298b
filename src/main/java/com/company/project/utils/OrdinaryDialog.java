/*
 * Message dialog whose text, cancel button and tip header are stored by setters and applied once
 * in onCreate. Both buttons close it and then tell the listener whether confirm was pressed.
 */
package com.company.project.utils;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.company.project.R;

/**
 * 普通提示框：内容、可选的取消按钮，确定/取消都回调 OnCloseListener。
 */
public class OrdinaryDialog extends Dialog {

    private final OnCloseListener listener;
    private String content;
    private boolean showCancel;
    private boolean tipContainerSure;

    public OrdinaryDialog(Context context, OnCloseListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_ordinary);
        ((TextView) findViewById(R.id.ordinary_dialog_content)).setText(content);
        // GONE rather than INVISIBLE, so the hidden header takes no space.
        findViewById(R.id.ordinary_dialog_tip).setVisibility(tipContainerSure ? View.VISIBLE : View.GONE);
        View cancel = findViewById(R.id.ordinary_dialog_cancel);
        cancel.setVisibility(showCancel ? View.VISIBLE : View.GONE);
        // Cancel reports false and sure reports true to the same listener method.
        cancel.setOnClickListener(v -> close(false));
        findViewById(R.id.ordinary_dialog_sure).setOnClickListener(v -> close(true));
    }

    private void close(boolean confirm) {
        // The dialog is already dismissed when the listener runs. With a null listener the buttons
        // only close it.
        dismiss();
        if (listener != null) {
            listener.onClick(this, confirm);
        }
    }

    /**
     * onCreate reads this field once, on the first show. Call the setters before showing, because
     * later changes do not reach the visible views.
     */
    public void setContent(String content) {
        this.content = content;
    }

    public void setShowCancel(boolean showCancel) {
        this.showCancel = showCancel;
    }

    /**
     * 是否显示"提示"标题
     */
    public void setTipContainerSure(boolean tipContainerSure) {
        this.tipContainerSure = tipContainerSure;
    }

    public interface OnCloseListener {
        void onClick(Dialog dialog, boolean confirm);
    }
}
