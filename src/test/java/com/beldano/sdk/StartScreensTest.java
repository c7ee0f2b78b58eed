/*
 * Covers the SDK start on the test activity. This includes NorviTor.init with the test server
 * running, stopped, or with a config already stored through MMKVUtils. It also covers the privacy
 * dialog and its clickable document names, the agreement web page and its size, and the splash
 * ad's image, countdown, skip and tap. Screens are found by waiting for the newest showing dialog
 * that holds a given view id. Config values that init applies are read back from Constants static
 * fields.
 */
package com.beldano.sdk;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Point;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beldano.sdk.bean.SdkConfigBean;
import com.beldano.sdk.util.DensityUtil;
import com.beldano.sdk.util.MMKVUtils;
import com.beldano.sdk.util.ResourceUtil;
import com.beldano.sdk.util.fastjson.FastJsonUtils;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;

import app.api.ApiClient;
import app.dialog.AgreementDialog;
import app.dialog.SplashAdDialog;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The start, the privacy and agreement screens and the splash ad. */
public class StartScreensTest extends SdkTestCase {

    /**
     * The order matters: the span at index i must cover NAMES[i] and open urls[i] in
     * agreementNamesOpenTheirUrls.
     */
    private static final String[] NAMES = {"《儿童隐私政策》", "《用户协议》", "《隐私政策》", "《第三方信息共享清单》"};

    /**
     * Builds the config bean straight from testConfig(), so it can be stored without any server.
     * Its URLs stay relative, which is why tests without a server expect "doc/privacy" or
     * "ad/splash_normal.png" with no base URL.
     */
    private static SdkConfigBean.DataBean config() throws Exception {
        return FastJsonUtils.fromJson(testConfig().getJSONObject("config").toJSONString(), SdkConfigBean.DataBean.class);
    }

    /**
     * Waits until the newest dialog is showing and contains a view with idName, then returns it.
     * The id tells apart the screens that replace one another.
     */
    private Dialog shown(String idName) throws Exception {
        waitFor(idName, () -> latestDialog() != null && latestDialog().isShowing() && view(latestDialog(), idName) != null);
        return latestDialog();
    }

    /**
     * Fresh start with the server up: the privacy dialog is recognised by its tv_reject button.
     */
    private Dialog firstRun() throws Exception {
        startServer(testConfig());
        NorviTor.init(activity);
        return shown("tv_reject");
    }

    /**
     * startServer is still called, but its server is stopped at once and the field is cleared, so
     * init finds no server to answer.
     */
    private void startWithoutServer() throws Exception {
        startServer(testConfig()).stop();
        server = null;
        NorviTor.init(activity);
    }

    /**
     * Stores the config first, so showSplashAd has an ad to show without any server.
     */
    private Dialog splash() throws Exception {
        MMKVUtils.saveSdkConfig(config());
        SplashAdDialog.showSplashAd();
        return shown("iv_splash");
    }

    /** The URL that Glide was asked to load into the splash image. */
    private String glideModel(Dialog splash) throws Exception {
        Object request = view(splash, "iv_splash").getTag();
        Field model = request.getClass().getDeclaredField("model");
        model.setAccessible(true);
        return (String) model.get(request);
    }

    @Test
    public void firstRunShowsPrivacyAndAppliesConfig() throws Exception {
        String hint = text(firstRun(), "tv_hint");
        for (String name : NAMES) assertTrue(name, hint.contains(name));
        // With a live server, relative URLs in the config come back as URLs on that server.
        assertEquals(server.baseUrl() + "doc/agreement", Constants.AGREEMENT_URL);
        assertEquals("800012345", Constants.KEFU_BEAN.qq);
        assertFalse(Constants.IS_LANDSCAPE);    // the test's activity is portrait
    }

