/*
 * At start-up, activates the analytics library with the key from resources, turns on activity
 * tracking and sets a session timeout of 20. It then creates the shared StaticDataHolder with the
 * application context, all before the base onCreate.
 */
package com.garlatra.generic.iptvclient;

import android.app.Application;

import com.yandex.metrica.YandexMetrica;

public class IPTVPlayer extends Application {
    private static final String TAG = "IPTV/ApplicationClass";

    @Override public void onCreate() {
        YandexMetrica.activate(getApplicationContext(), getString(R.string.yandex_appmetrika_key));
        YandexMetrica.enableActivityAutoTracking(this);
        YandexMetrica.setSessionTimeout(20);

        StaticDataHolder.getInstance(getApplicationContext());
        super.onCreate();
    }
}
