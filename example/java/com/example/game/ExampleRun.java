/*
 * Runs the game under Robolectric against a local SdkServer and prints the visible texts of the
 * first dialog the SDK shows. The server is started from a JSON config, and its base URL goes into
 * the application's meta-data before the activity is built, because ApiClient prefixes every
 * request path with AW_SDK_URL. The main looper is then idled in a polling loop until a dialog
 * exists, and print walks that dialog's view tree depth first. The server is stopped in the
 * finally block whatever happens.
 */
package com.example.game;

import android.app.Application;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import sdkserver.SdkServer;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the SDK server stand-in and the game's activity, then prints the texts of the SDK screen
 * that shows.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void start() throws Exception {
        SdkServer server = SdkServer.start(new File("example/sdk-config.json"));
        try {
            // The host's manifest meta-data, added at run time so that AW_SDK_URL names the
            // stand-in's port.
            Application app = RuntimeEnvironment.getApplication();
            Bundle metaData = new Bundle();
            metaData.putString("AW_SDK_URL", server.baseUrl());
            metaData.putString("AW_SDK_CHANNEL_TYPE", "toutiao");
            metaData.putString("AW_CHANNEL_ID", "example");
            metaData.putString("AW_CHANNEL_APP_ID", "100001");
            // The whole metaData bundle of the package info is replaced, and this has to happen
            // before the activity is set up, since the SDK's first requests are built from these
            // values.
            shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                    .applicationInfo.metaData = metaData;

            Robolectric.buildActivity(GameActivity.class).setup();
            Dialog dialog = null;
            // Polls at most 100 times, 100 ms apart, which is about ten seconds. Requests answer
            // from a network thread and reach the main looper only as posted work, so each round
            // idles the looper before looking for a dialog.
            for (int i = 0; i < 100 && dialog == null; i++) {
                shadowOf(getMainLooper()).idle();
                dialog = ShadowDialog.getLatestDialog();
                if (dialog == null) Thread.sleep(100);
            }
            System.out.println("SDK screen:");
            // When no dialog appeared in time, only the heading is printed.
            if (dialog != null) print(dialog.getWindow().getDecorView());
        } finally {
            server.stop();
        }
    }

    private static void print(View view) {
        // A view that is not VISIBLE is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i));
        }
    }
}
