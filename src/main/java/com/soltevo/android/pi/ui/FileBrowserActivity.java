/*
 * Browser tab for all MIDI files. It adds a long-press menu for Open, Add to Favorites, Delete
 * and, for registered users, Properties. Menu items are created with MenuIds values minus one, and
 * onContextItemSelected compares against the same offset values, so both sides must change
 * together. Favorite and delete actions set the static FileBrowserBase.refreshPending flag.
 */
package com.soltevo.android.pi.ui;

import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.soltevo.android.common.res.R;
import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.constants.source.MenuIds;
import com.soltevo.android.utils.FileUtils2;
import com.soltevo.android.utils.UiUtils;
import com.soltevo.android.vmidiui.SearchableFileBrowser;

public class FileBrowserActivity extends SearchableFileBrowser{
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
    	 // info.position indexes items, so the list must still match the rows shown
    	 // when the menu was opened.
    	 String selectedName=items.get(info.position).get("filename").toString();
    	 String selectedPath=items.get(info.position).get("fullpath").toString();
    	 // Each id here must match an id added in setupListeners, or the item falls through to
    	 // return false.
    	 if (item.getItemId()== MenuIds.OPEN-1){
    		openFile(selectedPath, selectedName);
    		return true;
    	 } else if (item.getItemId()== MenuIds.ADD_TO_FAVORITES-1){
 	    	  // A non-negative result counts as newly added, and anything else is reported as
 	    	  // already present.
 	    	  if (db.addFavorite(selectedPath)>=0){
 	 		 	UiUtils.showLongToast(activity.getApplicationContext(), "File Added to Favorites");
 	 	     } else{
 	 		 	UiUtils.showLongToast(activity.getApplicationContext(), "Favorites Exists");
 	 	     }
    		// The flag is set even when the favorite already existed.
    		FileBrowserBase.refreshPending= true;
 		  	return true;
    	 } else if (item.getItemId() == MenuIds.DELETE_FILE-1) {
    		 // Database rows and the in-memory list are removed, and the adapter is notified,
    		 // before the background delete finishes. The row therefore disappears even if the
    		 // file deletion later fails.
    		 db.removeFavorite(selectedPath);
    		 db.removeFile(selectedPath);
    		 this.foundFiles.remove(selectedPath);
    		 // Removing by position shifts every later row up by one.
    		 this.items.remove(info.position);
    		 this.listView.invalidate();
			 adapter.notifyDataSetChanged();
       		 FileUtils2.deleteInBackground(selectedPath, this);
       		FileBrowserBase.refreshPending= true;
   		  	return true;
    	 } else if (item.getItemId() == MenuIds.PROPERTIES-1) {
    		 UiUtils.showTextDialog(selectedName, selectedPath,activity,15);
    		 return true;
    	 }
    	 // Returning false passes unmatched items on to other handlers.
    	 return false;
    }
	@Override
	public final void setupListeners() {
		super.setupListeners();
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener()            
	        {             
	            @Override
	            public void onCreateContextMenu(ContextMenu menu, View v,ContextMenu.ContextMenuInfo menuInfo) 
	            { 
	            	menu.setHeaderTitle("");
		    	    menu.add(0, MenuIds.OPEN-1, 0, "Open");
		    	  	menu.add(0, MenuIds.ADD_TO_FAVORITES-1, 0, "Add to Favorites").setIcon(R.drawable.add);

		    	    menu.add(0, MenuIds.DELETE_FILE-1, 0, "Delete File from Disk");
		    	    // Without registration, the Properties id is never added, so its branch above
		    	    // cannot be reached.
		    	    if (AppConfig.isRegistered==true)menu.add(0, MenuIds.PROPERTIES-1, 0, "Properties");
	            }             
	        }); 
	}

	@Override
	public final int getKarIconId() {
		// This icon and the MIDI icon resolve to the same drawable.
		return R.drawable.piano_instructor_ii_64x64;
	}

	@Override
	public final int getMidiIconId() {
		return R.drawable.piano_instructor_ii_64x64;
	}

	@Override
	public final void setActivityReference() {
		// Both setActivityReference and onCreate assign activity, so it is set whichever one runs first.
		activity=this;
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
	}

}
