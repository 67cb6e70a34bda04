/*
 * Hosts a full-screen tab container without a title and with one "File Manager" tab, whose content
 * is FileBrowserActivity2, started from the intent that createBrowserIntent builds.
 */
package com.soltevo.android.utils;

import android.app.TabActivity;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

public class FileManagerTabActivity extends TabActivity {
	protected TabHost tabHost;

	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before any content is added, and setupTabs, which adds
		// the tab content, runs after this.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.tabHost = getTabHost();

		setupTabs();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Index 0 is the only tab.
		tabHost.setCurrentTab(0);
	}
	
	public void setupTabs() {
		Resources res = getResources(); 
		Intent intent = createBrowserIntent();

		TabSpec spec1 = this.tabHost.newTabSpec(getResources().getString(
				AppResources.StringResources.fileManager));
		spec1.setIndicator("File Manager", 
				res.getDrawable(android.R.drawable.ic_menu_save));
		spec1.setContent(intent);
		this.tabHost.addTab(spec1);
	}

	public Intent createBrowserIntent() {
		Intent intent = new Intent().setClass(this, FileBrowserActivity2.class);
		return intent;
	}

}
