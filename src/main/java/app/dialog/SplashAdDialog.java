/*
 * Shows a full-screen opening ad taken from the stored SDK config and marks the end of the splash
 * phase, which other dialogs wait for. With no config, it shows a toast and an exit dialog and
 * never sets splashDone. With the ad absent or disabled, it finishes at once. Otherwise splashDone
 * is set by the dialog's dismiss listener, and the dialog and skip view are handed to
 * SplashTimingUtil.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.SdkConfigBean;
import com.beldano.sdk.util.BigDecimalUtil;
import com.beldano.sdk.util.ContextUtil;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.SplashTimingUtil;
import com.beldano.sdk.util.ToastUtil;

import app.account.AccountSwitcher;

public class SplashAdDialog {
    /**
     * Becomes true once the splash phase ends, by any route except missing config;
     * AuthNameDialog.checkAndShow refuses to open until then.
     */
    public volatile static boolean splashDone;
    public volatile static boolean splashAdLoaded;
    public volatile static boolean splashAdClicked;
    public volatile static boolean splashAdShowing;

    /**
     * Held per instance; dismissSplash acts only on this instance's dialog.
     */
    public BaseDialog splashDialog;

    public static void showSplashAd() {
        SdkConfigBean.DataBean dataBean = MMKVUtils.getSdkConfig();
        if (dataBean == null) {
            ToastUtil.toast(ResourceUtil.getString("aw_game_config_empty_hint"));
            new ExitDialog().showExitDialog();
            return;
        }

        SdkConfigBean.DataBean.AdvBean advBean = dataBean.adv;
        if (advBean == null || !advBean.is_show) {
            splashDone = true;
            AccountSwitcher.onSplashFinished();
            return;
        }

        new SplashAdDialog().showSplash(advBean);
    }

    public void showSplash(final SdkConfigBean.DataBean.AdvBean advBean) {
        // Closes any dialog this instance built earlier and clears the timer's references to it.
        dismissSplash();
        final Activity activity = NorviTor.mActivity;
        if (ContextUtil.isDestroy(activity)) return;

        splashDialog = new BaseDialog.Builder(activity, "aw_dialog_splash", SplashAdDialog.class.getName())
                .width(ViewGroup.LayoutParams.MATCH_PARENT)
                .height(ViewGroup.LayoutParams.MATCH_PARENT)
                .addViewOnclick(ResourceUtil.getId(activity, "tv_skip"), view -> dismissSplash())
                .addViewOnclick(ResourceUtil.getId(activity, "iv_splash"), view -> {
                            // Clicking the image logs an event and launches the advertised package
                            // with jump_url, but it does not dismiss the splash.
                            String appJumpUrl = advBean.jump_url;
                            //埋点
                            MMKVUtils.saveEventData(Constants.EventKey.APP_OPEN_ADV);  //点击开屏广告
                            Kits.App.startApplication(activity, advBean.package_name, appJumpUrl);
                        }
                )
                .build();

        splashDialog.show();

        // Every dismissal, including skip, ends the splash phase and notifies the account
        // switcher, matching the no-ad path in showSplashAd.
        splashDialog.setOnDismissListener(dialog -> {
            splashDone = true;
            AccountSwitcher.onSplashFinished();
        });

        ImageView ivSplash = splashDialog.findViewById(ResourceUtil.getId(activity, "iv_splash"));
        //计算宽高
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // Divides height by width to two decimals. For example, a 1080 by 2340 portrait screen
        // gives 2.17 and loads img_full, 1080 by 1920 gives 1.78 and loads img_normal, and a
        // landscape screen gives a value below 1 and loads img_normal.
        double aspectRatio = BigDecimalUtil.div(dm.heightPixels, dm.widthPixels, 2);
        if (aspectRatio >= 1.97) {
            Glide.with(activity).load(advBean.img_full).into(ivSplash);
        } else {
            Glide.with(activity).load(advBean.img_normal).into(ivSplash);
        }

        // The timing utility receives the dialog and skip view through static fields before
        // send(), and dismissSplash sets both back to null.
        SplashTimingUtil.mDialog = splashDialog;
        SplashTimingUtil.tvSkip = splashDialog.findViewById(ResourceUtil.getId(activity, "tv_skip"));
        SplashTimingUtil.send();
    }

    public void dismissSplash() {
        if (splashDialog != null) {
            splashDialog.dismiss();

            SplashTimingUtil.tvSkip = null;
            SplashTimingUtil.mDialog = null;
        }
    }


}
