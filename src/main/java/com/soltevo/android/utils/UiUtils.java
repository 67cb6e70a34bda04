/*
 * Static helpers for dialogs, toasts, handler messages, boolean settings and app language. The
 * dialogs are built in code from views and are shown only while the activity is not finishing; the
 * EULA dialog loads its text on a worker thread first and builds the dialog back on the UI thread.
 * Boolean settings and the chosen locale live in the history store from StoreProvider and are
 * written through TrayPreferences editors, with resetBooleanSetting's background writes serialized
 * on a shared lock. The locale passed to setLocale is kept in a static field that applyLocale and
 * wrapConfiguration later push into configurations.
 */
package com.soltevo.android.utils;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

import com.soltevo.android.constants.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

public class UiUtils {
    
    public static final String TAG = "ad";
    /**
     * Serializes the background writes of resetBooleanSetting so concurrent resets run one at a
     * time.
     */
    static final Object lock = new Object();

    /**
     * Shows a scrollable text dialog with one OK button; the text is selectable from API 11 on,
     * and a fontsize of zero or less keeps the TextView's default size, while a positive value is
     * taken in scaled pixels.
     */
    public static void showTextDialog(String sTitle, String sText, Activity activity, int fontsize) {

        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(sTitle);
        TextView tv = new TextView(activity);        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            tv.setTextIsSelectable(true);
        tv.setText(sText);
        if (fontsize>0) {
            tv.setTextSize(fontsize);
        }
        
        ScrollView scroll2 = new ScrollView(activity);
        scroll2.setPadding(40, 40, 40, 40);

        scroll2.addView(tv);
        alertDialog.setView(scroll2);

        // The listener is empty because AlertDialog buttons dismiss the dialog on their own after
        // the listener returns.
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(AppResources.StringResources.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        if (activity.isFinishing()==false) alertDialog.show();
    }

    /**
     * Builds a non-cancelable confirm dialog in the alert dialog theme with the caller's labels
     * and listeners and returns it even when the activity was finishing and it was never shown, so
     * callers can keep or dismiss it.
     */
    public static AlertDialog showConfirmDialog(String sTitle,Spannable sText, Activity activity,
                                    String sOkLabel,DialogInterface.OnClickListener okListener,
                                    String sNoLabel,DialogInterface.OnClickListener noListener)
    {

        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(sTitle);
        alertDialog.setCancelable(false);
        TextView tv = new TextView(new ContextThemeWrapper(activity, typedValue.data));
        tv.setText(sText);
        
        ScrollView scroll2 = new ScrollView(new ContextThemeWrapper(activity, typedValue.data));
        scroll2.setPadding(40, 40, 40, 40);

        scroll2.addView(tv);
        alertDialog.setView(scroll2);
        
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE,sOkLabel,okListener);

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, sNoLabel,
                noListener);
        if (activity.isFinishing()==false) alertDialog.show();

