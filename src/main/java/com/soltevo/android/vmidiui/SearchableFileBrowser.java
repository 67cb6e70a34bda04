/*
 * Browses scanned MIDI and karaoke files and narrows the list as the user types. resetState sets
 * the scan root, the file extensions and the view ids before handing over to the
 * FileBrowserActivity2 base. acceptFile turns down paths that look like other tools' temp folders.
 * buildItemList sorts foundFiles by file name and keeps only names that contain the search text,
 * and each change to the search field rebuilds the list and binds the adapter again.
 */
package com.soltevo.android.vmidiui;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.soltevo.android.constants.source.MenuIds;
import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.midi.config.scan.ScanDefaults;
import com.soltevo.android.res.R;
import com.soltevo.android.utils.StringObjectMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.ListIterator;

public class SearchableFileBrowser extends com.soltevo.android.utils.FileBrowserActivity2 {

	public EditText searchField;
	public TextView statusText;
	
	private int searchFieldId;
	private int statusTextId;


	public Comparator<String> fileNameComparator = new Comparator<String>()
	{
		public int compare(String s1, String s2)
		{
			// Compares only the part after the last '/', ignoring case; unlike FileBrowser's
			// comparator it has no null check, so foundFiles must hold no null entries.
			String x1 = s1.substring(s1.lastIndexOf("/")+1);
			String x2 = s2.substring(s2.lastIndexOf("/")+1);
			return x1.compareToIgnoreCase(x2);
		}
	};

	@Override
	public final void resetState()
	{ 
		rootPath = ScanDefaults.rootPath;
		filterExtensions = ScanDefaults.extensions;
		layoutId = R.layout.midi_scan_manager_list;
		parentLabelId = R.string.back;
		currentLabelId = R.string.up;
		rowLayoutId = R.layout.file_row;
		rescanButtonId = R.id.scan;
		listViewId = R.id.list;
		typeViewId = R.id.FILE_TYPE;
		nameViewId = R.id.FILE_NAME;
		pathViewId = R.id.FILE_PATH;
		searchFieldId = R.id.filter;
		statusTextId = R.id.filterStr;
		// The fields are set before super.resetState() runs, so any use of them inside that call
		// sees these values.
		super.resetState();
	}
		
	@Override
	public final void buildItemList()
	{
		items = new ArrayList<StringObjectMap>();
		// Sorting foundFiles in place first makes the filtered rows come out in name order.
		sortItems();
		int iconSelector = 0;
        for (ListIterator<String> it = foundFiles.listIterator(); it.hasNext(); )
        {
        	String fullPathAndName = it.next();
  			String fileName = fullPathAndName.substring(fullPathAndName.lastIndexOf("/")+1);
  			
  			if (searchField!=null)
  			{
  				String pattern = searchField.getText() + "";
  				// An empty search field keeps every file; otherwise the name must contain the text
  				// in any case, so "love" matches "Lovesong.mid" but not "Ballad.mid".
  				if (pattern!=null && pattern.trim()!=null && pattern.length()>0) {
  					if (!fileName.toUpperCase().contains(pattern.toUpperCase())) {
  						continue;
  					}
  				}
  			}
  			StringObjectMap row = new StringObjectMap();
  			String extension = fullPathAndName.substring(fullPathAndName.lastIndexOf(".")+1);
  			// The first three letters after the last '.' choose the icon: "song.kar" gives "KAR"
  			// and the karaoke icon, and "tune.midi" gives "MID" and the MIDI icon.
  			iconSelector = extension.toUpperCase().substring(0, 3).equals("KAR") ? getKarIconId() : getMidiIconId();
  			
  			row.put("type",String.valueOf(iconSelector));
  			row.put("filename", fileName);
  			row.put("fullpath", fullPathAndName);
  			items.add(row);
        }
	}

	public int getKarIconId() {
		// Returns 0, as getMidiIconId does, so every row's type here is "0" unless a subclass
		// overrides these methods.
		return 0;
	}

	public int getMidiIconId() {
		return 0;
	}

	@Override
	public final void sortItems()
	{
		Collections.sort(foundFiles, fileNameComparator);
	}

	@Override
	public final boolean acceptFile(String fullPathAndName, String lowerCaseFullPathAndName)
	{

		// The prefix tests look at the start of the full path as passed in, while the ".midikar/"
		// and ".midikar2/" tests use the lower-cased copy, so they match folder names in any case.
		boolean result = !fullPathAndName.startsWith(AppConfig.TEMP_DIR_NAME) && !fullPathAndName.startsWith("guitarinstructortmp") && !fullPathAndName.startsWith("drumsinstructortmp") && !fullPathAndName.startsWith("pianoinstructortmp") && !fullPathAndName.startsWith("pianoinstructortmps") && !fullPathAndName.startsWith("hexkbdtmp") && !(lowerCaseFullPathAndName.contains(".midikar/")) && !(lowerCaseFullPathAndName.contains(".midikar2/"));
		return result;
	}

	@Override
	public void setupListeners()
	{
		super.setupListeners();
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("");
				// The item id is MenuIds.MENU_OPEN - 1.
				menu.add(0,MenuIds.MENU_OPEN-1,0,"Open");
			}
		});
		if (searchField!=null)
		{
			searchField.addTextChangedListener(new TextWatcher(){
				public void afterTextChanged(Editable s) { 
				    new StringBuilder("Changing text: ").append(searchField.getText());
				    // Every edit rebuilds the full filtered list from foundFiles and binds the
				    // adapter again, so the rows follow the text as it is typed.
				    buildItemList();
				    bindAdapter();
				}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {};
				public void onTextChanged(CharSequence s, int start, int before, int count) {};
			});
		}
	}
	
	@Override
	public final void bindViews()
	{
		super.bindViews();
		// searchField and statusText stay null if the layout has no view with these ids;
		// buildItemList and setupListeners check searchField for null.
		searchField = (EditText) findViewById(searchFieldId);
		statusText = (TextView) findViewById(statusTextId);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// The extension table is filled before super.onCreate so that it is in place during the
		// base class's creation.
		extensionFilter = new Hashtable<String,String>();
		extensionFilter.put("kar", "kar");
		extensionFilter.put("midi", "midi");
		extensionFilter.put("mid", "mid");
		super.onCreate(savedInstanceState);
		setActivityReference();
	}

	@Override
	public void setActivityReference()
	{
		activity = this;
	}
}
