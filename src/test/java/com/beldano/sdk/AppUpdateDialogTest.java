/*
 * Tests the update prompt that AppUpdateDialog shows when the server's config offers a newer
 * version, and the download and install that follow. offer writes a package file, starts the
 * server with version data for it and queues a popup that counts into next, so a test can see when
 * the prompt lets the popup queue move on. inApp switches to in-app download with storage mounted,
 * and check runs the version check and returns the prompt. The tests then click its buttons and
 * watch its texts, the started intents and the downloaded file. closeAll dismisses what is left
 * after each test and releases threads parked on hold.
 */
package com.beldano.sdk;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebView;

import com.alibaba.fastjson.JSONObject;
import com.beldano.sdk.bean.CheckVersionBean;
import com.beldano.sdk.bean.ProgressBean;
import com.beldano.sdk.bean.SdkConfigBean;
import com.beldano.sdk.util.AppExecutors;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.download.DownloadDbHelper;
import com.beldano.sdk.util.download.DownloadManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import app.dialog.AppUpdateDialog;
import app.dialog.AuthNameDialog;
import app.dialog.IndulgeHintDialog;
import app.dialog.PopupQueue;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

public class AppUpdateDialogTest extends SdkTestCase {
    private static final String WRITE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Parks network-pool tasks in the progress test; counted down after each test so those threads
     * end.
     */
    private final CountDownLatch hold = new CountDownLatch(1);
    /**
     * How many times the queued popup has run.
     */
    private int next;

    @After
    public void closeAll() {
        for (Dialog d : ShadowDialog.getShownDialogs()) d.dismiss();
        // Runs the main-looper work the dismissals posted before the parked threads are released.
        idle();
        hold.countDown();
    }

    private static byte[] pkg() throws Exception {
        // Bytes from the build's resource package, used where the download must be a readable
        // archive; brokenDownloadGetsFailureHint serves other bytes.
        return Files.readAllBytes(Paths.get("target/resources.ap_"));
    }

    /** The stand-in offers version 2.0 (update_type type) of a file holding bytes. */
    private void offer(int type, byte[] bytes) throws Exception {
        File file = File.createTempFile("game", ".apk");
        Files.write(file.toPath(), bytes);
        JSONObject c = testConfig(), v = new JSONObject();
        v.put("update_url", "download/game.apk");
        v.put("version_name", "2.0");
        v.put("update_info", "修复若干问题");
        v.put("update_type", type);
        v.put("version_code", 1);    // the test app's is 0
        c.put("version", v);
        c.put("update_file", "../" + file.getName());
        startServer(c);
        // Queued before the check so the prompt has a popup to hand on to.
        PopupQueue.add(() -> next++);
    }

    /** In-app mode with storage mounted; the APK's place. */
    private File inApp() {
        AppUpdateDialog.browserFallback = false;
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Where the in-app download writes; the version name is part of the file name.
        return new File(Environment.getExternalStorageDirectory(), "norvitor/download/game_2.0.apk");
    }

    /** The prompt that the stand-in's answer brings. */
    private Dialog check() throws Exception {
        AppUpdateDialog.startCheckVersion();
        // The check answers asynchronously, and dialogShowing marks the prompt as up.
        waitFor("prompt", () -> AppUpdateDialog.dialogShowing);
        return latestDialog();
    }

    private static CheckVersionBean.DataBean bean(String url, int noticeMode) {
        CheckVersionBean.DataBean b = new CheckVersionBean.DataBean();
        b.update_url = url;
        b.version_name = "2.0";
        b.notice_mode = noticeMode;
        return b;
    }

    private static ProgressBean progress(long bytes) {
        ProgressBean p = new ProgressBean();
        p.setProgress(bytes);
        // A total of 10 MiB, 10485760 bytes, so 3 << 20 is 30% and reads 3.0M/10.0M.
        p.setSize(10 << 20);
        return p;
    }

    private Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void newerVersionShowsPromptOncePerProcess() throws Exception {
        // Update type 2 hides the cancel button.
        offer(2, pkg());
        Dialog d = check();
        assertEquals("发现新版本：v2.0", text(d, "tv_title"));
        assertEquals("修复若干问题", text(d, "tv_msg"));
        assertEquals(View.GONE, view(d, "tv_cancel").getVisibility());
        // A second check in the same process shows nothing new; the queued popup has run once.
        AppUpdateDialog.startCheckVersion();
        idle();
        assertEquals(1, next);
    }

    @Test
    public void noNewerVersionMovesQueueOn() throws Exception {
        // Version data without a version_code offers nothing newer, so the queued popup runs and
        // no prompt shows.
        startServer(testConfig().fluentPut("version", new JSONObject().fluentPut("update_url", "u")));
        PopupQueue.add(() -> next++);
        AppUpdateDialog.startCheckVersion();
        waitFor("next popup", () -> next == 1);
        assertFalse(AppUpdateDialog.dialogShowing);
    }

