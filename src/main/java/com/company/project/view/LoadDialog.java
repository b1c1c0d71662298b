/*
 * Static holder for one non-cancelable loading dialog. Each show dismisses the previous dialog
 * before building a new one, and dismiss hides the dialog and forgets it.
 */
package com.company.project.view;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.company.project.R;

/**
 * 请求时的加载框，同一时间只显示一个。
 */
public class LoadDialog {

    private static Dialog mDialog;

    public static void show(Context context) {
        show(context, null);
    }

    public static void show(Context context, String text) {
        // Nothing is shown for an activity that is finishing, because its window is going away.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        dismiss(context);
        mDialog = new Dialog(context);
        mDialog.setContentView(R.layout.dialog_load);
        if (text != null) {
            ((TextView) mDialog.findViewById(R.id.load_dialog_text)).setText(text);
        }
        // Back and outside taps do not close it; only dismiss does.
        mDialog.setCancelable(false);
        mDialog.show();
    }

    public static void dismiss(Context context) {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }
}
