// Stand-in for the AppBrain ad service: it shows no ad, and an interstitial is never shown.
// Only the members this project calls.
package com.appbrain;

import android.content.Context;
import android.util.Log;

public class AppBrain {

    private static final AppBrain ADS = new AppBrain();

    public static void init(Context context) {
    }

    public static AppBrain getAds() {
        return ADS;
    }

    public boolean maybeShowInterstitial(Context context) {
        Log.i("AppBrain", "interstitial asked for; none is shown");
        return false;
    }
}
