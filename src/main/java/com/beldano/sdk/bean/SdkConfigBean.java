/*
 * Carries the sdk/config answer; NorviTor.applyConfig copies DataBean's fields one by one into
 * Constants, ChannelManage and the dialog statics, and the whole DataBean is what MMKVUtils
 * stores.
 */
package com.beldano.sdk.bean;

import com.beldano.sdk.base.BaseHttpResult;

import java.util.List;

/**
 * Answer of sdk/config: the SDK's settings for this game. NorviTor copies them into Constants and
 * the dialogs; the store keeps the last one once privacy has been agreed.
 */
public class SdkConfigBean extends BaseHttpResult {

    public DataBean data;

    public static class DataBean {
        /**
         * The splash ad.
         */
        public AdvBean adv;
        /**
         * Customer-service contacts.
         */
        public KefuBean kefu;
        public String kefu_menu_url;
        public String agreement_url;
        public String privacy_url;
        public String children_url;
        public String three_share_url;
        /**
         * Pay types offered, values of Constants.PayType.
         */
        public List<String> pay_type_list;
        /**
         * Page of the platform-coin recharge.
         */
        public String pc_charge_menu;
        /**
         * Primitive fields read false or 0 when the key is missing, while String and list fields
         * stay null; applyConfig replaces null only for pay_type_list and auth_tip_message.
         */
        public boolean is_show_service_dialog;
        public String gift_code;
        public String gift_img_url;
        public int reg_report_proportion;
        public int pay_report_proportion;
        public int since_return_period;
        public boolean tencent_is_activate;
        /**
         * Html text of the real-name dialog.
         */
        public String auth_tip_message;
        public boolean hide_switch_account;
        public boolean browser_fallback;
        public boolean service_visible;
        public boolean bind_required;
        public int rebind_interval_days;
        public int pc_account_switch;
        public boolean is_dev_env;

        /**
         * Describes the splash ad; img_full is for tall screens, e.g. 2340 by 1080 gives 2.17,
         * which is at or above 1.97, while 1920 by 1080 gives 1.78. package_name and jump_url fit
         * Kits.App.startApplication, which opens the app when installed and the address otherwise.
         */
        public static class AdvBean {
            public boolean is_show;
            /**
             * Image for tall screens (height / width of 1.97 or more).
             */
            public String img_full;
            public String img_normal;
            public String jump_url;
            public String package_name;
        }

        /**
         * The contacts object copied whole into Constants.KEFU_BEAN.
         */
        public static class KefuBean {
            public String qq;
            public String weixin;
            public String phone;
            /**
             * Address the QQ row opens.
             */
            public String contact_kefu;
        }

        public static class LinkBean {
            public String type;
        }
    }
}