    @Test
    public void runAfterConsentUploadsQueuedEventsAndShowsSplashImageFromServer() throws Exception {
        // A stored config plus a queued event model a later run: init skips the privacy dialog and
        // goes straight to the splash.
        MMKVUtils.saveSdkConfig(config());
        MMKVUtils.saveEventData("app_open_adv");
        startServer(testConfig());
        NorviTor.init(activity);
        Dialog splash = shown("iv_splash");
        // The default screen picks img_normal, while the 360x800dp screen in
        // tallScreenLoadsFullImage gets img_full.
        assertEquals(server.baseUrl() + "ad/splash_normal.png", glideModel(splash));
        waitFor("image", () -> ((ImageView) view(splash, "iv_splash")).getDrawable() != null);
        // The queue empties only after the upload, and the server has the queued event first.
        waitFor("upload", () -> MMKVUtils.getEventData().events.isEmpty());
        assertEquals("app_open_adv", server.events().get(0).getString("event"));
        // An event saved while an upload runs stays for the next one.
        MMKVUtils.saveEventData("app_update_show");
        ApiClient.uploadEventData(null);
        MMKVUtils.saveEventData("app_click_float_ball");
        // Only the event saved after uploadEventData was called is expected to remain once the
        // queue holds one entry.
        waitFor("second upload", () -> MMKVUtils.getEventData().events.size() == 1);
        assertEquals("app_click_float_ball", MMKVUtils.getEventData().events.get(0).event);
    }

    @Test
    public void noServerNoStoredConfigShowsExit() throws Exception {
        // With no server and no stored config, init ends on the exit dialog with the config-empty
        // toast.
        startWithoutServer();
        shown("tv_exit");
        assertEquals(ResourceUtil.getString("aw_game_config_empty_hint"), lastToast());
    }

    @Test
    public void noServerAppliesStoredConfigAndShowsSplash() throws Exception {
        // A stored config alone still gets through to the splash, with its relative URLs applied
        // as stored.
        MMKVUtils.saveSdkConfig(config());
        startWithoutServer();
        shown("iv_splash");
        assertEquals("doc/privacy", Constants.PRIVACY_URL);
    }

    @Test
    public void agreementNamesOpenTheirUrls() throws Exception {
        TextView hint = view(firstRun(), "tv_hint");
        Spanned text = (Spanned) hint.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        String[] urls = {"doc/children", "doc/agreement", "doc/privacy", "doc/three-share"};
        assertEquals(4, spans.length);
        for (int i = 0; i < 4; i++) {
            // Each span must cover exactly its bracketed name, so NAMES and urls pair up by index.
            assertEquals(NAMES[i], text.subSequence(text.getSpanStart(spans[i]), text.getSpanEnd(spans[i])).toString());
            spans[i].onClick(hint);
            // Each click opens a new WebView dialog, and shown waits for it before the loaded URL
            // is read.
            WebView web = view(shown("webView"), "webView");
            assertEquals(server.baseUrl() + urls[i], shadowOf(web).getLastLoadedUrl());
        }
    }

    @Test
    public void agreeStoresReportsHintsThenSplashOnAnswer() throws Exception {
        // Agreeing stores the config, shows a hint popup and closes the privacy dialog while the
        // permission request is still open.
        click(firstRun(), "tv_agree");
        assertNotNull(MMKVUtils.getSdkConfig());
        PopupWindow hint = shadowOf(application).getLatestPopupWindow();
        assertTrue(hint.isShowing());
        assertFalse(latestDialog().isShowing());

        // The user denies the permission; the start goes on all the same.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        // The answer goes back through the request intent Robolectric recorded, with -1, Android's
        // PERMISSION_DENIED, for READ_PHONE_STATE.
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{READ_PHONE_STATE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{-1});
        shadowOf(activity).receiveResult(ask.intent, android.app.Activity.RESULT_OK, answer);
        shown("iv_splash");
        assertFalse(hint.isShowing());

        String agree = "app_agreement_privacy_click_agree";
        waitFor("agree event", () -> server.events().stream().anyMatch(e -> agree.equals(e.getString("event"))));
        // The agree event must reach the server exactly once, not once per step of the start.
        assertEquals(1, server.events().stream().filter(e -> agree.equals(e.getString("event"))).count());
    }