    @Test
    public void noticeModeSkipsPromptWithinItsDaysAndStoresOnlyShows() throws Exception {
        long now = System.currentTimeMillis() / 1000, day = 86400;
        // Last shown two days ago while notice mode 3 waits three days, so this prompt is skipped
        // and the stored time is kept.
        MMKVUtils.resetShowVersionDialogTime(now - 2 * day);
        PopupQueue.add(() -> next++);
        AppUpdateDialog.showUpdateDialog(bean("u", 3));
        idle();
        assertFalse(AppUpdateDialog.dialogShowing);
        assertEquals(1, next);    // the queued prompt follows
        assertEquals(now - 2 * day, MMKVUtils.getLastShowVersionDialogTime());
        // Each pair is a notice mode and a last-shown time: mode 3 four days back, mode 0 at any
        // time, and mode 3 with no earlier show all prompt and store the time of this show.
        long[][] shows = {{3, now - 4 * day}, {0, now - 2 * day}, {3, 0}};
        for (long[] s : shows) {
            MMKVUtils.resetShowVersionDialogTime(s[1]);
            AppUpdateDialog.showUpdateDialog(bean("u", (int) s[0]));
            assertTrue(AppUpdateDialog.dialogShowing);
            assertTrue(MMKVUtils.getLastShowVersionDialogTime() >= now);
            latestDialog().dismiss();
        }
    }

    @Test
    public void browserModeOpensUpdateUrl() throws Exception {
        offer(1, pkg());
        // Clicking update here opens update_url, joined to the server's base URL, with
        // ACTION_VIEW.
        click(check(), "tv_update");
        Intent i = started();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals(server.baseUrl() + "download/game.apk", i.getDataString());
    }

    @Test
    public void inAppModeAsksPermissionDownloadsAndOffersInstall() throws Exception {
        byte[] bytes = pkg();
        offer(1, bytes);
        File apk = inApp();
        Dialog d = check();
        click(d, "tv_update");
        // Without storage permission the first click only requests WRITE.
        assertArrayEquals(new String[]{WRITE},
                started().getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"));
        shadowOf(application).grantPermissions(WRITE);
        allowClick();
        // Once granted, the second click downloads, and the button turns to the install text when
        // done.
        click(d, "tv_update");
        waitFor("install", () -> text(d, "tv_update").equals(AppUpdateDialog.goInstallText));
        assertArrayEquals(bytes, Files.readAllBytes(apk.toPath()));
        // The test app may not install packages, so install leads to the unknown-sources settings.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
    }

    @Test
    public void ticksShowProgressAndOnlyFiveZeroSecondsInARowReconnect() throws Exception {
        offer(1, pkg());
        inApp();
        shadowOf(application).grantPermissions(WRITE);
        AppUpdateDialog u = new AppUpdateDialog();
        u.applyVersionInfo(bean(server.baseUrl() + "download/game.apk", 0));
        for (int i = 0; i < 4; i++) {    // the download waits: the test sets the progress
            AppExecutors.getInstance().networkIO().execute(() -> {
                try {
                    hold.await();
                } catch (InterruptedException ignored) {
                }
            });
        }
        click(u.dialog, "tv_update");
        // 3 MiB of 10 at the first tick from 0 gives 30% and a speed of 3.0M/S.
        u.progressBean = progress(3 << 20);
        waitFor("tick", () -> text(u.dialog, "tv_percent").equals("3.0M/10.0M"));
        assertEquals("3.0M/S", text(u.dialog, "tv_speed"));
        assertEquals(30, u.progressBar.getProgress());
        // Four zero ticks are already counted; progress moving to 4 MiB resets the count to 0 and
        // records 4.0.
        u.zeroSpeedCount = 4;
        u.progressBean = progress(4 << 20);
        waitFor("moving tick", () -> u.lastDownloadedMb == 4.0);
        assertEquals(0, u.zeroSpeedCount);
        // With progress held at 4 MiB, the next tick counts one zero second and keeps 4.0.
        waitFor("zero tick", () -> u.zeroSpeedCount == 1);
        assertEquals(4.0, u.lastDownloadedMb, 0);
        // Once five zero ticks run in a row, the download reconnects and lastDownloadedMb goes
        // back to 0.
        waitFor("reconnect", () -> u.lastDownloadedMb == 0);
    }

    @Test
    public void reconnectOfAStalledDownloadLeavesTheMainThreadFree() throws Exception {
        CountDownLatch reading = new CountDownLatch(1);
        DownloadManager download = new DownloadManager(activity, new DownloadManager.HttpDownLoad() {
            public void onError(Throwable e, int statusCode) { }
            public void onProgress(ProgressBean bean) { reading.countDown(); }
            public void onSuccess(ProgressBean bean) { }
        });
        // Loopback server with a backlog of 1, answered by hand so the body can stall.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            String url = "http://127.0.0.1:" + server.getLocalPort() + "/game.apk";
            download.downloadGet(url, File.createTempFile("game", ".apk"), 0);
            try (Socket stalled = server.accept()) {
                // Headers promise 100 bytes but only 3 follow, so the download blocks reading the
                // rest.
                stalled.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\nabc".getBytes());
                assertTrue(reading.await(5, TimeUnit.SECONDS));
                Thread.sleep(200);    // the download waits in its next read
                long start = System.currentTimeMillis();
                // Starting the same download again while the first is blocked must return within a
                // second on this thread.
                download.downloadGet(url, File.createTempFile("game", ".apk"), 0);
                assertTrue(System.currentTimeMillis() - start < 1000);
                // Cancel ends the blocked download before the socket closes.
                download.cancel();
            }
        }
    }

