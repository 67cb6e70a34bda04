/*
 * When run with AppConfig.vibrateOnEvent true, shows a non-cancelable dialog holding the privacy
 * policy text and a button that opens the ads privacy settings, then reports the user's choice.
 * The constructor only stores the activity, the setting key and an optional handler, and all view
 * building happens in run(), which has to execute on the UI thread because it creates views and
 * shows a dialog. Accepting clears the key's boolean setting and, when a handler was given, posts
 * message type 12; declining stores true for the key, cancels notifications and ends the process.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.soltevo.android.constants.AppConfig;

final class PrivacyPolicyDialog implements Runnable {
    final Activity activity;
    final Handler handler;
    final String key;

    PrivacyPolicyDialog(Activity activity, String key,
                        Handler handler) {
        this.activity = activity;
        this.key = key;
        this.handler = handler;
    }

    @Override
    public void run() {
        if (AppConfig.vibrateOnEvent==false) return;

        String sVersionNum = new String();
        sVersionNum = UiUtils.getVersionName(activity);

        TypedValue typedValue = new TypedValue();
        // Resolves the alertDialogTheme attribute to a resource id in typedValue.data without
        // following references; the text, scroll view and button are then built in that theme.
        activity.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        String header = activity.getString(AppResources.StringResources.privacyPolicy);
        alertDialog.setTitle(header);
        RelativeLayout layout = new RelativeLayout(activity);
        layout.setId(1005);

        LinearLayout layout2 = new LinearLayout(activity);
        layout2.setOrientation(LinearLayout.VERTICAL);
        TextView tv = new TextView((new ContextThemeWrapper(activity, typedValue.data)));
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                RelativeLayout.LayoutParams.WRAP_CONTENT);
        ScrollView scroll2 = new ScrollView(new ContextThemeWrapper(activity,typedValue.data));

        tv.setText(AppConfig.policyText);
        tv.setPadding(10,10, 10, 10);
        scroll2.setId(1056);
        scroll2.setPadding(20, 20, 20, 20);

        Button btnAdConsent = new Button(new ContextThemeWrapper(activity,typedValue.data));
        LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params2.gravity  = Gravity.CENTER_HORIZONTAL;
        btnAdConsent.setText(activity.getString(AppResources.StringResources.Ads) + " " + activity.getString(AppResources.StringResources.settings));
        // The settings screen is started by action name; if no activity handles it the launch
        // throws and a long centered toast is shown instead.
        btnAdConsent.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v)
            {
                try {
                    Intent intent = new Intent("com.google.android.gms.settings.ADS_PRIVACY");
                    activity.startActivity(intent);
                }catch(Exception e) {
                    UiUtils.showLongToast(activity,"Google Play Services is missing");
                }
            }
        });

        layout2.addView(tv);
        layout2.addView(btnAdConsent, params2);

        scroll2.addView(layout2,params);

        layout.addView(scroll2, params);
        alertDialog.setView(layout);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(AppResources.StringResources.iaccept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // resetBooleanSetting saves on its own thread, so message 12 can reach the
                        // handler before the setting is stored.
                        UiUtils.resetBooleanSetting(activity, key);
                        if (handler != null)
                            UiUtils.sendMessageType(handler, 12);
                    }
                });
        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(AppResources.StringResources.idonotaccept),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Stores true for the key, then cancels notifications before System.exit
                        // ends the process, so nothing after these calls runs.
                        UiUtils.setFlagTrue(activity, "", key);
                        Notifications.cancelAllNotifications(activity);
                        System.exit(0);

                    }
                });
        // Back presses and outside touches can't close the dialog, so the user has to pick one of
        // the two buttons.
        alertDialog.setCancelable(false);
        if (activity.isFinishing()==false) alertDialog.show();
    }
}