    @Test
    public void agreementPageLoadsSizedByOrientation() throws Exception {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        AgreementDialog.open(activity, "doc/privacy");
        Dialog page = shown("webView");
        // The path is loaded exactly as given, not joined to a server URL.
        assertEquals("doc/privacy", shadowOf((WebView) view(page, "webView")).getLastLoadedUrl());
        // In this first branch the width is two thirds of the display width and the height is the
        // display height minus 40dp. For a 1080-pixel-wide display that is 720 pixels wide.
        assertEquals(size.x * 2 / 3, page.getWindow().getAttributes().width);
        assertEquals(size.y - DensityUtil.dp2px(40), page.getWindow().getAttributes().height);

        // With IS_LANDSCAPE false the sizing flips to a fixed 320dp width and two thirds of the
        // display height.
        Constants.IS_LANDSCAPE = false;
        AgreementDialog.open(activity, "doc/privacy");
        page = shown("webView");
        assertEquals(DensityUtil.dp2px(320), page.getWindow().getAttributes().width);
        assertEquals(size.y * 2 / 3, page.getWindow().getAttributes().height);
    }

    @Test
    public void emptyAgreementUrlToasts() {
        AgreementDialog.open(activity, "");
        idle();
        // An empty URL gives the aw_url_empty toast and opens no dialog.
        assertEquals(ResourceUtil.getString("aw_url_empty"), lastToast());
        assertNull(latestDialog());
    }

    @Test
    @Config(qualifiers = "w360dp-h800dp")
    public void tallScreenLoadsFullImage() throws Exception {
        // This test's 360x800dp screen makes the splash load img_full.
        assertEquals("ad/splash_full.png", glideModel(splash()));
    }

    @Test
    public void countdownOfFiveSecondsEndsSplashIntoAccountForm() throws Exception {
        Dialog splash = splash();
        assertEquals("ad/splash_normal.png", glideModel(splash));
        // The countdown starts at 5, and each second of looper time is expected to take off one.
        assertEquals("跳过 5", text(splash, "tv_skip"));
        // A little over a second per step, as each step's redraw moves the clock a few ms on.
        for (int left = 4; left >= 1; left--) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1050));
            assertEquals("跳过 " + left, text(splash, "tv_skip"));
        }
        assertTrue(splash.isShowing());
        // The last second ends the splash: it closes, splashDone is set and the account form
        // follows.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(splash.isShowing());
        assertTrue(SplashAdDialog.splashDone);
        shown("et_account");
    }

    @Test
    public void skipEndsSplashIntoAccountForm() throws Exception {
        Dialog splash = splash();
        // Skip ends the splash at once, the same way the countdown does.
        click(splash, "tv_skip");
        assertFalse(splash.isShowing());
        assertTrue(SplashAdDialog.splashDone);
        shown("et_account");
    }

    @Test
    public void tapRecordsEventAndOpensAdUrlOrApp() throws Exception {
        Dialog splash = splash();
        click(splash, "iv_splash");
        // The tap first queues app_open_adv in the stored event data.
        assertEquals("app_open_adv", MMKVUtils.getEventData().events.get(0).event);
        // No app of the ad is installed yet, so the tap opens jump_url through ACTION_VIEW.
        Intent url = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, url.getAction());
        assertEquals("ad/landing", url.getDataString());

        ComponentName game = new ComponentName("com.example.adgame", "com.example.adgame.Main");
        // Once a launcher activity of com.example.adgame exists, the next tap starts that app
        // instead of the URL.
        shadowOf(application.getPackageManager()).addActivityIfNotPresent(game);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(application.getPackageManager()).addIntentFilterForActivity(game, launcher);
        allowClick();
        click(splash, "iv_splash");
        assertEquals(game, shadowOf(activity).getNextStartedActivity().getComponent());
    }

    @Test
    public void noAdGoesStraightToAccountForm() throws Exception {
        SdkConfigBean.DataBean config = config();
        // With is_show false, showSplashAd sets splashDone before returning and opens the account
        // form. No shown dialog ever holds an iv_splash view.
        config.adv.is_show = false;
        MMKVUtils.saveSdkConfig(config);
        SplashAdDialog.showSplashAd();
        assertTrue(SplashAdDialog.splashDone);
        shown("et_account");
        for (Dialog d : ShadowDialog.getShownDialogs()) assertNull(view(d, "iv_splash"));
    }
}