    @Test
    public void partialFileResumesWithRangeRequest() throws Exception {
        byte[] bytes = pkg();
        offer(1, bytes);
        File apk = inApp();
        shadowOf(application).grantPermissions(WRITE);
        apk.getParentFile().mkdirs();
        // Ten old bytes sit in the APK's place, so the download should continue from byte 10.
        Files.write(apk.toPath(), "0123456789".getBytes());   // kept only by a Range request
        Dialog d = check();
        click(d, "tv_update");
        waitFor("end", () -> view(d, "layout_button").getVisibility() == View.VISIBLE);
        byte[] got = Files.readAllBytes(apk.toPath());
        // Full length, the old first ten bytes kept and byte 10 from the served file: the server
        // sent only the rest.
        assertEquals(bytes.length, got.length);
        assertEquals("0123456789", new String(got, 0, 10));
        assertEquals(bytes[10], got[10]);
    }

    @Test
    public void brokenDownloadGetsFailureHint() throws Exception {
        // Bytes that are no package make the finished download rejected with a hint, and the
        // button reverts.
        offer(1, "not a package".getBytes());
        inApp();
        shadowOf(application).grantPermissions(WRITE);
        Dialog d = check();
        click(d, "tv_update");
        waitFor("hint", () -> "安装包不完整，请重新下载".equals(lastToast()));
        assertEquals(AppUpdateDialog.promptlyUpdateText, text(d, "tv_update"));
    }

    @Test
    public void finishedDownloadFoundAgainGoesStraightToInstall() throws Exception {
        offer(1, pkg());
        File apk = inApp();
        shadowOf(application).grantPermissions(WRITE);
        apk.getParentFile().mkdirs();
        Files.write(apk.toPath(), pkg());
        // A stored record for this file with progress equal to size marks the download finished,
        // so the prompt offers install at once.
        ProgressBean b = progress(apk.length());
        b.setSize(apk.length());
        b.setFileName(apk.getName());
        b.setPath(apk.getPath());
        new DownloadDbHelper(activity).save(b);
        Dialog d = check();
        assertEquals(AppUpdateDialog.goInstallText, text(d, "tv_update"));
        // The first click, without install permission, leads to settings; once allowed, install
        // starts with the package MIME type and the buttons stay visible.
        click(d, "tv_update");
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started().getAction());
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        allowClick();
        click(d, "tv_update");
        assertEquals("application/vnd.android.package-archive", started().getType());
        assertEquals(View.VISIBLE, view(d, "layout_button").getVisibility());
    }

    @Test
    public void cancelMovesQueueOnAfterWaitingPrompts() throws Exception {
        offer(1, pkg());
        // Cancel hides the prompt and lets the queue run its popup.
        click(check(), "tv_cancel");
        assertFalse(AppUpdateDialog.dialogShowing);
        assertEquals(1, next);
        PopupQueue.add(() -> next++);
        AuthNameDialog.tipMessage = "实名";
        AppUpdateDialog.showUpdateDialog(bean("u", 0));
        // With a real-name show pending, cancel opens that instead of the queue.
        AuthNameDialog.pendingShow = true;
        click(latestDialog(), "tv_cancel");
        assertTrue(AuthNameDialog.dialogShowing);
        AppUpdateDialog.showUpdateDialog(bean("u", 0));
        // With the indulge hint up, cancel leaves it showing, and neither waiting popup has run.
        IndulgeHintDialog.show("今日游戏时间已用完");
        idle();
        click(latestDialog(), "tv_cancel");
        assertTrue(IndulgeHintDialog.isShowing);
        assertEquals(1, next);
    }

    @Test
    public void hintOpensDebugInfoAndConsultOpensService() throws Exception {
        offer(1, pkg());
        Dialog d = check();
        // The hint icon opens a dialog with a copy button.
        click(d, "iv_hint_msg");
        assertNotNull(view(latestDialog(), "tv_copy"));
        Constants.KEFU_MENU_URL = server.baseUrl() + "menu/service";
        click(d, "tv_start_consult");
        WebView page = view(latestDialog(), "webView");
        assertEquals(Constants.KEFU_MENU_URL, shadowOf(page).getLastLoadedUrl());
        // No service URL but the service dialog enabled: consult shows the configured QQ number.
        Constants.KEFU_MENU_URL = null;
        Constants.IS_SHOW_SERVICE_DIALOG = true;
        Constants.KEFU_BEAN = new SdkConfigBean.DataBean.KefuBean();
        Constants.KEFU_BEAN.qq = "800012345";
        click(d, "tv_start_consult");
        assertEquals("800012345", text(latestDialog(), "tv_qq_number"));
    }
}
