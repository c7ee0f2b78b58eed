/*
 * Shows the app-update prompt and, when the browser fallback is off, downloads, checks and
 * installs the new APK in place. The version check hands a version record to showUpdateDialog,
 * which builds the dialog and picks the update button's text from any complete local package. A
 * tap on update either opens the browser or asks for storage permission, which leads to
 * startDownload. During a download, a one-second scheduled ticker and the DownloadManager
 * callbacks share progressBean, lastDownloadedMb, zeroSpeedCount and busy, and the ticker restarts
 * a stalled transfer.
 */
package app.dialog;

import android.Manifest;
import android.app.Activity;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.api.ApiClient;

import com.beldano.sdk.NorviTor;
import com.beldano.sdk.Constants;
import com.beldano.sdk.base.BaseDialog;
import com.beldano.sdk.bean.CheckVersionBean;
import com.beldano.sdk.bean.ProgressBean;
import com.beldano.sdk.floatball.FloatBallHelper;
import com.beldano.sdk.util.AppExecutors;
import com.beldano.sdk.util.BigDecimalUtil;
import com.beldano.sdk.util.ClickUtils;
import com.beldano.sdk.util.Kits;
import com.beldano.sdk.util.LogTool;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.MainLooper;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.ToastUtil;
import com.beldano.sdk.util.download.DownloadDbHelper;
import com.beldano.sdk.util.download.DownloadManager;
import com.beldano.sdk.util.download.InstallApkUtil;
import com.beldano.sdk.util.fastjson.FastJsonUtils;
import com.beldano.sdk.util.permissions.OnPermission;
import com.beldano.sdk.util.permissions.XXPermissions;

