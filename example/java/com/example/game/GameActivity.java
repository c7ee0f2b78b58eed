/*
 * Hosts the SDK in a plain activity. onCreate starts it with NorviTor.init after the platform's
 * own setup, and the resume and pause callbacks forward to ChannelManage after their super calls.
 */
package com.example.game;

import android.app.Activity;
import android.os.Bundle;

import com.beldano.sdk.ChannelManage;
import com.beldano.sdk.NorviTor;

/**
 * The host game's activity: the SDK starts from its onCreate and reports its resume and pause.
 */
public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        NorviTor.init(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ChannelManage.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        ChannelManage.onPause(this);
    }
}
