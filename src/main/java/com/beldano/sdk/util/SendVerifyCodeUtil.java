package com.beldano.sdk.util;

import android.widget.TextView;

/**
 * 验证码按钮60秒倒计时，期间不可点
 */
public class SendVerifyCodeUtil {

    private final TextView textView;
    private CharSequence originalText;
    private int seconds;

    public SendVerifyCodeUtil(TextView textView) {
        this.textView = textView;
    }

    public void send() {
        if (seconds > 0) return;
        originalText = textView.getText();
        seconds = 60;
        textView.setEnabled(false);
        tick();
    }

    private void tick() {
        if (seconds <= 0) {
            textView.setText(originalText);
            textView.setEnabled(true);
            return;
        }
        textView.setText(seconds + "s");
        seconds--;
        MainLooper.getInstance().postDelayed(this::tick, 1000);
    }
}
