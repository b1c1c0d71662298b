/*
 * Shows a single top-anchored message dialog at a time, tracked in one static field. showDialog
 * dismisses any tracked dialog before building a new one, places it just under the status bar with
 * no background dim, and clears the field when it is dismissed. hideDialog dismisses and forgets
 * the tracked dialog early; the title and text are bound to the layout only when the dialog is
 * first shown.
 */
package com.company.project.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.company.project.R;
import com.company.project.utils.Utils;

public class PermissionsIntroDialog extends Dialog {
    /**
     * Kept until onCreate, because the content views do not exist until the dialog is first shown.
     */
    private String mTitle;
    private String mText;

    /**
     * Only the dialog from the latest showDialog call, or null once it has been dismissed or
     * hidden.
     */
    private static PermissionsIntroDialog mLastPermissionsIntroDialog;

    public static PermissionsIntroDialog showDialog(Activity activity, String title, String text) {
        if(mLastPermissionsIntroDialog != null) {
            // The listener reads the static field when it runs, not its own dialog. Clearing it
            // first keeps the old dialog's dismissal from touching the field, which is about to
            // point at the new dialog.
            mLastPermissionsIntroDialog.setOnDismissListener(null);
            mLastPermissionsIntroDialog.dismiss();
            mLastPermissionsIntroDialog = null;
        }
        mLastPermissionsIntroDialog = new PermissionsIntroDialog(activity, title, text);
        Window window = mLastPermissionsIntroDialog.getWindow();
        window.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        WindowManager.LayoutParams params = window.getAttributes();
        // With TOP gravity, y is the offset from the top of the screen, so the dialog starts right
        // below the status bar.
        params.y = Utils.getStatusBarHeight(activity);
        window.setAttributes(params);
        // A dim of zero leaves the activity behind fully visible.
        window.setDimAmount(0f);
        mLastPermissionsIntroDialog.show();

        // Set after show, so a user dismissal (tapping the message, back, or outside) nulls the
        // field and later hideDialog calls do nothing.
        mLastPermissionsIntroDialog.setOnDismissListener(di -> {
            if(mLastPermissionsIntroDialog != null) {
                mLastPermissionsIntroDialog.dismiss();
                mLastPermissionsIntroDialog = null;
            }
        });
        return mLastPermissionsIntroDialog;
    }

    public static void hideDialog() {
        if(mLastPermissionsIntroDialog != null) {
            mLastPermissionsIntroDialog.setOnDismissListener(null);
            mLastPermissionsIntroDialog.dismiss();
            mLastPermissionsIntroDialog = null;
        }
    }
    /**
     * A dialog built directly with this constructor is not stored in the static field, so
     * hideDialog cannot reach it.
     */
    public PermissionsIntroDialog(Context context, String title, String text) {
        super(context);
        mTitle = title;
        mText = text;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permissions_intro);
        ((TextView)findViewById(R.id.tv_title)).setText(mTitle);
        TextView tv = (TextView)findViewById(R.id.tv_msg);
        tv.setText(mText);
        // Tapping the message dismisses the dialog, which runs the listener from showDialog when
        // shown that way.
        tv.setOnClickListener(view -> {
            dismiss();
        });
    }
}