        return alertDialog;
    }
    
    /**
     * Renders sText as HTML in a WebView that forms the whole dialog body, with a single OK button
     * that only closes it.
     */
    public static void showWebDialog(Activity activity,String sTitle, String sText) {
        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
        alertDialog.setTitle(sTitle);
        TypedValue typedValue = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);
        WebView web2 = new WebView(activity);
        // sText is rendered as HTML and decoded as UTF-8; it needs no URL escaping this way.
        web2.loadDataWithBaseURL(null, sText, "text/html", "UTF-8", null);
        alertDialog.setView(web2);

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(AppResources.StringResources.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        if (activity.isFinishing()==false) alertDialog.show();
    }

    /**
     * Each message helper stores the type under "message_type" in the message's data bundle, so
     * receivers read getData().getInt("message_type"); obtainMessage sets hIn as the target.
     */
    public static void sendMessageType(Handler hIn,int type)
    {
        Message msg = hIn.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("message_type", type);
        msg.setData(b);
        hIn.sendMessage(msg);
    }

    /**
     * sKey should differ from "message_type", because a Bundle keeps one value per key and the
     * string would replace the type.
     */
    public static void sendStringMessage(Handler hIn,int type,String sKey,String s)
    {
        Message msg = hIn.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("message_type", type);
        b.putString(sKey, s);
        msg.setData(b);
        hIn.sendMessage(msg);
    }

    /**
     * Int variant of sendStringMessage; the same key rule applies.
     */
    public static void sendIntMessage(Handler hIn,int type,String sKey,int i)
    {
        Message msg = hIn.obtainMessage();
        Bundle b = new Bundle();
        b.putInt("message_type", type);
        b.putInt(sKey, i);
        msg.setData(b);
        hIn.sendMessage(msg);
    }
    
    /**
     * Posts to the main looper so toasts can be requested from any thread; any exception while
     * building or showing the toast is swallowed. duration is a Toast length constant and gravity
     * positions it with zero offsets.
     */
    public static void showToast(final Context activity,final String s, final int gravity, final int duration)
    {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable(){
             public void run(){
            try {
                Toast toast = Toast.makeText(activity, s, duration);
                toast.setGravity(gravity, 0, 0); // Very important else the toast appears at the bottom
                toast.show();
            }catch(Exception e) {
                
            }
             }
        });

    }

    /**
     * The Top helpers place the toast at top center and the other two at screen center; Long and
     * Short select LENGTH_LONG and LENGTH_SHORT.
     */
    public static void showLongTopToast(Context activity,String s) {
        showToast(activity, s, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_LONG);
    }

    public static void showShortTopToast(Context activity,String s) {
        showToast(activity, s, Gravity.TOP | Gravity.CENTER_HORIZONTAL, Toast.LENGTH_SHORT);
    }

    public static void showLongToast(Context activity,String s) {
        showToast(activity, s, Gravity.CENTER, Toast.LENGTH_LONG);
    }

    public static void showShortToast(Context activity,String s) {
        showToast(activity, s, Gravity.CENTER, Toast.LENGTH_SHORT);
    }

    /**
     * Reads the EULA on a new thread, since that file read can throw IOException, then builds and
     * shows the dialog on the UI thread. With withLicense the dialog first shows a license notice
     * and an underlined link, and tapping the link hides both and inserts the scroll view with the
     * full text; without it the text is shown at once. Accept clears the key's setting and posts
     * message type 10 when a handler exists; decline stores true for the key, cancels
     * notifications and exits the process.
     */
    public static void showEulaDialog(final Activity activity, final String key, final Handler handler, final boolean withLicense)
    {
        Thread t = new Thread(new Runnable() {
            public void run() {

                try {
                    // The result goes into the shared static AppConfig.eulaText, which the
                    // UI-thread step reads afterwards; a read failure stores a fixed placeholder
                    // instead.
                    AppConfig.eulaText = AppConfig.getEulaHeader(activity) +  FileUtils2.getEulaText(activity);
                } catch (IOException e) {
                    AppConfig.eulaText = "EULA NOT FOUND";
                }

                activity.runOnUiThread(new Runnable() {
                    public void run() {

                        String sVersionNum = UiUtils.getVersionName(activity);

                        TypedValue typedValue = new TypedValue();
                        activity.getTheme().resolveAttribute(android.R.attr.alertDialogTheme, typedValue, false);

                        AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
                        String header = AppConfig.eulaAppName + " v" + sVersionNum;
                        alertDialog.setTitle(header);
                        RelativeLayout layout = new RelativeLayout(activity);
                        layout.setId(1005);
                        TextView tv = new TextView((new ContextThemeWrapper(activity, typedValue.data)));

                        // One params object for the scroll view; in the license branch its BELOW
                        // and ABOVE rules are added only when the link is tapped.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,
                                RelativeLayout.LayoutParams.WRAP_CONTENT);
                        ScrollView scroll2 = new ScrollView(new ContextThemeWrapper(activity, typedValue.data));
                        TextView tv3 = new TextView(new ContextThemeWrapper(activity,typedValue.data));
                        if (withLicense) {
                            tv3.setText(activity.getString(AppResources.StringResources.thisSoftwareComesWithAlicense));
                            tv3.setPadding(20, 20, 20, 20);
                            // The notice (1022) and the link (1020) get ids so the RelativeLayout
                            // BELOW and ABOVE rules can refer to them.
                            tv3.setId(1022);
                            RelativeLayout.LayoutParams params3 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

                            TextView tv2 = new TextView(new ContextThemeWrapper(activity,typedValue.data));
                            SpannableStringBuilder content = new SpannableStringBuilder();
                            content.append(activity.getString(AppResources.StringResources.termsOfLicense));
                            content.setSpan(new UnderlineSpan(), 0,content.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            tv2.setText(content);
                            tv2.setId(1020);
                            tv2.setGravity(Gravity.CENTER_HORIZONTAL);
                            tv2.setPadding(20, 20, 20, 20);

                            params2.addRule(RelativeLayout.BELOW, tv3.getId());
                            final TextView tvFinal = tv2;
                            // tapping the license link swaps it for the scrollable license text
                            tv2.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The scroll view joins the layout only on this tap; it holds
                                    // the same params object, so rules added right after addView
                                    // are read in the layout pass that follows.
                                    tv3.setVisibility(View.GONE);

                                    layout.addView(scroll2, params);
                                    params.addRule(RelativeLayout.BELOW, tv3.getId());
                                    params.addRule(RelativeLayout.ABOVE, tvFinal.getId());
                                    tvFinal.setVisibility(View.GONE);

                                }

                            });
                            layout.addView(tv3, params3);
                            layout.addView(tvFinal, params2);

                        } else {
                            layout.addView(scroll2, params);
                        }

                        // The text is set after the branch, so in the license branch the scroll
                        // view is filled before it is ever attached.
                        tv.setText(AppConfig.eulaText);
                        scroll2.addView(tv);
                        scroll2.setId(1056);
                        scroll2.setPadding(20, 20, 20, 20);

                        alertDialog.setView(layout);

                        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, activity.getString(AppResources.StringResources.iaccept),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // resetBooleanSetting saves on its own thread, so message
                                        // 10 can reach the handler before the setting is stored.
                                        UiUtils.resetBooleanSetting(activity, key);
                                        if (handler != null)
                                            UiUtils.sendMessageType(handler, 10);
                                    }
                                });
                        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, activity.getString(AppResources.StringResources.idonotaccept),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        UiUtils.setFlagTrue(activity, "", key);
                                        Notifications.cancelAllNotifications(activity);
                                        System.exit(0);

                                    }
                                });
                        alertDialog.setCancelable(false);
                        if (activity.isFinishing()==false) alertDialog.show();
                    }
                });
            }
        });
        t.start();

    }

    /**
     * From API 23, where runtime permissions exist, asks for read and write storage together with
     * request code 1022 when either is missing; the answer arrives in the activity's
     * onRequestPermissionsResult.
     */
    public static void requestStoragePermissions(Activity activity) {
        // Nothing is requested unless AppConfig.askStoragePermissions is true.
        if (AppConfig.askStoragePermissions == false) return;
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            int hasReadExternalStoragePermission = PermissionChecker.checkSelfPermission(activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE);
            if (hasReadExternalStoragePermission != PackageManager.PERMISSION_GRANTED
                    || PermissionChecker.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.shouldShowRequestPermissionRationale(
                        activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                ActivityCompat.requestPermissions(
                        activity,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1022);
            }
        }
    }

    /**
     * Returns the versionName that the package manager reports for the app's own package.
     */
    public static String getVersionName(Activity activity) {
            PackageInfo pInfo = null;
            String sVersionNum = "";
            // The package is looked up by the app's package name.
            final String myPackageName = activity.getPackageName();
            try {
                pInfo = activity.getPackageManager().getPackageInfo(myPackageName, PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
            }
            sVersionNum = pInfo.versionName;
            return sVersionNum;
    }

    /**
     * Defaults to true, so a key never written reads as true until resetBooleanSetting stores
     * false for it.
     */
    public static boolean getBooleanSetting(Context context, String key) {
        TrayPreferences store = StoreProvider.getHistoryStore(context);
        return store.getBoolean(key,true);
    }

    /**
     * Stores false for key on a low-priority background thread under lock and returns at once, so
     * callers can't tell when the write is done; apply() queues the write and commit() then writes
     * it synchronously.
     */
    public static void resetBooleanSetting(final Context context,final String key) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                synchronized(lock) {
                    TrayPreferences store = StoreProvider.getHistoryStore(context);
                    TrayPreferences.Editor editor = store.edit();
                    editor.putBoolean(key, false);
                    editor.apply();
                    editor.commit();
                    return;
                }
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    /**
     * Stores true under sKey followed by sSep, e.g. sKey "tips" with sSep "_seen" writes
     * "tips_seen"; it runs on the calling thread without the lock.
     */
    public static void setFlagTrue(Activity activity, String sSep, String sKey) {
        TrayPreferences store = StoreProvider.getHistoryStore(activity);
        TrayPreferences.Editor editor = store.edit();
        editor.putBoolean(sKey+sSep, true);
        editor.apply();
        editor.commit();
    }

    //Start of Language Routines
    public static ArrayList<String> getLanguageNames()
    {
        // Names are in index order matching getLanguageCode, e.g. index 2 "Français" maps to "fr".
        ArrayList<String> options = new ArrayList<String>();
        options.add("English");
        options.add("Español");
        options.add("Français");
        options.add("Italiano");
        options.add("Português");
        return options;
    }

    /**
     * Maps each supported code to itself, "en" through "pt" in list order; setLocale uses only its
     * keys, as a membership set.
     */
    private static LinkedHashMap<String, String> buildLanguageMap()
    {

        final ArrayList<String> options = getLanguageNames();

        LinkedHashMap<String, String> map = new LinkedHashMap<String, String>();
        for(int ii=0;ii<options.size();ii++) {
            String sOption = getLanguageCode(ii);
            map.put(sOption,sOption);
        }

        return map;
    }

    /**
     * Last locale passed to setLocale; while it is null, wrapConfiguration returns its input
     * unchanged.
     */
    private static Locale locale = null;

    /**
     * Records the locale, saves its string under "locale" and makes it the JVM default; a null
     * locale only updates the static field. If the old language is not in the supported map and
     * the new locale is exactly "en", no restart is scheduled; otherwise, with doRestart, a short
     * toast appears and the app restarts after 3000 ms on the main looper.
     */
    public static void setLocale(final Context context, Locale locale,boolean doRestart)
    {
        UiUtils.locale = locale;

        LinkedHashMap<String, String> map = buildLanguageMap();
        // Taken before Locale.setDefault runs, so it holds the previous language, e.g. "fr_FR"
        // gives "fr".
        final String sOldLanguage = Locale.getDefault().toString().substring(0,2);
        if (UiUtils.locale != null)
        {
            storeLocale(context,locale.toString());
            Locale.setDefault(UiUtils.locale);

            if (map.containsKey(sOldLanguage)==false && locale.toString().equals("en"))
            {
                return;
            }
            if (doRestart) {
                showShortToast(context, context.getString(AppResources.StringResources.PleaseWaitRestartingApp));
                Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        OkyApplication.restart(context);
                    }
                }, 3000);
            }
        }
    }

    /**
     * Copies newConfig, replaces its locale with the stored one and applies the copy to the
     * application's base resources, leaving the incoming configuration untouched.
     */
    public static void applyLocale(Application okyApplication,
                                   Configuration newConfig)
    {
        Configuration newConfig2 = new Configuration(newConfig);
        newConfig2.locale = locale;
        Resources res = okyApplication.getBaseContext().getResources();
        res.updateConfiguration(newConfig2, res.getDisplayMetrics());
    }

    /**
     * Below API 17, updates the wrapper's resources directly with a copy carrying the locale, and
     * a null newConfig stays null; from API 17, builds a copy or a fresh Configuration, calls
     * setLocale and applies it as an override, ignoring exceptions such as calling it after the
     * wrapper's resources exist. Returns the configuration used, or newConfig unchanged when no
     * locale is set.
     */
    public static Configuration wrapConfiguration(ContextThemeWrapper wrapper,Configuration newConfig)
    {
        if (locale != null && newConfig != null && android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            newConfig = new Configuration(newConfig);
            newConfig.locale = locale;
            Resources resources = wrapper.getResources();
            resources.updateConfiguration(newConfig,resources.getDisplayMetrics());
        }else
        if (locale != null && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            if (newConfig==null) newConfig = new Configuration();
            else
            newConfig = new Configuration(newConfig);
            newConfig.setLocale(locale);
            try {
                wrapper.applyOverrideConfiguration(newConfig);
            }catch(Exception e) {

            }
        }
        return newConfig;
    }

    /**
     * Saves under the same "locale" key that getStoredLocale reads.
     */
    private static void storeLocale(Context context,String sLanguage) {
        TrayPreferences store = StoreProvider.getHistoryStore(context);
        TrayPreferences.Editor editor = store.edit();
        editor.putString("locale", sLanguage);
        editor.apply();
    }

    /**
     * Falls back to the current JVM default locale string, e.g. "en_US", when nothing was stored.
     */
    public static String getStoredLocale(Context context) {
        TrayPreferences store = StoreProvider.getHistoryStore(context);
        String sLocale = Locale.getDefault().toString();
        sLocale = store.getString("locale", sLocale);
        return sLocale;
    }

    /**
     * Maps indexes 0 to 4 to en, es, fr, it and pt; any other index, negatives included, yields
     * "en".
     */
    public static String getLanguageCode(int ii) {
        String sReturn="en";        //Default

        if (ii==4) sReturn = "pt"; else
        if (ii==3) sReturn = "it"; else
        if (ii==2) sReturn = "fr"; else
        if (ii==1) sReturn = "es"; else
        if (ii==0) sReturn = "en";
        return sReturn;
    }
    //End of Language Routines

}
