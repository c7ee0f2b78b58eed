package app.dialog;

/**
 * 支付相关的配置，由SDK配置接口的 pc_account_switch 与 is_dev_env 设置。
 */
public class PayConfig {
    /**
     * 1 shows the platform-coin row in PayDialog.
     */
    public static int pcAccountSwitch;
    /**
     * Coupons and the pay tip are shown only when set.
     */
    public static boolean IS_DEV_ENV;
}
