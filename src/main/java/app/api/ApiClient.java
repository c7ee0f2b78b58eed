/*
 * Talks to the SDK server for configuration, version, account, payment and event calls. Every
 * public method builds a JSON body and hands it to post. post adds the stored token, serialises
 * the body on the calling thread, sends it through request on the networkIO executor, and delivers
 * the outcome on the main thread. Several methods wrap the listener so that the answer directly
 * updates stored data, dialogs or the popup queue. Methods that take an Activity open the shared
 * progress dialog before posting and leave closing it to the listener.
 */
package app.api;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beldano.sdk.Constants;
import com.beldano.sdk.NorviTor;
import com.beldano.sdk.base.BaseHttpListener;
import com.beldano.sdk.base.BaseHttpResult;
import com.beldano.sdk.bean.AuthNameBean;
import com.beldano.sdk.bean.CheckVersionBean;
import com.beldano.sdk.bean.CouponBean;
import com.beldano.sdk.bean.EventData;
import com.beldano.sdk.bean.LoginResultBean;
import com.beldano.sdk.bean.PayData;
import com.beldano.sdk.bean.PayHandData;
import com.beldano.sdk.bean.RedWhiteConfigBean;
import com.beldano.sdk.bean.SdkConfigBean;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.AppExecutors;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MD5Util;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ProgressDialogUtil;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.fastjson.FastJsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;

import app.account.AccountSwitcher;
import app.dialog.AccountRegisterDialog;
import app.dialog.AppUpdateDialog;
import app.dialog.AuthNameDialog;
import app.dialog.CouponDialog;
import app.dialog.H5PayDialog;
import app.dialog.PayDialog;
import app.dialog.PayResultHandler;
import app.dialog.PopupQueue;
import app.net.ApiException;
import pay.DialogStack;
import recharge.RechargeHelper;

/**
 * SDK 服务端接口。每个请求以 JSON POST 到 meta-data AW_SDK_URL + 路径（在 networkIO 线程上），
 * 答复在主线程交给监听：code 200 → onNext，其他 code → onFail(code, msg)，
 * 无答复或无法解析 → onFail(-1, aw_net_fail_hint)。已登录时每个请求都带上用户的 token。
 */
public class ApiClient {

    /**
     * Used for both connecting and reading, so each phase gives up after about ten seconds.
     * request then returns null, and the listener gets onFail with code -1.
     */
    private static final int TIMEOUT_MS = 10000;

    // ---------------------------------------------------------------- config / version

    public static void getSdkConfig(BaseHttpListener<SdkConfigBean> listener) {
        // The body starts empty, but post still adds the token when a user is stored.
        post("sdk/config", new JSONObject(), SdkConfigBean.class, listener);
    }

    /**
     * An answer with an update_url shows the update dialog; no update or a failure moves on to the
     * next queued popup, without a toast.
     */
    public static void checkVersion() {
        JSONObject body = new JSONObject();
        // The installed version code is what the server compares to decide whether an update
        // exists.
        body.put("version_code", Kits.Package.getVersionCode());
        post("sdk/version", body, CheckVersionBean.class, new BaseHttpListener<CheckVersionBean>() {
            @Override
            public void onNext(CheckVersionBean bean) {
                if (bean.data != null && !Kits.Empty.check(bean.data.update_url)) {
                    AppUpdateDialog.showUpdateDialog(bean.data);
                } else {
                    // Both paths without an update call showNext, so the login popups continue
                    // even when the version check fails.
                    PopupQueue.showNext();
                }
            }

            @Override
            public void onFail(ApiException e) {
                PopupQueue.showNext();
            }
        });
    }

    // ---------------------------------------------------------------- account

    /**
     * The password arrives already hashed (AccountRegisterDialog), so it is sent as given.
     */
    public static void login(String account, String password, String code, String token, String type,
                             BaseHttpListener<LoginResultBean> listener) {
        JSONObject body = new JSONObject();
        body.put("account", account);
        body.put("password", password);
        body.put("code", code);
        // post merges params after the stored token, so this token entry takes the stored token's
        // place in the sent body.
        body.put("token", token);
        body.put("type", type);
        post("user/login", body, LoginResultBean.class, listener);
    }

