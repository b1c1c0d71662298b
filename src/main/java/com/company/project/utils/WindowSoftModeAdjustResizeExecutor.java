/*
 * Switches the given activity's window to SOFT_INPUT_ADJUST_RESIZE, replacing any soft input mode
 * set before.
 */
package com.company.project.utils;

import android.app.Activity;
import android.view.WindowManager;

/**
 * 软键盘弹出时缩小窗口，使底部输入栏留在键盘上方。
 */
public class WindowSoftModeAdjustResizeExecutor {

    public static void assistActivity(Activity activity) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }
}
