/*
 * Groups static helpers the SDK's screens call: input checks that toast a hint from a string
 * resource on failure, network and date checks, process shutdown, and nested classes for emptiness
 * tests, opening other apps or the browser, and reading the host's package data. Most helpers read
 * NorviTor.mApplication, so they need NorviTor.init first. The checks return their verdict, so a
 * caller can stop on false while the user already sees why.
 */
package com.beldano.sdk.util;

import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;
import android.text.TextUtils;

import com.beldano.sdk.NorviTor;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 通用工具：输入校验、网络、进程、应用与包信息
 */
public class Kits {

    /**
     * 密码：6到20个字符
     */
    public static boolean checkPW(String pw) {
        // Length counts chars only, e.g. a 5-character password fails and a 20-character one
        // passes; what the characters are is not checked.
        return check(pw != null && pw.length() >= 6 && pw.length() <= 20, "aw_pw_length_hint");
    }

    /**
     * 手机号：1开头共11位数字
     */
    public static boolean checkPhone(String phone) {
        // matches needs the whole string to fit, e.g. "12345678901" passes while a leading "+" or
        // any space fails.
        return check(phone != null && phone.matches("1\\d{10}"), "aw_phone_error_hint");
    }

    /**
     * 验证码：4到6位数字
     */
    public static boolean checkVerifyCode(String code) {
        // For example "1234" and "123456" pass, "12345a" and "1234567" fail.
        return check(code != null && code.matches("\\d{4,6}"), "aw_verify_code_error_hint");
    }

    /**
     * 账号别名：1到16个字符
     */
    public static boolean checkAccountAlias(String alias) {
        return check(alias != null && alias.length() >= 1 && alias.length() <= 16, "aw_account_alias_hint");
    }

    /**
     * 姓名：2到15个汉字，汉字之间可有“·”
     */
    public static boolean checkName(String name) {
        // Unlike the other checks this one never toasts. The pattern is one character then 1 to 14
        // more, each optionally preceded by a single ·, so no leading, trailing or doubled dot is
        // allowed.
        return name != null && name.matches("[\\u4e00-\\u9fa5](·?[\\u4e00-\\u9fa5]){1,14}");
    }

    /**
     * 18位身份证号：前17位数字，出生日期真实且不晚于今天，末位为GB 11643校验码（X可用）
     */
    public static boolean checkIdCard(String idCard, boolean toast) {
        // The date check reads characters 6 to 13 as yyyyMMdd, and it runs only after the pattern
        // matched, so substring never meets a short string.
        boolean ok = idCard != null && idCard.matches("\\d{17}[\\dXx]") && isBirthDate(idCard.substring(6, 14));
        if (ok) {
            int[] weights = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
            int sum = 0;
            // Weighted sum of the first 17 digits; sum % 11 picks the expected last character from
            // the string, which is compared upper-cased so a lowercase x also passes.
            for (int i = 0; i < 17; i++) {
                sum += (idCard.charAt(i) - '0') * weights[i];
            }
            ok = "10X98765432".charAt(sum % 11) == Character.toUpperCase(idCard.charAt(17));
        }
        // With toast false the caller gets the same verdict with no toast.
        return toast ? check(ok, "aw_idcard_error_hint") : ok;
    }

    private static boolean isBirthDate(String yyyyMMdd) {
        // A fresh format per call avoids sharing SimpleDateFormat, which is not thread-safe;
        // non-lenient parsing rejects a 30th of February instead of rolling it into March.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.CHINA);
        format.setLenient(false);
        try {
            // A birth date later than now fails; today parses to its midnight and so passes.
            return !format.parse(yyyyMMdd).after(new Date());
        } catch (ParseException e) {
            return false;
        }
    }

    private static boolean check(boolean ok, String hintName) {
        // The hint is looked up by resource name through ResourceUtil.
        if (!ok) ToastUtil.toast(ResourceUtil.getString(hintName));
        return ok;
    }

    public static boolean isNetConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo is null with no network, which reads as not connected.
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public static boolean isToday(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar now = Calendar.getInstance();
        // Compares year and day of year in the default time zone, so two times on the same
        // calendar day match whatever the hour.
        return day.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * 结束本应用的任务栈并杀掉进程
     */
    public static void killProcessAndTask() {
        ActivityManager am = (ActivityManager) NorviTor.mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        // Each of the app's tasks is finished and removed from recents before the process is
        // killed.
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            task.finishAndRemoveTask();
        }
        Process.killProcess(Process.myPid());
        System.exit(0);
    }

    public static class Empty {

        /**
         * null，或空的文本
         */
        public static boolean check(Object o) {
            // Only text is tested for length; any other non-null object, e.g. an empty list,
            // counts as not empty.
            return o == null || (o instanceof CharSequence && ((CharSequence) o).length() == 0);
        }

        /**
         * 非空且全为数字
         */
        public static boolean isDigitsOnly(String s) {
            // Emptiness is checked first because TextUtils.isDigitsOnly returns true for an empty
            // string.
            return !check(s) && TextUtils.isDigitsOnly(s);
        }
    }

    public static class App {

        public static void openBrowser(Context context, String url) {
            // NEW_TASK lets this start from a non-Activity context such as the Application.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        public static void copyClipboard(Context context, String text) {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            cm.setPrimaryClip(ClipData.newPlainText(null, text));
        }

        /**
         * 已安装则启动该应用，否则用浏览器打开url
         */
        public static void startApplication(Context context, String packageName, String url) {
            // An empty package name skips the lookup; getLaunchIntentForPackage is null when the
            // app is missing or has no launcher entry, and then url is tried.
            Intent intent = Empty.check(packageName) ? null
                    : context.getPackageManager().getLaunchIntentForPackage(packageName);
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } else if (!Empty.check(url)) {
                openBrowser(context, url);
            }
        }
    }

    public static class Package {

        /**
         * 宿主清单中的meta-data，没有时为""
         */
        public static String getAppMetaData(String key) {
            // Any meta-data type becomes text, e.g. an integer value 5 gives "5"; a missing key or
            // a missing meta-data block gives "".
            try {
                Bundle metaData = NorviTor.mApplication.getPackageManager().getApplicationInfo(
                        NorviTor.mApplication.getPackageName(), PackageManager.GET_META_DATA).metaData;
                Object value = metaData == null ? null : metaData.get(key);
                return value == null ? "" : String.valueOf(value);
            } catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }

        public static String getVersionName() {
            PackageInfo info = getPackageInfo(NorviTor.mApplication.getPackageName());
            return info == null ? "" : info.versionName;
        }

        public static int getVersionCode() {
            PackageInfo info = getPackageInfo(NorviTor.mApplication.getPackageName());
            // Gives 0 when the host's own package info cannot be read.
            return info == null ? 0 : info.versionCode;
        }

        public static boolean isAliPayInstalled() {
            return getPackageInfo("com.eg.android.AlipayGphone") != null;
        }

        public static boolean isWXInstalled() {
            return getPackageInfo("com.tencent.mm") != null;
        }

        /**
         * Flags 0 asks only for basic info; a missing package gives null, which the installed
         * checks read as not installed.
         */
        private static PackageInfo getPackageInfo(String packageName) {
            try {
                return NorviTor.mApplication.getPackageManager().getPackageInfo(packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                return null;
            }
        }
    }
}