    /**
     * The visitor's token is passed in, as the visitor may not be the stored user yet.
     */
    public static void upgradeVisitor(String mobile, String code, String token,
                                      BaseHttpListener<LoginResultBean> listener) {
        JSONObject body = new JSONObject();
        body.put("mobile", mobile);
        body.put("code", code);
        body.put("token", token);
        post("user/upgrade", body, LoginResultBean.class, listener);
    }

    public static void setAccountAlias(Activity activity, String alias, BaseHttpListener<BaseHttpResult> listener) {
        ProgressDialogUtil.getInstance().show(activity);
        JSONObject body = new JSONObject();
        body.put("alias", alias);
        post("user/alias", body, BaseHttpResult.class, listener);
    }

    public static void alterPassword(Activity activity, String oldPw, String newPw, String againPw,
                                     BaseHttpListener<LoginResultBean> listener) {
        ProgressDialogUtil.getInstance().show(activity);
        JSONObject body = new JSONObject();
        // All three fields are hashed here, so callers pass the typed text.
        body.put("old_password", MD5Util.md5Encode(oldPw));
        body.put("new_password", MD5Util.md5Encode(newPw));
        body.put("again_password", MD5Util.md5Encode(againPw));
        post("user/password", body, LoginResultBean.class, listener);
    }

    /**
     * @param bindSDK true: the code is for a visitor upgrade ("upgrade"), else for binding a phone
     *                to the logged-in account ("bind").
     */
    public static void sendVerifyCode(Activity activity, boolean bindSDK, String phone,
                                      BaseHttpListener<BaseHttpResult> listener) {
        // The two uses differ only in the SMS type; the phone is sent as given.
        sendCode(activity, phone, bindSDK ? "upgrade" : "bind", listener);
    }

    /**
     * @param bound true: the code goes to the stored user's bound mobile, not to phone.
     */
    public static void sendVerifyCode(Activity activity, boolean bound, String phone, String type,
                                      BaseHttpListener<BaseHttpResult> listener) {
        // When bound is true, the phone argument is ignored and a stored user is required, because
        // its mobile is read.
        sendCode(activity, bound ? MMKVUtils.getUserInfo().mobile : phone, type, listener);
    }

    /**
     * Shared by both sendVerifyCode forms. Apart from the token, the mobile and type chosen by the
     * caller make up the whole request.
     */
    private static void sendCode(Activity activity, String mobile, String type,
                                 BaseHttpListener<BaseHttpResult> listener) {
        ProgressDialogUtil.getInstance().show(activity);
        JSONObject body = new JSONObject();
        body.put("mobile", mobile);
        body.put("type", type);
        post("sms/send", body, BaseHttpResult.class, listener);
    }

    public static void bindPhone(Activity activity, String phone, String code, String token,
                                 BaseHttpListener<BaseHttpResult> listener) {
        ProgressDialogUtil.getInstance().show(activity);
        JSONObject body = new JSONObject();
        body.put("mobile", phone);
        body.put("code", code);
        body.put("token", token);
        post("user/bind-phone", body, BaseHttpResult.class, listener);
    }

    /**
     * @param bound true: the stored user's bound mobile is sent instead of mobile.
     */
    public static void forgetPassword(Activity activity, boolean bound, String mobile, String password,
                                      String code, BaseHttpListener<LoginResultBean> listener) {
        ProgressDialogUtil.getInstance().show(activity);
        JSONObject body = new JSONObject();
        body.put("mobile", bound ? MMKVUtils.getUserInfo().mobile : mobile);
        // Only the new password is hashed; the mobile and code are sent as given.
        body.put("password", MD5Util.md5Encode(password));
        body.put("code", code);
        post("user/forget-password", body, LoginResultBean.class, listener);
    }

    public static void authName(Activity activity, String name, String idCard,
                                BaseHttpListener<AuthNameBean> listener) {
        ProgressDialogUtil.getInstance().show(activity);
        JSONObject body = new JSONObject();
        body.put("name", name);
        body.put("id_card", idCard);
        post("user/auth-name", body, AuthNameBean.class, listener);
    }

    public static void getRedWhiteConfig(BaseHttpListener<RedWhiteConfigBean> listener) {
        post("user/red-white", new JSONObject(), RedWhiteConfigBean.class, listener);
    }

