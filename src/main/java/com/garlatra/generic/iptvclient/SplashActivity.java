package com.garlatra.generic.iptvclient;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

/**
 * Launcher screen, shown while StaticDataHolder signs in and populates the channels adapter;
 * StaticDataHolder.adapterPopulated then opens MainActivity. The manifest keeps it out of the back
 * stack (noHistory).
 */
public class SplashActivity extends AppCompatActivity {
    private static final String TAG = "IPTV/SplashActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StaticDataHolder.getInstance(getApplicationContext());
        setContentView(R.layout.activity_splash);

        // A start after the channels were loaded, e.g. from the launcher again, waits for nothing.
        if (StaticDataHolder.isAdapterReady()) {
            Log.d(TAG, "Channels already loaded");
            startActivity(new Intent(this, MainActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        StaticDataHolder.uiInForeground = true;
    }

    @Override
    protected void onPause() {
        StaticDataHolder.uiInForeground = false;
        super.onPause();
    }
}
