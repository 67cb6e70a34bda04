// Stand-in for the ad service (the ads SDK is not served here): no ad is loaded or shown.
package com.soltevo.android.utils;

import android.app.Activity;

public final class AdHelper {

    public static void showBanner(Activity activity) {
    }

    public static void showInterstitial(Activity activity) {
    }
}