    /**
     * Whatever the answer, the stored user is dropped and the account form opens in place of the
     * real-name prompt.
     */
    public static void logout(int type) {
        // type is passed through unchanged; AccountSwitcher.switchAccount is one caller.
        JSONObject body = new JSONObject();
        body.put("type", type);
        post("user/logout", body, BaseHttpResult.class, new BaseHttpListener<BaseHttpResult>() {
            @Override
            public void onNext(BaseHttpResult result) {
                end();
            }

            @Override
            public void onFail(ApiException e) {
                end();
            }

            // Runs on the main thread for success and failure alike. The stored user is cleared
            // before the form opens, so the form appears with no logged-in user. Resetting
            // switching here ends the window that switchAccount began.
            private void end() {
                MMKVUtils.saveUserInfo(null);
                AccountSwitcher.switching = false;
                DialogStack.close(AuthNameDialog.class.getName());
                new AccountRegisterDialog().show(NorviTor.mActivity);
            }
        });
    }

    // ---------------------------------------------------------------- pay

    /**
     * A flagged coupon is passed as the choice; otherwise the list alone; none or a failure gives the
     * "no coupon" text.
     */
    public static void getCoupons(String amount, final CouponDialog.CouponSelectListener listener) {
        JSONObject body = new JSONObject();
        body.put("amount", amount);
        post("pay/coupons", body, CouponBean.class, new BaseHttpListener<CouponBean>() {
            @Override
            public void onNext(CouponBean bean) {
                if (bean.data == null || bean.data.isEmpty()) {
                    listener.onCouponSelected(null, null, ResourceUtil.getString("aw_no_coupon"));
                    return;
                }
                // The first coupon with isSelect 1 wins and later flagged ones are ignored. For
                // example, flags [0, 1, 1] choose the second coupon.
                for (CouponBean.DataBean coupon : bean.data) {
                    if (coupon.isSelect == 1) {
                        listener.onCouponSelected(coupon, bean, "");
                        return;
                    }
                }
                // When no coupon is flagged, the list is still passed, with an empty message and
                // no choice.
                listener.onCouponSelected(null, bean, "");
            }

            @Override
            public void onFail(ApiException e) {
                listener.onCouponSelected(null, null, ResourceUtil.getString("aw_no_coupon"));
            }
        });
    }

    /**
     * The answer's data is {"balance": coins}; coins and the order amount are compared directly.
     */
    public static void queryBalance(final PayData data, final PayDialog payDialog) {
        post("pay/balance", new JSONObject(), JSONObject.class, new BaseHttpListener<JSONObject>() {
            @Override
            public void onNext(JSONObject json) {
                // The flag passed is true when the balance is below the order amount. For example,
                // a balance of 50 against an amount of 50.5 gives true.
                int balance = json.getJSONObject("data").getIntValue("balance");
                payDialog.setBalance(balance, balance < data.getAmountDouble());
            }

            @Override
            public void onFail(ApiException e) {
                // A failed balance query is only logged, and payDialog is not updated.
                LogTool.e("queryBalance: " + e.getMessage());
            }
        });
    }

    /**
     * An unverified user is sent to the real-name dialog first, which resumes this payment after
     * verification. Otherwise the order is placed and stored as the pay indent: coin orders are
     * checked at once, others open the H5 pay page.
     */
    public static void pay(final String type, final PayData data) {
        LoginResultBean.DataBean user = MMKVUtils.getUserInfo();
        // A missing user is handled like an unverified one, and the order waits in PayHandData
        // until verification.
        if (user == null || !"1".equals(user.is_cert)) {
            AuthNameDialog.postShowAuthName(false, new PayHandData(type, data));
            return;
        }
        // The pay type is set on data before it is serialised. type is also put explicitly,
        // replacing any field of that name in the serialised body.
        data.setPayType(type);
        JSONObject body = JSON.parseObject(FastJsonUtils.toJson(data));
        body.put("type", type);
        post("pay/order", body, JSONObject.class, new BaseHttpListener<JSONObject>() {
            @Override
            public void onNext(JSONObject json) {
                JSONObject order = json.getJSONObject("data");
                // The server's order number is set on data before the pay indent is saved, since
                // PayResultHandler queries the order by it.
                data.sdkOrderNum = order.getString("sdk_order_num");
                MMKVUtils.savePayIndent(data);
                // Coin orders need no page: they are queried at once, with toasts on.
                if (data.isCoin()) {
                    new PayResultHandler().checkPayResult(data, true);
                } else {
                    new H5PayDialog().show(data, order.getString("pay_url"));
                }
            }
        });
    }

