/*
 * Base class for the SDK's Robolectric tests. Before each test it creates a fresh activity,
 * installs it as NorviTor's, wires a mutable meta-data Bundle into the app's package info, and
 * resets the SDK's static fields. After each test it drains the network executor and the main
 * looper before stopping any SdkServer, so background requests cannot finish inside the next test.
 * Its helpers idle the looper, poll with a timeout, find dialogs and toasts, and reach views by
 * resource name.
 */
package com.beldano.sdk;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.util.AppExecutors;
import com.beldano.sdk.util.ResourceUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import app.account.AccountSwitcher;
import app.dialog.AppUpdateDialog;
import app.dialog.AuthNameDialog;
import app.dialog.BindPhoneDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.PayDialog;
import app.dialog.PopupQueue;
import app.dialog.SplashAdDialog;
import sdkserver.SdkServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the SDK's tests: a host activity set as NorviTor's, the host's meta-data, the SDK's
 * process-wide state reset, and the server stand-in on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestCase {

    protected Application application;
    protected Activity activity;
    protected SdkServer server;
    /**
     * Assigned into the package info, so values a test puts here are in the bundle the app's
     * meta-data refers to.
     */
    protected Bundle metaData = new Bundle();

    @Before
    public void setUpSdk() throws Exception {
        application = RuntimeEnvironment.getApplication();
        NorviTor.mApplication = application;
        // The bundle is assigned by reference, which lets tests change meta-data after setup.
        shadowOf(application.getPackageManager()).getInternalMutablePackageInfo(application.getPackageName())
                .applicationInfo.metaData = metaData;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        NorviTor.mActivity = activity;
        shadowOf(application.getPackageManager()).setCanRequestPackageInstalls(false);
        // Reset last, after the activity exists, since statics keep their values across tests in
        // one run.
        resetSdkState();
    }

    @After
    public void stopServer() throws Exception {
        // The test's requests, and the popups they lead to, end here rather than in the next test.
        ThreadPoolExecutor io = (ThreadPoolExecutor) AppExecutors.getInstance().networkIO();
        // Up to 100 rounds of 20 ms, about two seconds; after that the server is stopped even if
        // work remains.
        for (int i = 0; i < 100; i++) {
            idle();
            // The looper is idled first so that callbacks posted by finished requests, and the
            // requests they start, are counted.
            if (io.getActiveCount() == 0 && io.getQueue().isEmpty()) break;
            Thread.sleep(20);
        }
        if (server != null) server.stop();
    }

    /** The process-wide state that a real run starts with, since statics outlive one test. */
    private void resetSdkState() throws Exception {
        NorviTor.mPayListener = null;
        NorviTor.showAuthNameListener = null;
        NorviTor.showIndulgeHintListener = null;
        SplashAdDialog.splashDone = false;
        AppUpdateDialog.dialogShowing = false;
        AppUpdateDialog.versionChecking = false;
        AppUpdateDialog.browserFallback = true;
        Constants.IS_SHOW_SERVICE_DIALOG = false;
        AuthNameDialog.pendingShow = false;
        AuthNameDialog.dialogShowing = false;
        AuthNameDialog.pendingPayData = null;
        IndulgeHintDialog.isShowing = false;
        IndulgeHintDialog.hintPending = false;
        IndulgeHintDialog.hintMessage = null;
        IndulgeHintDialog.dialog = null;
        AccountSwitcher.switching = false;
        PayDialog.payType = null;
        PayDialog.pendingBalance = 0;
        ChannelManage.isInit = false;
        ChannelManage.IS_REPORT_REG = false;
        // Pay reports start allowed and register reports start blocked; the tencent pay test
        // reports without any login and relies on this.
        ChannelManage.IS_REPORT_PAY = true;
        ChannelManage.TENCENT_IS_ACTIVATE = false;
        // The chained assignment sets all three to 0.
        Constants.REG_REPORT_PROPORTION = Constants.PAY_REPORT_PROPORTION = Constants.SINCE_RETURN_PERIOD = 0;
        Constants.IMEI = Constants.IMEI2 = Constants.OAID = "";
        Constants.KEFU_BEAN = null;
        Constants.KEFU_MENU_URL = null;
        Constants.IS_AGREE_POLICY = null;
        Constants.IS_LANDSCAPE = true;
        Constants.AGREEMENT_URL = Constants.PRIVACY_URL = Constants.CHILDREN_URL = Constants.THREE_SHARE_URL = "";
        ((ArrayDeque<?>) staticField(PopupQueue.class, "QUEUE").get(null)).clear();
        ((java.util.Map<?, ?>) staticField(android.support.v4.content.FileProvider.class, "sCache").get(null)).clear();
        Constants.GIFT_CODE = "";
        Constants.GIFT_IMG_URL = "";
        Constants.LOGO_RES = null;
        AuthNameDialog.tipMessage = null;
        BindPhoneDialog.bindRequired = false;
        BindPhoneDialog.rebindIntervalDays = 0;
        com.beldano.sdk.util.LogTool.isDebug = false;
        ((java.util.List<?>) staticField(pay.DialogStack.class, "SHOWN").get(null)).clear();
        // The click guard's timestamp is static too, so it is cleared with the rest.
        allowClick();
    }

    /** Lets the next click through ClickUtils' one-second guard, as a user's pause would. */
    protected static void allowClick() throws Exception {
        // Zeroing the timestamp makes the last click look long past.
        staticField(com.beldano.sdk.util.ClickUtils.class, "lastClickTime").setLong(null, 0);
    }

    private static Field staticField(Class<?> cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on that exact class, and setAccessible lifts
        // the access check so private statics can be read and written.
        Field f = cls.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The example's config (example/sdk-config.json), to change before startServer. */
    protected static JSONObject testConfig() throws Exception {
        // The path is relative to the working directory, so the tests must run from a directory
        // that contains example/.
        return JSON.parseObject(new String(Files.readAllBytes(new File("example/sdk-config.json").toPath()),
                StandardCharsets.UTF_8));
    }

    /** Starts the stand-in with the config and the example's images; AW_SDK_URL points at it. */
    protected SdkServer startServer(JSONObject config) throws Exception {
        // Each call gets its own temporary directory, and the ad link points at example/ad so the
        // images are served without copying.
        File dir = Files.createTempDirectory("sdkserver").toFile();
        File file = new File(dir, "config.json");
        Files.write(file.toPath(), config.toJSONString().getBytes(StandardCharsets.UTF_8));
        Files.createSymbolicLink(new File(dir, "ad").toPath(), new File("example/ad").getAbsoluteFile().toPath());
        server = SdkServer.start(file);
        // Set only once the server is up, so only code that reads AW_SDK_URL afterwards sees it.
        metaData.putString("AW_SDK_URL", server.baseUrl());
        return server;
    }

    /** Runs main-looper work until the condition holds, waiting for background threads. */
    protected static void waitFor(String what, BooleanSupplier condition) throws Exception {
        // 500 rounds of 20 ms, about ten seconds, before failing. The looper runs before each
        // check so that work posted by background threads is delivered.
        for (int i = 0; i < 500; i++) {
            shadowOf(getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle() {
        shadowOf(getMainLooper()).idle();
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** The newest showing SDK dialog of that screen, or null: popups may arrive after it. */
    protected static BaseDialog shown(Class<?> screen) {
        BaseDialog found = null;
        // Walks every dialog shown so far, in order, and keeps the last one still showing with
        // that screen's class name as its tag, so a popup on top does not hide it.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof BaseDialog && ((BaseDialog) d).getTag().equals(screen.getName()))
                found = (BaseDialog) d;
        return found;
    }

    protected static BaseDialog waitFor(Class<?> screen) throws Exception {
        // Polls until such a dialog shows, then looks it up once more for the return value.
        waitFor(screen.getSimpleName(), () -> shown(screen) != null);
        return shown(screen);
    }

    /** Whether the box draws its tick: the first state of its selector. */
    protected static boolean ticked(View box) {
        StateListDrawable tick = (StateListDrawable) ((CompoundButton) box).getButtonDrawable();
        // The box's drawable must be a StateListDrawable, or the cast throws; the tick counts as
        // drawn when its current state is the selector's first.
        return tick.getCurrent() == tick.getStateDrawable(0);
    }

    protected static String lastToast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected <T extends View> T view(Dialog dialog, String idName) {
        // The generic return lets callers assign to any View subtype without a cast; a wrong type
        // fails with ClassCastException at the caller.
        return dialog.findViewById(ResourceUtil.getId(activity, idName));
    }

    protected String text(Dialog dialog, String idName) {
        return ((TextView) view(dialog, idName)).getText().toString();
    }

    protected void click(Dialog dialog, String idName) {
        view(dialog, idName).performClick();
        // idle runs the work the click posted, so its effects are visible to the next assertion.
        idle();
    }
}
