/*
 * showPrivacyIfNeeded opens the v1.4 EULA dialog on the caller's thread. loadPrivacyPolicyAsync
 * reads the policy text on a background thread, then opens the v1.2 dialog on the UI thread.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.os.Handler;

import com.soltevo.android.constants.AppConfig;

import java.io.IOException;

public final class PrivacyPolicy {

    public static boolean showPrivacyIfNeeded(final Activity activity, Handler handler, boolean initialize) {
        boolean shown = false;
        // Shows the dialog when the v1.4 setting is true, when initialize is false, or when
        // vibrateOnEvent and the v1.2 setting are both set; the result says whether it showed.
        if (UiUtils.getBooleanSetting(activity, "v1.4") || !initialize
                || (AppConfig.vibrateOnEvent && UiUtils.getBooleanSetting(activity, "v1.2"))) {
            shown = true;
            UiUtils.showEulaDialog(activity, "v1.4", handler, AppConfig.debugMode);
        }
        return shown;
    }

    public static void loadPrivacyPolicyAsync(final Activity activity, final Handler handler) {
        new Thread(new Runnable() {
            public final void run() {
                boolean initialize = false;
                if (UiUtils.getBooleanSetting(activity, "v1.2") || !initialize) {
                    String _policyText;
                    try {
                        _policyText = FileUtils.getPrivacyPolicyText(activity);
                    } catch (IOException ex) {
                        _policyText = "PRIVACY POLICY NOT FOUND";
                    }
                    // policyText is set before the dialog is posted, and it holds a placeholder
                    // when reading fails.
                    AppConfig.policyText = _policyText;
                    activity.runOnUiThread(new PrivacyPolicyDialog(activity, "v1.2", handler));
                }
            }
        }).start();
    }

}
