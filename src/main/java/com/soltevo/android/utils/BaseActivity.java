/*
 * Base activity that builds the options menu from AppConfig flags and routes each chosen item to
 * MenuActions, FileUtils, PrivacyPolicy or UiUtils. onCreate records whether the default locale is
 * US English. onPrepareOptionsMenu clears the menu and passes that flag and showSettings to the
 * static builder. Every item id is a MenuIds constant minus one, both when it is added and when it
 * is matched in onOptionsItemSelected, so both sides must keep the same offset. onDestroy recycles
 * contentView.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.constants.source.MenuIds;

import java.util.Locale;

public class BaseActivity extends AppCompatActivity {

    public static final String TAG = "s";
    /**
     * False by default, so the settings item is left out unless a subclass sets this before the
     * menu opens.
     */
    public boolean showSettings = false;

    /**
     * Set by subclasses; onDestroy hands it to ViewRecycler.recycle.
     */
    public View contentView;

    protected CacheHolder cacheHolder;

    public boolean isUsLocale;

    /**
     * When true and cacheHolder is already non-null, onCreate replaces it with a new CacheHolder.
     */
    public boolean recreateOnCreate;

    /**
     * Passed to the menu helpers; the constructor sets it to this instance, and onCreate sets it
     * again.
     */
    public Activity activity;

    public BaseActivity()
    {
        // Runs when the instance is built, ahead of every lifecycle callback.
        UiUtils.wrapConfiguration((ContextThemeWrapper) this, (Configuration) null);
        activity = this;
    }

    public void setActivityReference()
    {
        activity = this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        setActivityReference();
        super.onCreate(savedInstanceState);
        // When AppConfig.isDirty is set, the activity is passed to OkyApplication.attach before
        // the locale check.
        if (AppConfig.isDirty)
            OkyApplication.attach(this);
        if (recreateOnCreate && cacheHolder != null)
            cacheHolder = new CacheHolder();
        // Locale.US prints as en_US, so only an exact en_US default sets isUsLocale; a default of
        // en_GB or plain en leaves it false. The flag later gates the upgrade item.
        String language = Locale.getDefault().toString();
        String usaLang = Locale.US.toString();
        if (language.equals(usaLang))
            isUsLocale = true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The items are added anew on each opening of the menu.
        menu.clear();
        // Rebuilds the menu from this instance's showSettings and isUsLocale; returning true lets
        // the menu show.
        return onPrepareOptionsMenu(activity, menu, this.showSettings, isUsLocale);
    }

    /**
     * Adds items in a fixed order, each behind its own condition: settings with showSettings,
     * language with showLanguageMenu, help always, upgrade only with showUpgrade plus a US locale
     * plus SDK level above 8, rate and share with showRateAndShare, other apps and license always,
     * open-source licenses with showOpenSourceLicenses, privacy with vibrateOnEvent, uninstall
     * with isRegistered, and exit always. Other activities can call it directly with their own
     * flags.
     */
    public static boolean onPrepareOptionsMenu(Activity activity, Menu menu, boolean showSettings, boolean isUsLocale) {
        if (showSettings)
            menu.add(0, MenuIds.settingsMenuId - 1, 0, activity.getString(AppResources.StringResources.settings))
                    .setIcon(android.R.drawable.ic_menu_preferences);

        if (AppConfig.showLanguageMenu)
            menu.add(0, MenuIds.languageMenuId - 1, 0, activity.getString(AppResources.StringResources.Language)).setIcon(AppResources.DrawableResources.language);
        menu.add(0, MenuIds.helpMenuId - 1, 0, activity.getString(AppResources.StringResources.help)).setIcon(android.R.drawable.ic_menu_help);
        if (AppConfig.showUpgrade && isUsLocale && Build.VERSION.SDK_INT > 8)
            menu.add(0, MenuIds.upgradeMenuId - 1, 0, activity.getString(AppResources.StringResources.upgrade)).setIcon(android.R.drawable.ic_menu_agenda);
        if (AppConfig.showRateAndShare)
            menu.add(0, MenuIds.rateMenuId - 1, 0, activity.getString(AppResources.StringResources.rate_this_app)).setIcon(android.R.drawable.star_big_off);
        if (AppConfig.showRateAndShare)
            menu.add(0, MenuIds.shareMenuId - 1, 0, activity.getString(AppResources.StringResources.share)).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, MenuIds.otherAppsMenuId - 1, 0, activity.getString(AppResources.StringResources.OtherApps)).setIcon(AppResources.DrawableResources.phone);
        menu.add(0, MenuIds.licenseMenuId - 1, 0, activity.getString(AppResources.StringResources.license)).setIcon(android.R.drawable.ic_menu_info_details);
        if (AppConfig.showOpenSourceLicenses)
            menu.add(0, MenuIds.openSourceMenuId - 1, 0, activity.getString(AppResources.StringResources.OpenSourceLicenses)).setIcon(AppResources.DrawableResources.ic_menu_copy_holo_light);

        if (AppConfig.vibrateOnEvent)
            menu.add(0, MenuIds.privacyMenuId - 1, 0, activity.getString(AppResources.StringResources.privacyPolicy)).setIcon(AppResources.DrawableResources.ic_menu_friendslist);
        if (AppConfig.isRegistered)
            menu.add(0, MenuIds.uninstallMenuId - 1, 0, activity.getString(AppResources.StringResources.uninstall)).setIcon(android.R.drawable.ic_delete);
        menu.add(0, MenuIds.exitMenuId - 1, 0, activity.getString(AppResources.StringResources.exit)).setIcon(android.R.drawable.ic_lock_power_off);
        // Exit is added last, so the item at size()-1 is always the exit item; its title is
        // assigned back to itself.
        MenuItem exitFix = menu.getItem(menu.size() - 1);
        exitFix.setTitle(exitFix.getTitle());
        return true;
    }


    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // contentView is passed as it is, null included, when a subclass never assigned it.
        ViewRecycler.recycle(contentView);
        MenuActions.releaseResources();
    }

    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void finish()
    {
        super.finish();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Reports every context item as handled; no action is taken for any of them.
     */
    public boolean onContextItemSelected(final MenuItem item) {
        new Thread(new Runnable() {
            public final void run() {

            }
        }).start();
        return true;
    }

    /**
     * Returns true at once. The work moves to a background thread that posts straight back to the
     * UI thread, so the chosen action runs on a later UI-thread turn. The settings id matches but
     * does nothing here.
     */
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        new Thread(new Runnable() {
            public final void run() {
                final BaseActivity baseActivity = BaseActivity.this;
                baseActivity.runOnUiThread(new Runnable() {
                    public final void run() {
                        int itemId = menuItem.getItemId();
                        if (itemId == MenuIds.settingsMenuId - 1)
                        {
                        } else if (itemId == MenuIds.languageMenuId - 1) {
                            MenuActions.showLanguageDialog(activity);
                        } else if (itemId == MenuIds.upgradeMenuId - 1) {
                            MenuActions.openMainUrl(activity);
                        } else if (itemId == MenuIds.shareMenuId - 1) {
                            MenuActions.shareApp(activity);
                        } else if (itemId == MenuIds.helpMenuId - 1) {
                            MenuActions.openHelp(activity);
                        } else if (itemId == MenuIds.rateMenuId - 1) {
                            // The rate id opens the app's store page, and the other-apps id opens
                            // studioUrl.
                            MenuActions.rateApp(activity);
                        } else if (itemId == MenuIds.otherAppsMenuId - 1) {
                            FileUtils.openUrl(baseActivity, AppConfig.studioUrl);
                        } else if (itemId == MenuIds.licenseMenuId - 1) {
                            // The EULA loads on its own thread. Because initialize is false,
                            // showPrivacyIfNeeded always shows the v1.4 dialog.
                            new Thread(new Runnable() {
                                public final void run() {
                                    AppConfig.loadEula(activity);
                                    PrivacyPolicy.showPrivacyIfNeeded(activity, null, false);
                                }
                            }).start();
                        } else if (itemId == MenuIds.openSourceMenuId - 1) {
                            BaseActivity owner = baseActivity;
                            // adsEnabled picks a text dialog with licensesText. Otherwise a web
                            // dialog gets licensesHtml.
                            if (AppConfig.adsEnabled)
                                UiUtils.showTextDialog(owner.activity.getString(AppResources.StringResources.OpenSourceLicenses), AppConfig.licensesText, owner.activity, 10);
                            else
                                UiUtils.showWebDialog(owner.activity, owner.activity.getString(AppResources.StringResources.OpenSourceLicenses), AppConfig.licensesHtml);
                        } else if (itemId == MenuIds.privacyMenuId - 1) {
                            // Reads the policy text on a background thread, then shows the v1.2
                            // dialog on the UI thread.
                            PrivacyPolicy.loadPrivacyPolicyAsync(activity, null);
                        } else if (itemId == MenuIds.uninstallMenuId - 1) {
                            FileUtils.uninstallApp(activity);
                        } else if (itemId == MenuIds.exitMenuId - 1) {
                            // Finishes the activity, cancels all notifications and ends the
                            // process.
                            MenuActions.exitApp(activity);
                        }
                    }
                });
            }
        }).start();
        return true;
    }
}