    public static void queryOrder(String sdkOrderNum, BaseHttpListener<BaseHttpResult> listener) {
        JSONObject body = new JSONObject();
        body.put("sdk_order_num", sdkOrderNum);
        post("pay/query", body, BaseHttpResult.class, listener);
    }

    /**
     * Opens the coin recharge page. Outside the pay dialog its recharge listener is dropped.
     */
    public static void showRecharge(boolean fromPay) {
        FloatBallHelper.get().showWebDialog(Constants.PC_CHARGE_MENU);
        if (!fromPay) {
            RechargeHelper.setRechargeCoinListener(null);
        }
    }

    // ---------------------------------------------------------------- events

    /**
     * Sends the queued events and removes those sent once the server has them, so that events saved
     * meanwhile stay; failures are silent (the queue stays for the next upload). The config is not
     * consulted: every queued event goes.
     */
    public static void uploadEventData(SdkConfigBean.DataBean config) {
        JSONObject body = new JSONObject();
        // The list is captured before sending, and on success only these items are removed. An
        // empty queue is still posted.
        final List<EventData.EventsBean> events = MMKVUtils.getEventData().events;
        body.put("events", events);
        post("event/report", body, BaseHttpResult.class, new BaseHttpListener<BaseHttpResult>() {
            @Override
            public void onNext(BaseHttpResult result) {
                MMKVUtils.removeEventData(events);
            }

            @Override
            public void onFail(ApiException e) {
                LogTool.d("uploadEventData: " + e.getMessage());
            }
        });
    }

    // ---------------------------------------------------------------- machinery

    /**
     * Posts params (with the stored user's token unless params set one) and answers on the main
     * thread with the text parsed into cls.
     */
    private static <T> void post(final String path, JSONObject params, final Class<T> cls,
                                 final BaseHttpListener<T> listener) {
        // A fresh object leaves the caller's params unchanged. Putting the stored token first and
        // merging params after it is what lets params override it.
        final JSONObject body = new JSONObject();
        String token = MMKVUtils.getToken();
        if (!Kits.Empty.check(token)) {
            body.put("token", token);
        }
        body.putAll(params);
        // The path is appended with no separator, so AW_SDK_URL has to end with a slash. For
        // example, a base ending in "/" plus "sdk/config".
        final String url = Kits.Package.getAppMetaData("AW_SDK_URL") + path;
        // Serialised on the caller's thread, before the network thread takes over.
        final String json = body.toJSONString();
        AppExecutors.getInstance().networkIO().execute(() -> {
            String text = request(url, json);
            LogTool.d(path + " -> " + text);
            T bean = null;
            JSONObject answer = null;
            // Any parse failure is only logged and leaves bean null. This includes text that is
            // not a JSON object or does not fit cls.
            try {
                if (text != null) {
                    answer = JSON.parseObject(text);
                    bean = answer.toJavaObject(cls);
                }
            } catch (Exception e) {
                LogTool.e(e);
            }
            // Copied into final locals so the main-thread lambda can capture them.
            final T result = bean;
            final JSONObject head = answer;
            MainLooper.getInstance().post(() -> {
                // Both objects are needed: head supplies code and msg, and result is what onNext
                // receives. If either is missing, there is no usable answer.
                if (result == null || head == null) {
                    listener.onFail(new ApiException(-1, ResourceUtil.getString("aw_net_fail_hint")));
                } else if (head.getIntValue("code") == 200) {
                    listener.onNext(result);
                } else {
                    listener.onFail(new ApiException(head.getIntValue("code"), head.getString("msg")));
                }
            });
        });
    }

    /**
     * @return the answer's text, null when none came.
     */
    private static String request(String url, String json) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            // Fixed-length mode sends a Content-Length header and streams the bytes without
            // buffering the body a second time.
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            // getInputStream throws for HTTP statuses of 400 and above, so such replies land in
            // the catch and return null, which leads to onFail(-1).
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[4096];
                int n;
                while ((n = in.read(chunk)) != -1) {
                    buffer.write(chunk, 0, n);
                }
                // Decoded as UTF-8 whatever charset the response declares.
                return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            LogTool.e(e);
            return null;
        } finally {
            if (conn != null) {
                // Runs on every path, including the returns from inside the try and catch.
                conn.disconnect();
            }
        }
    }
}
