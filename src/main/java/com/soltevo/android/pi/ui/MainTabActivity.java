/*
 * Hosts three tabs: Free Songs, MIDI Files and Favorites. Each tab runs FreeSongsActivity,
 * FileBrowserActivity or FileBrowserBase through an Intent. The order of the addTab calls in
 * setupTabs sets the tab order. The first tab added, Free Songs, becomes the current tab.
 */
package com.soltevo.android.pi.ui;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.widget.TabHost;

import com.soltevo.android.utils.FileManagerTabActivity;

public class MainTabActivity extends FileManagerTabActivity {
    /** Called when the activity is first created. */
	@SuppressLint("WrongConstant")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	public Intent createBrowserIntent() {
		    	Intent allSongs = new Intent().setClass(this, FileBrowserActivity.class);
		    	return allSongs;
	}
	
	public Intent getFavoritesIntent() {
    	Intent favorites = new Intent().setClass(this, FileBrowserBase.class);
    	return favorites;
}

public Intent getFreeSongsIntent() {
    	Intent lessons = new Intent().setClass(this, FreeSongsActivity.class);
    	return lessons;
}

	 @Override
		public final void setupTabs() {
		       Intent free = getFreeSongsIntent();
				Resources res = getResources(); // Resource object to get Drawables
				// Each tab's tag string matches its indicator label, and the tag is what
				// setCurrentTabByTag would look up.
				TabHost.TabSpec firstTabSpec = tabHost.newTabSpec("Free Songs").setIndicator("Free Songs", res.getDrawable(android.R.drawable.ic_menu_agenda)).setContent(free);
				tabHost.addTab(firstTabSpec); 
				
		        Intent allSongs = createBrowserIntent();
				TabHost.TabSpec allSongsTabSpec = tabHost.newTabSpec("MIDI Files").setIndicator("MIDI Files", res.getDrawable(android.R.drawable.ic_menu_save)).setContent(allSongs);
				tabHost.addTab(allSongsTabSpec); 
		       Intent fav = getFavoritesIntent();
				TabHost.TabSpec secondTabSpec = tabHost.newTabSpec("Favorites").setIndicator("Favorites", res.getDrawable(android.R.drawable.btn_star)).setContent(fav);
				tabHost.addTab(secondTabSpec);
		}

}