import java.io.File;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class AppUpdateDialog {
    /**
     * Static and volatile so every instance and background thread see them; versionChecking stops
     * a second version request, and dialogShowing is true from the moment the prompt is shown
     * until it is dismissed.
     */
    public static volatile boolean dialogShowing, versionChecking;
    public BaseDialog dialog;
    public DownloadManager downloadManager;
    /**
     * apkFile and apkFileName are only built when browserFallback is false, so checkLocalApk and
     * an in-app download rely on that branch of applyVersionInfo having run.
     */
    public File apkFile;
    public String apkFileName, updateUrl, localApkPath;

    //是否系统浏览器下载
    public static boolean browserFallback = true;


    /**
     * 是否显示客服按钮
     */
    public static boolean serviceVisible;

    public boolean busy;//为true时跳过一次下载速度的显示

    /**
     * Resolved once when the class is initialized, so resources must be available before this
     * class is first used; setUpdateButtonText compares against promptlyUpdateText by value.
     */
    public static final String promptlyUpdateText = ResourceUtil.getString("aw_promptly_update");
    public static final String continueUpdateText = ResourceUtil.getString("aw_continue_update");
    public static final String goInstallText = ResourceUtil.getString("aw_go_install");

    public TextView updateButton, speedView, percentView;
    public ProgressBar progressBar;
    public LinearLayout layoutButton;
    public RelativeLayout layoutPercent;
    /**
     * Handle of the one-second progress ticker; null means no download is being tracked, which
     * also stops resumeDownload from restarting anything.
     */
    public ScheduledFuture<?> progressTask;
    public ProgressBean progressBean;

    //上一秒已下载的大小(M)和下载速度为0的次数
    public volatile double lastDownloadedMb;
    /**
     * Counts consecutive zero-speed ticks; a moving tick resets it, and reaching 5 triggers a
     * reconnect.
     */
    public volatile int zeroSpeedCount;

    /**
     * Only the first call sends a request; while one is in flight, later calls just advance the
     * popup queue so it does not wait on a prompt that this call will never show.
     */
    public static void startCheckVersion() {
        LogTool.e("startCheckVersion");
        if (!versionChecking) {
            versionChecking = true;
            ApiClient.checkVersion();
        } else {
            PopupQueue.showNext();
        }
    }

    /**
     * 关闭下载进度等定时器
     */
    public void cancelProgressTimer() {
        // Cancels with interruption and clears the handle so resumeDownload sees that no download
        // is active.
        if (progressTask != null) {
            progressTask.cancel(true);
            progressTask = null;
        }
    }

    /**
     * 申请SD卡写入权限
     */
    public void requestWritePermission() {
        // Both outcomes are handled here: a grant of the write permission starts the download, and
        // a refusal only shows a toast while the dialog stays open.
        XXPermissions.with(NorviTor.mActivity)
                .permission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> perList, boolean isAll) {
                        restartDownload(AppUpdateDialog.this);
                    }

                    @Override
                    public void noPermission(List<String> perList, boolean isNever) {
                        ToastUtil.toast(ResourceUtil.getString("aw_no_permission_hint"));
                    }
                });
    }

    /**
     * 关闭更新弹窗
     */
    public void dismissDialog() {
        // The flag is cleared even when no dialog exists, which is the case on a fresh instance
        // from showUpdateDialog.
        dialogShowing = false;
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    /**
     * 重新下载
     */
    public void resumeDownload() {
        // Zeroing lastDownloadedMb makes the next tick measure from 0, so its speed covers
        // everything already on disk; the busy flag exists to hide that one reading.
        zeroSpeedCount = 0;
        lastDownloadedMb = 0;
        // Requires a live ticker, so a call after cancelProgressTimer or before startDownload does
        // nothing.
        if (progressTask != null && downloadManager != null) {
            downloadManager.downloadGet(updateUrl, apkFile, 0);
        }
    }

    /**
     * Returns the dialog to its button state and stops the ticker, so no further speed updates
     * reach the hidden progress views.
     */
    public void showUpdateButtons() {
        if (layoutButton != null) layoutButton.setVisibility(View.VISIBLE);
        if (layoutPercent != null) layoutPercent.setVisibility(View.GONE);
        cancelProgressTimer();
        resetProgressViews();
    }

    /**
     * Any text other than the "update now" label sets busy, so the next tick skips one speed
     * reading; the ticker clears the flag again.
     */
    public void setUpdateButtonText(String text) {
        //检测点击更新后是否下载了
        busy = !text.equals(promptlyUpdateText);
        if (updateButton != null) updateButton.setText(text);
    }

    /**
     * 重新下载
     */
    public void reconnectIfStalled() {
        // Fires at the fifth consecutive tick without movement, that is about five seconds, and
        // resumeDownload then zeroes the count, so reconnects are spaced at least five ticks
        // apart.
        if (zeroSpeedCount >= 5) {
            LogTool.e("连续5秒下载进度为0，重连");
            resumeDownload();
        }
    }

    /**
     * Sets localApkPath only when the stored download record for apkFileName is complete and the
     * package passes the integrity check; otherwise it becomes empty. With no file name it returns
     * early and leaves the path as it was.
     */
    public void checkLocalApk() {//检测本地更新包
        if (Kits.Empty.check(apkFileName)) {
            return;
        }
        Activity mActivity = NorviTor.mActivity;
        DownloadDbHelper helper = new DownloadDbHelper(mActivity);
        ProgressBean bean = helper.findProgressByFileName(apkFileName);
        // A size of 0 is rejected first, so an empty record whose progress and size are both 0
        // does not count as complete.
        if (bean != null && bean.getSize() != 0
                && bean.getSize() == bean.getProgress()
                && InstallApkUtil.apkIsIntact(mActivity, bean.getPath())) {
            localApkPath = bean.getPath();
        } else {
            localApkPath = "";
        }

    }

    /**
     * Shared by both layout switches, so a new download never starts with the previous attempt's
     * numbers.
     */
    public void resetProgressViews() {
        if (speedView != null) speedView.setText("0M/S");
        if (percentView != null) percentView.setText("");
        if (progressBar != null) progressBar.setProgress(0);
    }

    /**
     * Hides the buttons while the transfer runs; showUpdateButtons brings them back on success or
     * error.
     */
    public void showProgressViews() {
        if (layoutButton != null) layoutButton.setVisibility(View.GONE);
        if (layoutPercent != null) layoutPercent.setVisibility(View.VISIBLE);
        resetProgressViews();
    }

    /**
     * Starting again first drops any previous ticker, so two tickers never count stalls for the
     * same download.
     */
    public void startDownload() {
        cancelProgressTimer();
        Activity mActivity = NorviTor.mActivity;
        if (!Kits.isNetConnected(mActivity)) {
            ToastUtil.toast(ResourceUtil.getString("aw_net_fail_hint"));
            return;
        }
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            ToastUtil.toast(ResourceUtil.getString("aw_no_storeage_hint"));
            return;
        }
        // A complete package found earlier is reused and opened in the installer instead of being
        // downloaded again; one that no longer checks out is forgotten and the download starts
        // anew.
        if (!Kits.Empty.check(localApkPath)) {
            if (InstallApkUtil.apkIsIntact(mActivity, localApkPath)) {
                //打开安装程序
                InstallApkUtil.checkPermission(mActivity, localApkPath);
                return;
            }
            setUpdateButtonText(promptlyUpdateText);
            localApkPath = "";
        }
        //下载中的进度显示布局
        showProgressViews();
        // The callbacks only record state; the ticker reads progressBean and draws the views.
        downloadManager = new DownloadManager(mActivity, new DownloadManager.HttpDownLoad() {
            @Override
            public void onError(Throwable e, int statusCode) {
                LogTool.e(e);
                // Clearing the path makes the next tap download again instead of trying to install
                // a broken file.
                localApkPath = "";
                showUpdateButtons();
                setUpdateButtonText(continueUpdateText);
                ToastUtil.toast(ResourceUtil.getString("aw_install_fail_reinstall_hint"));
            }

            @Override
            public void onProgress(ProgressBean bean) {
                // Any progress means the file on disk is incomplete, so it must not be offered for
                // install.
                localApkPath = "";
                progressBean = bean;
                // When the first progress comes from a partial file already on disk, busy
                // suppresses the jump that the ticker would otherwise show as speed.
                if (progressBean.isFirstLocal) {
                    busy = true;
                }
            }

            @Override
            public void onSuccess(ProgressBean bean) {
                LogTool.e(FastJsonUtils.toJson(bean));
                // The ticker is stopped before the package is checked, so both outcomes leave the
                // button layout showing.
                showUpdateButtons();
                if (!InstallApkUtil.apkIsIntact(mActivity, bean.getPath())) {
                    setUpdateButtonText(promptlyUpdateText);
                    ToastUtil.toast(ResourceUtil.getString("aw_apk_fail_hint"));
                    return;
                }
                setUpdateButtonText(goInstallText);
                localApkPath = bean.getPath();
                InstallApkUtil.checkPermission(mActivity, localApkPath);
            }

        });
        // The first run comes one second after scheduling and each next run one second after the
        // previous one ends, so the MB difference between runs reads as MB per second.
        progressTask = AppExecutors.getInstance().scheduledExecutor()
                .scheduleWithFixedDelay(() -> {
                    // No progress yet counts as a stalled second, so a download that never reports
                    // still triggers a reconnect after five ticks.
                    if (progressBean == null) {
                        zeroSpeedCount++;
                        LogTool.e("mProgressBean is null!!!");
                        MainLooper.getInstance().post(() -> {
                            if (speedView != null) speedView.setText("0M/S");
                            reconnectIfStalled();
                        });
                        return;
                    }
                    long progress = progressBean.getProgress();
                    double size = progressBean.getSize();
                    // Example: 5,242,880 of 10,485,760 bytes gives 0.5 × 100 = 50. The size is a
                    // double, so a size of 0 gives NaN or infinity instead of throwing.
                    int percent = (int) (progress / size * 100);
                    if (progressBar != null) {
                        progressBar.setProgress(percent);
                    }
                    // 1048576 is 1024 × 1024, so bytes become MB rounded to two decimals;
                    // 5,242,880 bytes shows as 5.0M.
                    double downloadedMb = BigDecimalUtil.div(progress, 1048576.0, 2);
                    double totalMb = BigDecimalUtil.div(size, 1048576.0, 2);
                    // Example: 3.5 MB last tick and 5.0 MB now give 1.5, shown as 1.5M/S.
                    double speedMb = BigDecimalUtil.subDouble(downloadedMb, lastDownloadedMb);
                    // View updates and the stall bookkeeping run on the main thread, so busy,
                    // lastDownloadedMb and zeroSpeedCount change in one place, in tick order.
                    MainLooper.getInstance().post(() -> {
                        if (percentView != null) percentView.setText(downloadedMb + "M/" + totalMb + "M");
                        LogTool.w("当前每秒下载速度：" + speedMb + "M/S");
                        if (speedView != null && !busy) {
                            speedView.setText(speedMb + "M/S");
                        }
                        busy = false;
                        // Stored after the speed is computed, so the next tick compares against
                        // this reading.
                        lastDownloadedMb = downloadedMb;
                        if (speedMb == 0) {
                            zeroSpeedCount++;
                        } else {
                            zeroSpeedCount = 0;
                        }
                        reconnectIfStalled();
                    });
                }, 1, 1, TimeUnit.SECONDS);
        // The ticker is already set at this point, so resumeDownload passes its check and starts
        // the transfer.
        resumeDownload();
    }

    /**
     * Each version record gets a new instance, so no view or download state carries over from an
     * earlier prompt.
     */
    public static void showUpdateDialog(final CheckVersionBean.DataBean bean) {
        new AppUpdateDialog().applyVersionInfo(bean);
    }

    /**
     * Returns without a prompt when the URL is empty or the notice interval has not passed;
     * otherwise it records the show time, builds the dialog, wires its buttons and sets the first
     * button text.
     */
    public void applyVersionInfo(final CheckVersionBean.DataBean bean) {
        // On the new instance this only clears dialogShowing, since no dialog exists yet.
        dismissDialog();
        final Activity mActivity = NorviTor.mActivity;
        updateUrl = bean.update_url;
        final String versionName = bean.version_name;
        if (Kits.Empty.check(updateUrl)) {
            LogTool.e("updateUrl is null !!!");
            return;
        }

        //更新提醒策略：距上次弹出未超过提醒天数则不再弹出
        long lastShowTime = MMKVUtils.getLastShowVersionDialogTime();
        long now = System.currentTimeMillis() / 1000;
        long secondsPerDay = 24 * 60 * 60;
        int noticeMode = bean.notice_mode;
        // With notice_mode 3 and a last show at T, the prompt is skipped until now exceeds T +
        // 259,200. A zero or negative mode, or no recorded show, never skips.
        if (noticeMode > 0 && lastShowTime > 0 && lastShowTime + noticeMode * secondsPerDay >= now) {
            LogTool.e("更新提醒策略，不在提醒时间内");
            // No prompt shows, so the next queued popup follows at once.
            PopupQueue.showNext();
            return;
        }
        // The show time is saved before the dialog is built, so the notice interval counts from
        // this prompt even if the user cancels at once.
        dialogShowing = true;
        //记录当前事件
        MMKVUtils.saveEventData(Constants.EventKey.APP_UPDATE_SHOW);
        MMKVUtils.resetShowVersionDialogTime(now);
        dialog = new BaseDialog.Builder(mActivity, "aw_dialog_version_update", AppUpdateDialog.class.getName())
                .widthDp(Constants.IS_LANDSCAPE ? 400 : 340)
                .addViewOnclick(ResourceUtil.getId(mActivity, "tv_update"), view -> {
                    // Fast repeat taps are dropped, so one tap cannot start two permission
                    // requests or two downloads.
                    if (ClickUtils.isFastClick()) {
                        return;
                    }
                    //记录当前事件
                    MMKVUtils.saveEventData(Constants.EventKey.APP_UPDATE_START);
                    checkLocalApk();
                    // With the fallback on and no complete local package, the URL opens in the
                    // browser and no in-app download happens; with a package found, the code goes
                    // on to the permission request and startDownload then installs it.
                    if (Kits.Empty.check(localApkPath) && browserFallback) {//点击立即更新直接启动浏览器
                        Kits.App.openBrowser(mActivity,bean.update_url);
                        return;
                    }
                    requestWritePermission();
                })
                .addViewOnclick(ResourceUtil.getId(mActivity, "tv_cancel"), view -> {
                    //记录当前事件
                    MMKVUtils.saveEventData(Constants.EventKey.APP_UPDATE_CANCEL);
                    dismissDialog();
                })
                .addViewOnclick(ResourceUtil.getId(mActivity, "iv_hint_msg"), view -> {
                    //记录当前事件
                    MMKVUtils.saveEventData(Constants.EventKey.APP_UPDATE_CLICK_SHOW_MSG);
                    new DebugInfoDialog().showDialog();
                })
                .addViewOnclick(ResourceUtil.getId(mActivity, "tv_start_consult"), view -> {
                    //记录当前事件
                    MMKVUtils.saveEventData(Constants.EventKey.APP_UPDATE_CLICK_START_CONSULT);
                    if (!Kits.Empty.check(Constants.KEFU_MENU_URL)) {
                        FloatBallHelper.get().showWebDialog(Constants.KEFU_MENU_URL);
                        return;
                    }
                    if (Constants.IS_SHOW_SERVICE_DIALOG) {
                        new ContactServiceDialog().show(mActivity);
                    }
                })
                .build();
        dialog.show();
        // Returning true for the back key consumes it, so back never closes the prompt; only
        // cancel, hidden when update_type is 2, or other dismiss paths do.
        dialog.setOnKeyListener((dialog, keyCode, event) -> keyCode == KeyEvent.KEYCODE_BACK);
        // One follow-up popup is chosen in order, a pending name check first, then the pending
        // play-time hint, else the shared queue; any running download and its ticker are stopped
        // as well.
        dialog.setOnDismissListener(dialog -> {
            dialogShowing = false;
            if (AuthNameDialog.pendingShow) {
                new AuthNameDialog().showDialog(null, false, "", false);
            } else if (IndulgeHintDialog.hintPending) {
                IndulgeHintDialog.show("");
            } else {
                PopupQueue.showNext();
            }
            if (downloadManager != null) {
                downloadManager.cancel();
            }
            cancelProgressTimer();
        });

        ((TextView) dialog.findViewById(ResourceUtil.getId(mActivity, "tv_title")))
                .setText(ResourceUtil.getString("aw_find_new_version") + "：v" + versionName);
        ((EditText) dialog.findViewById(ResourceUtil.getId(mActivity, "tv_msg"))).setText(bean.update_info);
        // With update_type 2 the cancel button is gone and back is consumed, so the prompt stays
        // open until another path dismisses it.
        dialog.findViewById(ResourceUtil.getId(mActivity, "tv_cancel"))
                .setVisibility(bean.update_type == 2 ? View.GONE : View.VISIBLE);

        layoutButton = dialog.findViewById(ResourceUtil.getId(mActivity, "layout_button"));
        layoutPercent = dialog.findViewById(ResourceUtil.getId(mActivity, "layout_percent"));
        //服务布局
        LinearLayout layoutService = dialog.findViewById(ResourceUtil.getId(mActivity, "layout_service"));
        layoutService.setVisibility(serviceVisible ? View.VISIBLE : View.GONE);
        speedView = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_speed"));
        percentView = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_percent"));
        progressBar = dialog.findViewById(ResourceUtil.getId(mActivity, "pb_download"));

        updateButton = dialog.findViewById(ResourceUtil.getId(mActivity, "tv_update"));

        // Example: a URL ending in "files/game.v2.apk" with version "1.2" keeps the part before
        // the first dot, "game", and gives "game_1.2.apk" in a download folder under external
        // storage.
        if(!browserFallback){
            String[] urlArray = updateUrl.split("/");
            apkFileName = urlArray[urlArray.length - 1].split("\\.")[0] + "_" + versionName + ".apk";

            apkFile = new File(Environment.getExternalStorageDirectory()
                    + "/norvitor/download", apkFileName);
            if (apkFile.exists() || apkFile.isFile()) {
                setUpdateButtonText(continueUpdateText);
            }
        }
        // The local package check runs last, so its result decides the final button text: "go
        // install" when a complete package exists, "update now" otherwise.
        checkLocalApk();
        if (Kits.Empty.check(localApkPath)) {
            setUpdateButtonText(promptlyUpdateText);
        } else {
            setUpdateButtonText(goInstallText);
        }

    }

    /**
     * Static entry point used by the permission callback to start the download on this instance.
     */
    public static void restartDownload(AppUpdateDialog updateDialog) {
        updateDialog.startDownload();
    }

    public static String getPromptlyUpdateText() {
        return promptlyUpdateText;
    }

    public static String getContinueUpdateText() {
        return continueUpdateText;
    }

    public static String getGoInstallText() {
        return goInstallText;
    }

}
