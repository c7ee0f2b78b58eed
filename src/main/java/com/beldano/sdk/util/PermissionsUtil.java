package com.beldano.sdk.util;

import android.Manifest;
import android.app.Activity;
import android.widget.PopupWindow;

import com.beldano.sdk.ChannelManage;
import com.beldano.sdk.util.permissions.OnPermission;
import com.beldano.sdk.util.permissions.XXPermissions;

import java.util.List;

import app.dialog.SplashAdDialog;

/**
 * 同意隐私政策后申请读取手机状态权限，无论是否授权都继续启动流程。
 */
public class PermissionsUtil {

    public static void initPermission(Activity activity, final PopupWindow hint) {
        XXPermissions.with(activity)
                .permission(Manifest.permission.READ_PHONE_STATE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> perList, boolean isAll) {
                        onAnswered(hint);
                    }

                    @Override
                    public void noPermission(List<String> perList, boolean isNever) {
                        onAnswered(hint);
                    }
                });
    }

    private static void onAnswered(PopupWindow hint) {
        if (hint != null && hint.isShowing()) {
            hint.dismiss();
        }
        ChannelManage.handleBaiduPermission();
        SplashAdDialog.showSplashAd();
    }
}
