/*
 * Countdown for a code-request button. It turns each tick into whole seconds and gives the view
 * back when the time runs out.
 */
package com.company.project.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.TextView;

/**
 * 获取验证码按钮的倒计时：倒计时中按钮不可点并显示剩余秒数，结束后显示"重新获取"并可点。
 */
public class CountDownTimerUtils extends CountDownTimer {

    private final TextView mTextView;

    public CountDownTimerUtils(Context context, TextView textView, long millisInFuture, long countDownInterval) {
        super(millisInFuture, countDownInterval);
        mTextView = textView;
    }

    @Override
    public void onTick(long millisUntilFinished) {
        // Disabled again on every tick, so the view stays locked for the whole countdown.
        mTextView.setEnabled(false);
        // Adding 999 before dividing rounds up: 59400 ms shows 60 and 400 ms shows 1, so 0 never
        // appears while time remains.
        mTextView.setText((millisUntilFinished + 999) / 1000 + "秒");
    }

    @Override
    public void onFinish() {
        mTextView.setText("重新获取");
        mTextView.setEnabled(true);
    }
}
