/*
 * Starts the SDK from the game's first activity and spreads the server's SDK config over the
 * static settings that other SDK screens read. init stores the activity and application in
 * statics, records the orientation and starts the ad channels, then requests the config. The
 * answer first goes through applyConfig, so the privacy dialog or splash ad that follows already
 * finds the values set. After that comes either the privacy dialog on a first start, or storing
 * the config, uploading queued events and the splash ad. The listener statics are set by the game
 * and read by other SDK classes such as NorviTorNotifier.
 */
package com.beldano.sdk;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;

import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.bean.SdkConfigBean;
import com.beldano.sdk.callback.PayListener;
import com.beldano.sdk.callback.ShowAuthNameListener;
import com.beldano.sdk.callback.ShowIndulgeHintListener;
import com.beldano.sdk.util.MMKVUtils;

import java.util.ArrayList;

import app.api.ApiClient;
import app.dialog.AppUpdateDialog;
import app.dialog.AuthNameDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.PayConfig;
import app.dialog.PrivacyDialog;
import app.dialog.SplashAdDialog;
import app.net.ApiException;

/**
 * The SDK's entry: the game calls init(activity) from its first activity's onCreate. The statics
 * below hold that activity and the listeners the game sets.
 */
public class NorviTor {

    public static Activity mActivity;
    public static Application mApplication;
    /**
     * Hears the outcome of every payment.
     */
    public static PayListener mPayListener;
    /**
     * When set, replaces the SDK's real-name dialog.
     */
    public static ShowAuthNameListener showAuthNameListener;
    /**
     * When set, replaces the SDK's anti-addiction hint.
     */
    public static ShowIndulgeHintListener showIndulgeHintListener;

    /**
     * Starts the SDK: the ad channel first, then the SDK config from the server. On the first
     * start (no config stored yet, so privacy not yet agreed) the privacy dialog shows; after
     * that the config is stored again, the queued events are uploaded and the splash ad follows.
     * Without an answer the splash works from the stored config, or shows the exit dialog when
     * there is none.
     */
    public static void init(Activity activity) {
        // Other helpers such as DensityUtil and DeviceUtil read mApplication, so these two must be
        // set before anything else in the SDK runs.
        mActivity = activity;
        mApplication = activity.getApplication();
        // Read once from the activity's configuration at start; nothing shown here updates it
        // later.
        Constants.IS_LANDSCAPE = activity.getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;

        ChannelManage.init();
        ChannelManage.initBaidu();
        ChannelManage.initTencent();
        ChannelManage.initTouTiao();

        // The answer arrives on the main thread (see BaseHttpListener), so the dialogs below can
        // be shown straight from these callbacks.
        ApiClient.getSdkConfig(new BaseHttpListener<SdkConfigBean>() {
            @Override
            public void onNext(SdkConfigBean bean) {
                // super closes the loading dialog before the dialogs below open.
                super.onNext(bean);
                SdkConfigBean.DataBean data = bean.data;
                applyConfig(data);
                // The stored config is read before anything here saves the new one, so null means
                // no earlier start got as far as a save.
                if (MMKVUtils.getSdkConfig() == null) {
                    // The privacy dialog stores the config once the user agrees.
                    PrivacyDialog.show(activity, data);
                } else {
                    MMKVUtils.saveSdkConfig(data);
                    // Events queued since the last start go up once the user has agreed.
                    ApiClient.uploadEventData(data);
                    SplashAdDialog.showSplashAd();
                }
            }

            @Override
            public void onFail(ApiException e) {
                super.onFail(e);
                // super has already toasted the error; the stored config, when there is one,
                // supplies the settings of the last start that saved one.
                SdkConfigBean.DataBean stored = MMKVUtils.getSdkConfig();
                if (stored != null) {
                    applyConfig(stored);
                }
                // The splash runs whether or not a stored config was found.
                SplashAdDialog.showSplashAd();
            }
        });
    }

    /**
     * Copies the config's values to where the SDK's screens and reports read them.
     */
    private static void applyConfig(SdkConfigBean.DataBean data) {
        // Plain copies with no checks: a null field in the answer leaves null in Constants, unlike
        // the two fields defaulted below.
        Constants.KEFU_BEAN = data.kefu;
        Constants.KEFU_MENU_URL = data.kefu_menu_url;
        Constants.AGREEMENT_URL = data.agreement_url;
        Constants.PRIVACY_URL = data.privacy_url;
        Constants.CHILDREN_URL = data.children_url;
        Constants.THREE_SHARE_URL = data.three_share_url;
        // PayDialog walks this list, so a config without one gives an empty list.
        Constants.PAY_TYPE_LIST = data.pay_type_list == null ? new ArrayList<>() : data.pay_type_list;
        Constants.PC_CHARGE_MENU = data.pc_charge_menu;
        Constants.IS_SHOW_SERVICE_DIALOG = data.is_show_service_dialog;
        Constants.GIFT_CODE = data.gift_code;
        Constants.GIFT_IMG_URL = data.gift_img_url;
        Constants.REG_REPORT_PROPORTION = data.reg_report_proportion;
        Constants.PAY_REPORT_PROPORTION = data.pay_report_proportion;
        Constants.SINCE_RETURN_PERIOD = data.since_return_period;

        ChannelManage.TENCENT_IS_ACTIVATE = data.tencent_is_activate;

        // AuthNameDialog passes this to Html.fromHtml, which must not get null.
        AuthNameDialog.tipMessage = data.auth_tip_message == null ? "" : data.auth_tip_message;
        AuthNameDialog.hideSwitchAccount = data.hide_switch_account;

        AppUpdateDialog.browserFallback = data.browser_fallback;
        AppUpdateDialog.serviceVisible = data.service_visible;

        BindPhoneDialog.bindRequired = data.bind_required;
        BindPhoneDialog.rebindIntervalDays = data.rebind_interval_days;

        PayConfig.pcAccountSwitch = data.pc_account_switch;
        PayConfig.IS_DEV_ENV = data.is_dev_env;

        // Reads TENCENT_IS_ACTIVATE, so it runs once the config is applied.
        ChannelManage.activateReport();
    }
}
