/*
 * Builds a shared options menu from AppConfig flags and routes each chosen item to MenuActions,
 * FileUtils2, PrivacyPolicy or UiUtils helpers. Subclasses override the hook methods setupViews,
 * openSettings and getHandler. onCreate records the activity as hostActivity, runs setupViews, and
 * notes whether the default locale is en_US, which gates the upgrade item. Item ids are both built
 * and matched as the MenuIds value minus one, so the two menu methods must change together.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.constants.source.MenuIds;

import java.util.Locale;

public class MenuActivity  extends AppCompatActivity
{
    /**
     * The settings item is added only when a subclass sets this to true.
     */
    public  boolean showSettings = false;
    public MenuActivity hostActivity;

    private boolean isUsLocale;

    public MenuActivity()
    {
        // The configuration wrapper is applied once at construction. onConfigurationChanged then
        // applies it again to every new configuration.
        UiUtils.wrapConfiguration(this,null);
    }

    @Override
    public void onConfigurationChanged (Configuration newConfig)
    {
        super.onConfigurationChanged(UiUtils.wrapConfiguration(this,newConfig));
    }

    public void setupViews()
    {

    }

    public void onReady()
    {

    }
    /**
     * The default returns null, and that null handler is passed to both PrivacyPolicy calls unless
     * a subclass overrides this.
     */
    public Handler getHandler()
    {
        return null;
    }

    public void openSettings()
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Assigned before super.onCreate so that anything reached during creation, including
        // setupViews, already sees the host.
        hostActivity = this;
        super.onCreate(savedInstanceState);
        setupViews();

        // The crash handler is installed only when AppConfig.isDirty is set.
        if(AppConfig.isDirty)
        {
            OkyApplication.installCrashHandler(this);
        }

        // For example, a default locale of "en_US" matches Locale.US and sets the flag, while
        // "en_GB" or "fr_FR" leave it false.
        String localeStr = "" + Locale.getDefault().toString();
        String targetStr = Locale.US.toString();

        if(localeStr.equals(targetStr))
        {
            isUsLocale = true;
        }
    }

    // menu item ids are the MenuIds values minus one
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final Activity activity = hostActivity;

        if (showSettings)
            menu.add(0,MenuIds.settings-1,0,activity.getString(R.string.settings)).setIcon(android.R.drawable.ic_menu_preferences);

        if (AppConfig.showLanguageMenu)
            menu.add(0,MenuIds.language-1,0,activity.getString(R.string.Language)).setIcon(R.drawable.language);

        menu.add(0,MenuIds.help-1,0,activity.getString(R.string.help)).setIcon(android.R.drawable.ic_menu_help);
        // The upgrade item needs the config flag, a US default locale and an SDK level above 8,
        // all together.
        if(AppConfig.showUpgrade && isUsLocale && Build.VERSION.SDK_INT > 8)
        {
            menu.add(0,MenuIds.upgrade-1,0,activity.getString( R.string.upgrade)).setIcon(android.R.drawable.ic_menu_agenda);
        }
        if(AppConfig.showRateAndShare)
        {
            menu.add(0,MenuIds.rateApp-1,0,activity.getString(R.string.rate_this_app)).setIcon( R.drawable.star);
        }
        if(AppConfig.showRateAndShare)
        {
            menu.add(0,MenuIds.share-1,0,activity.getString(R.string.share)).setIcon(android.R.drawable.ic_menu_share);
        }

        menu.add(0,MenuIds.otherApps-1,0,activity.getString( R.string.OtherApps)).setIcon( R.drawable.phone);
        menu.add(0,MenuIds.license-1,0,activity.getString(R.string.license)).setIcon(android.R.drawable.ic_menu_info_details);

        if(AppConfig.showOpenSourceLicenses)
        {
            menu.add(0,MenuIds.openSourceLicenses-1,0,activity.getString(R.string.OpenSourceLicenses)).setIcon(android.R.drawable.ic_menu_info_details);
        }

        // The privacy policy item is shown only while AppConfig.vibrateOnEvent is true.
        if(AppConfig.vibrateOnEvent)
        {
            menu.add(0,MenuIds.privacyPolicy-1,0,activity.getString(R.string.privacyPolicy)).setIcon(android.R.drawable.ic_menu_info_details);
        }
        if(AppConfig.isRegistered)
        {
            menu.add(0,MenuIds.uninstall-1,0,activity.getString(R.string.uninstall));
        }
        // Exit is always added last, so it ends the list whatever flags are set.
        menu.add(0,MenuIds.exit-1,0,activity.getString(R.string.exit)).setIcon(android.R.drawable.ic_lock_power_off);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Every branch compares against the same minus-one ids used when the items were added. For
        // example, if MenuIds.help is 5, the help item carries id 4.
        if(item.getItemId() == MenuIds.settings-1)
        {
            openSettings();
        }
        else if(item.getItemId() == MenuIds.language-1)
        {
            MenuActions.showLanguageDialog(hostActivity);
        }
        else if(item.getItemId() == MenuIds.upgrade-1)
        {
            MenuActions.openMainUrl(hostActivity);
        }
        else if(item.getItemId() == MenuIds.share-1)
        {
            MenuActions.shareApp(hostActivity);
        }
        else if(item.getItemId() == MenuIds.help-1)
        {
            MenuActions.openHelp(hostActivity);
        }
        else if(item.getItemId() == MenuIds.rateApp-1)
        {
            MenuActions.rateApp(hostActivity);
        }
        else if(item.getItemId() == MenuIds.otherApps-1)
        {
            FileUtils2.openUrl(this, AppConfig.studioUrl);
        }
        else if(item.getItemId() == MenuIds.license-1)
        {
            // The EULA is loaded first, then the privacy dialog is shown with the forced flag set
            // to false.
            AppConfig.loadEula(hostActivity);
            PrivacyPolicy.showPrivacyIfNeeded(hostActivity,getHandler(),false);
        }
        else if(item.getItemId() == MenuIds.openSourceLicenses-1)
        {
            // When ads are enabled the licenses show as plain text, otherwise as HTML in a web
            // dialog.
            if(AppConfig.adsEnabled)
            {
                UiUtils.showTextDialog(hostActivity.getString(R.string.OpenSourceLicenses),AppConfig.licensesText,hostActivity,10);
            }
            else
            {
                UiUtils.showWebDialog(hostActivity,hostActivity.getString(R.string.OpenSourceLicenses),AppConfig.licensesHtml);
            }
        }
        else if(item.getItemId() == MenuIds.privacyPolicy-1)
        {
            PrivacyPolicy.loadPrivacyPolicyAsync(hostActivity,getHandler());
        }
        else if(item.getItemId() == MenuIds.uninstall-1)
        {
            FileUtils2.uninstallApp(hostActivity);
        }
        else if(item.getItemId() == MenuIds.exit-1)
        {
            exitApp();
        }
        // Returns true for every item, including ids that match no branch, so the selection is
        // always reported as handled.
        return true;
    }


    public void exitApp()
    {
        MenuActions.exitApp(hostActivity);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

}
