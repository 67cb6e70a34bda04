/*
 * Runs a folder browser screen that shows one directory at a time and hands a choice back to its
 * caller through setResult. The options come from intent extras read in onCreate: folder or file
 * selection, whether files are listed, whether tapped files are opened, and multi-selection.
 * loadFiles rebuilds the shared entries list, and the FileListAdapter3 instance reads that list
 * directly, so each navigation step clears, refills and sorts the list and then notifies or
 * re-attaches the adapter. The click handlers move currentDir up or down, and the screen finishes
 * with a directory path, a single file path or the adapter's checked paths.
 */
package com.soltevo.android.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.PermissionChecker;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

/**
 * Select dialog
 * 
 */
public class FileBrowserActivity3 extends BaseActivity {

	/**
	 * listView
	 */
	public ListView listView;
	/*
	 * The Adapter for the file list
	 */
	protected FileListAdapter3 adapter;

	/**
	 * entries
	 */
	protected ArrayList<StringObjectMap> entries = new ArrayList<StringObjectMap>();
	/**
	 * currentDir
	 */
	File currentDir = new File("/");
	/**
	 * selectDirButton
	 */
	private Button selectDirButton;
	/**
	 * Shown only when the multiSelect extra is set; it returns the paths checked in the adapter.
	 */
	private Button selectSelectionsButton;
	/**
	 * defaultDirButton
	 */
	private Button defaultDirButton;
	/**
	 * currentDirView
	 */
	private TextView currentDirView;
	/**
	 * select file or only folder?
	 */
	boolean fileSelection;
	/**
	 * createDirButton
	 */
	private ImageButton createDirButton;
	/**
	 * Read from the multiSelect extra and also passed to the adapter, where it turns on the row
	 * checkboxes.
	 */
	private boolean multiSelect;


	/**
	 * Filled by returnSelectedFiles just before it is put into the result intent.
	 */
	private String[] selectedNames;

	/**
	 * These resource ids are copied from AppResources in onCreate, and the row ids are handed to
	 * FileListAdapter3 so it can find the views of each row.
	 */
	private int layoutId;
	private int rowLayoutId;
	private int listId;
	private int fileTypeId;
	private int fileNameId;
	private int filePathId;
	private int fileCheckId;
	private int fileDateId;
	private int fileSizeId;
	private int fileExtraId;


	/**
	 * stringComparator
	 */
	public Comparator<String> stringComparator = new Comparator<String>() {

		public int compare(String s1, String s2) {
			return s1.toString().compareToIgnoreCase(s2.toString());
		}
	};
	/**
	 * fileComparator
	 */
	public Comparator<StringObjectMap> fileComparator = new Comparator<StringObjectMap>() {

		// Orders entries by path, ignoring case, after putting an extra slash in front of every
		// directory path.
		public int compare(StringObjectMap m1, StringObjectMap m2) {
			String s1 = m1.get("filepath").toString();
			String s2 = m2.get("filepath").toString();
			// These casts need every entry to carry a Boolean under filedir, and loadFiles sets
			// one on every row, including the parent row.
			boolean f1dir = (Boolean)m1.get("filedir");
			boolean f2dir = (Boolean)m2.get("filedir");

			// Example: the directory "/sdcard/b" becomes "//sdcard/b" and the file "/sdcard/a.txt"
			// stays as it is. At the second character '/' sorts before 's', so the directory comes
			// first. The parent row becomes "/.. (Parent Folder)", and its '.' sorts before both,
			// so among absolute paths it stays at index 0.
			if (f1dir) s1 = "/".concat(s1);
			if (f2dir) s2 = "/".concat(s2);

			return s1.compareToIgnoreCase(s2);
		}
	};
	/**
	 * Menu item ids; onPrepareOptionsMenu adds these items and onOptionsItemSelected switches on
	 * them.
	 */
	private final int MENU_SELECT = 1;    
	private final int MENU_CANCEL = 2;
	/**
	 * The file last tapped in the list, set by the item click handler before it decides whether to
	 * descend, return or open.
	 */
	File selectedFile;
	/**
	 * When this is set and fileSelection is not, tapping a file opens it with FileUtils2 and the
	 * browser stays open.
	 */
	boolean fileOpening;
	/**
	 * When set, loadFiles also lists non-directories outside file selection.
	 */
	private boolean showFiles;
	/**
	 * Either this extra or AppConfig.soundEnabled turns on thumbnails in the adapter; the mime
	 * types extra is combined with AppConfig.firstLaunch in the same way.
	 */
	private boolean thumbnailsEnabled;
	private boolean mimeTypesEnabled;

	/**
	 * Sets up the views, reads the options from the intent extras and lists the start directory
	 */	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// activity comes from BaseActivity and is set here before anything passes it to dialogs,
		// toasts, the thumbnail loader or the adapter.
		activity = this;

		layoutId = AppResources.LayoutResources.directory_list;
		rowLayoutId = AppResources.LayoutResources.file_row_multsel;
		listId = AppResources.IdResources.dirList;
		fileTypeId = AppResources.IdResources.FILE_TYPE;
		fileNameId = AppResources.IdResources.FILE_NAME;
		filePathId = AppResources.IdResources.FILE_PATH;
		fileCheckId = AppResources.IdResources.FILE_CHECK;
		fileDateId = AppResources.IdResources.FILE_DATE;
		fileSizeId = AppResources.IdResources.FILE_SIZE;
		fileExtraId = AppResources.IdResources.FILE_EXTRA;

		setContentView(layoutId);

		listView = (ListView) findViewById(listId);
		listView.setItemsCanFocus(false);
		
		selectDirButton = (Button) findViewById(AppResources.IdResources.selectDir);
		selectSelectionsButton = (Button) findViewById(AppResources.IdResources.selectSelections);
		defaultDirButton = (Button) findViewById(AppResources.IdResources.defaultDir);
		currentDirView = (TextView) findViewById(AppResources.IdResources.currDir);
		createDirButton = (ImageButton) findViewById(AppResources.IdResources.createDir);

		String currdir = null;
		boolean reqWrite = false;

		// With no extras every option stays false and the start folder falls back to
		// AppConfig.storagePath.
		Bundle b = getIntent().getExtras();

		if (b != null) {
			currdir = b.getString("lastDir");
			reqWrite = b.getBoolean("write");
			fileSelection = b.getBoolean("fileSelection");
			showFiles = b.getBoolean("fileShowing");
			fileOpening = b.getBoolean("fileOpening");
			thumbnailsEnabled = b.getBoolean("enableThumbnails");
			mimeTypesEnabled = b.getBoolean("enableMimeTypes");
			multiSelect = b.getBoolean("multiSelect");
		}
		
		// In file selection the current folder cannot be returned, so its button is hidden;
		// onPrepareOptionsMenu leaves out the matching menu item.
		if (fileSelection) {
			selectDirButton.setVisibility(View.GONE);	
		}

		if (!multiSelect) {
			selectSelectionsButton.setVisibility(View.GONE);
		}			
		
		if (currdir == null) {
			currdir = com.soltevo.android.constants.AppConfig.storagePath;
		}
		this.currentDir = new File(currdir);
		
		// get current directory
		if (!this.currentDir.isDirectory() && !this.currentDir.mkdirs()) {
			String exStoragePath = Environment.getExternalStorageDirectory().getPath();
			this.currentDir = new File(exStoragePath);
		} else {
			if (!this.currentDir.exists()) {
				this.currentDir.mkdirs();
			}
		}

		this.currentDirView.setText(this.currentDir.getPath());

		setClickListeners();

		// createAdapter builds the adapter over the same entries list that loadFiles fills, so the
		// list can be loaded after the adapter is attached.
		adapter = createAdapter();
		attachAdapter();


		// The answer to the request arrives later in onRequestPermissionsResult; the listing below
		// is loaded at once either way.
		if (reqWrite == true)
			UiUtils.requestStoragePermissions(activity);

		// listFiles returns null when the folder cannot be read, and loadFiles then shows only the
		// parent row.
		loadFiles(this.currentDir.listFiles());
	}
	
	/**
	 * load files
	 * 
	 * @param files
	 */
	public final void loadFiles(File[] files) {
		// Clears and refills the list the adapter holds, so callers only need to notify or
		// re-attach the adapter afterwards.
		entries.clear();

		// add parent
		StringObjectMap map = new StringObjectMap();
		map.put("filepath", ".. (Parent Folder)");
		map.put("filedir", true);
		// The size is stored as a string because the adapter parses it with Long.parseLong; the
		// parent row is a directory, so its size is never shown.
		map.put("filesize", "0");
		entries.add(map);

		if (files != null) {

			for (File file : files) {
				// is directory?
				if (((file != null) && file.isDirectory())
					|| (fileSelection && (file != null) && !file.isDirectory())
					|| (showFiles && !file.isDirectory())) {

					// List files or directories
					if (file.getName() == null) {
						continue;
					}

					// Create and add entry row
					map = new StringObjectMap();
					map.put("filepath", file.getPath());

					if (file.isDirectory()) {
						map.put("filedir", true);
					} else {
						map.put("filedir", false);
					}


					Date lastModDate = new Date(file.lastModified());
					SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					String date_modified = df.format(lastModDate);

					// Size and date are stored only when the matching AppConfig flag is on;
					// createAdapter sets showSize and showDate from the same two flags.
					if (com.soltevo.android.constants.AppConfig.analyticsEnabled)
						map.put("filesize", String.valueOf(file.length()));

					if (com.soltevo.android.constants.AppConfig.autoUpdate)
						map.put("filedate", date_modified);

					entries.add(map);
				}
			}
		}

		// sort list
		Collections.sort(this.entries, fileComparator);

		// run sequence of delayed updates to adapter		
		for (int i = 1; i < 5; i++) {
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				public void run() {
					adapter.notifyDataSetChanged();
				}
			}, i * 1000);
		}
	}

	@Override
	public void onDestroy() {
		// Shuts down the thumbnail loader made in createAdapter; the null checks cover the case
		// where no adapter was built.
		if( (adapter!=null) && (adapter.thumbnailLoader!=null) )
			adapter.thumbnailLoader.shutdown();
		super.onDestroy();
	}

	/**
	 * Create adapter
	 * 
	 * @return FileListAdapter3
	 */
	public final FileListAdapter3 createAdapter() {
		// Returns the existing adapter when there is one, so calls after each navigation reuse it
		// and keep its checked selections. Only the first call builds the loader and the adapter.
		FileListAdapter3 adapt = adapter;

		if (adapt == null) {

			ThumbnailLoader thumbnailLoader = new ThumbnailLoader(
					activity, AppResources.DrawableResources.blank_file);

			// SimpleAdapter binds filepath, filesize and filedate to the path, size and date
			// views, and multiSelect turns on the checkboxes.
			adapt = adapter = new FileListAdapter3(activity,
					entries,
					rowLayoutId,
					new String[] {"filepath", "filesize", "filedate"},
					new int[] {filePathId, fileSizeId, fileDateId},
					fileNameId,
					filePathId,
					fileTypeId,
					fileSizeId,
					fileDateId,
					fileCheckId,
					fileExtraId,
					multiSelect,
					shouldEnableMimeTypes(),
					shouldEnableThumbnails(),
					thumbnailLoader);	

			// These match the flags under which loadFiles stores filedate and filesize.
			adapt.showDate = com.soltevo.android.constants.AppConfig.autoUpdate;
			adapt.showSize = com.soltevo.android.constants.AppConfig.analyticsEnabled;
		}
		return adapt;
	}

	private boolean shouldEnableThumbnails() {
		return (com.soltevo.android.constants.AppConfig.soundEnabled || thumbnailsEnabled);
	}

	private boolean shouldEnableMimeTypes() {
		return (com.soltevo.android.constants.AppConfig.firstLaunch || mimeTypesEnabled);
	}

	/**
	 * Set list adapter
	 */
	public final void attachAdapter() {
		// Setting the adapter again makes the ListView rebuild its rows from the start; several
		// handlers call this after loadFiles.
		this.listView.setAdapter(this.adapter);
		this.listView.setItemsCanFocus(false);
		disableFastScroll();
	}

	/**
	 * disable the fast scrolling in case that it is not needed
	 */		
	private void disableFastScroll() {
		this.listView.setFastScrollEnabled(false);
	}

	/**
	 * Set the various click listeners
	 */
	private void setClickListeners() {

		/** 'Create Dir' button */
		if (createDirButton != null) {
			// Shows a name dialog prefilled with "New Folder". On OK the folder is made under
			// currentDir on a low-priority thread, and the listing is then reloaded on the UI
			// thread.
			createDirButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(final View v) {
					
					final FileBrowserActivity3 host = FileBrowserActivity3.this;
					
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {

							final AlertDialog dialog = new AlertDialog.Builder(host.activity).create();

							dialog.setTitle(host.activity.getString(AppResources.StringResources.New));
							final EditText input = new EditText(host.activity);
							input.setInputType(android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

							dialog.setView(input);
							input.setText("New Folder");
							input.setEnabled(true); 
							input.setVisibility(View.VISIBLE);
							input.setSingleLine();

							dialog.setButton(AlertDialog.BUTTON_POSITIVE, host.activity.getString(AppResources.StringResources.ok), 
									new DialogInterface.OnClickListener() {
								public void onClick(final DialogInterface dialog, final int which) {
									Thread t = new Thread(new Runnable() {

										public void run() {
											try {
												// The name is read when the thread runs; if the
												// folder already exists it is left as it is, and the
												// list is still reloaded.
												File newdir = new File(currentDir, input.getText()+"");

												if (!newdir.exists())
													newdir.mkdirs();

												runOnUiThread(new Runnable() {
													public void run() {
														
														// Runs on the UI thread because loadFiles changes
														// the list the adapter is showing.
														loadFiles(currentDir.listFiles());
														
														if (adapter == null) {
															adapter = createAdapter();
															attachAdapter();
														} else {
															adapter.notifyDataSetChanged();
														}
													}
												});
											} catch (Exception e) {
												UiUtils.showShortToast(host.activity, host.activity.getString(AppResources.StringResources.error) + ": " + e.getMessage());
											}
										}
									});
									t.setPriority(Thread.MIN_PRIORITY);
									t.start();
								}
							});

							// Cancel sits on the neutral button and, like the cancel listener,
							// only dismisses the dialog.
							dialog.setButton(DialogInterface.BUTTON_NEUTRAL, host.activity.getString(AppResources.StringResources.cancel), 
									new DialogInterface.OnClickListener() {

								public void onClick(DialogInterface dialog, int which) {
									if(dialog!= null){ 
										dialog.dismiss();
									}		
								}
							});

							dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									if(dialog!=null){ 
										dialog.dismiss();
									}
								}

							});
							dialog.setCanceledOnTouchOutside(false);
							// No dialog is shown once the activity is finishing.
							if (!host.activity.isFinishing()) 
								dialog.show();
						}
					});
				}   
			});
		}

		/** 'Select Dir' button*/
		this.selectDirButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				returnCurrentDir();
			}           
		});
		
		/** 'Select Selections' button*/
		this.selectSelectionsButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				returnSelectedFiles();
			}           
		});

		/** 'Default Dir' button  */        
		this.defaultDirButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(final View v) {
				setDefaultDir();
			}           
		});

		/** list entry click */
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(final AdapterView parent, final View v, final int position, final long id) {
				// SimpleAdapter's item id equals the position, so idx indexes entries directly.
				int idx = (int) id;

				if (idx == 0) { // .. (Parent)
					// At the root the same folder is reloaded instead of moving up.
					if (currentDir.getPath().equalsIgnoreCase("/")) {
						currentDirView.setText(currentDir.getPath());
						loadFiles(currentDir.listFiles());
					} else {
						currentDir = currentDir.getParentFile();
						currentDirView.setText(currentDir.getPath());
						loadFiles(currentDir.listFiles());
					}

					if (adapter == null) {
						adapter = createAdapter();
						attachAdapter();
					} else {
						adapter.notifyDataSetChanged();
					}
					return;
				}

				// The path is taken from the row data, not from the view.
				StringObjectMap m = entries.get(idx);
				String tab_title = (String) m.get("filepath");

				selectedFile = new File(tab_title);
				if (selectedFile == null) {

					new AlertDialog.Builder(activity).setTitle(activity.getString(AppResources.StringResources.error)).setMessage(
							activity.getString(AppResources.StringResources.accessDenied)).show();
					return;
				}

				// Descends only when the folder can be listed; an unreadable folder shows an error
				// and the current folder stays.
				if (selectedFile.isDirectory()) {
					File[] files = selectedFile.listFiles();
					if (files != null) {
						currentDir = selectedFile;
						currentDirView.setText(selectedFile.getPath());
						loadFiles(files);
						adapter = createAdapter();
						attachAdapter();
					} else {
						new AlertDialog.Builder(activity).setTitle(activity.getString(AppResources.StringResources.error)).setMessage(
								activity.getString(AppResources.StringResources.cannotListDirectory)).show();
					}
					return;
				}

				// In file selection a file ends the screen with its path under selectedFile.
				// Otherwise, with fileOpening set, the file is opened and the browser stays; with
				// neither option set the tap does nothing.
				if (!selectedFile.isDirectory() && fileSelection) {
					Intent intent = new Intent();
					intent.putExtra("selectedFile", selectedFile.getPath());
					setResult(10001, intent);
					UiUtils.showShortTopToast(FileBrowserActivity3.this, getResources().getString(AppResources.StringResources.selectedFile) + ": " + selectedFile.getPath());
					FileBrowserActivity3.this.finish();
				} else
				if (!selectedFile.isDirectory() && fileOpening) {
					FileUtils2.openFile(activity, selectedFile.getPath());
				}
			}
		});		
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// The menu is rebuilt each time it is prepared, and Select is left out in file selection,
		// as its button is.
		menu.clear();
		
		if (!fileSelection)
			menu.add(0, MENU_SELECT, 0, getString(AppResources.StringResources.selectDir));
		menu.add(0, MENU_CANCEL, 0, getString(AppResources.StringResources.cancel));
		
		super.onPrepareOptionsMenu(menu);
		return true;
	}

	/**
	 * Handles the default onOptionsItemSelected callback
	 *
	 * @param item the currently selected menu item
	 * @return false allows normal menu processing to proceed, true consumes it here
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case MENU_SELECT:
			returnCurrentDir();
			return true;
		case MENU_CANCEL:
			// Cancel returns an empty currDir instead of a cancelled result, so callers get result
			// code 10001 here as well.
			Intent intent = new Intent();
			intent.putExtra("currDir", "");
			setResult(10001, intent);
			FileBrowserActivity3.this.finish();
			return true;
		default:
			// Other items go to the superclass and are reported as not handled.
			super.onOptionsItemSelected(item);
		}
		return false;
	}   

	/**
	 * Return "selected" path
	 */
	public final void returnCurrentDir() {
		// Every exit in this class uses result code 10001, and the extra tells the cases apart:
		// currDir, selectedFile or selectedFiles.
		Intent intent = new Intent();
		intent.putExtra("currDir", this.currentDir.getPath());
		setResult(10001, intent);
		UiUtils.showShortTopToast(FileBrowserActivity3.this, getString(AppResources.StringResources.directorySetTo) + ": " + FileBrowserActivity3.this.currentDir.getPath());
		FileBrowserActivity3.this.finish();
	}	
	
	/**
	 * Return list of selected files
	 */
	public final void returnSelectedFiles() {
		FileListAdapter3 adapt = adapter;
		List<String> list = new ArrayList<>();
		// The keys are the checked paths kept by the adapter across folders; Hashtable enumeration
		// gives them in no set order.
		Enumeration<String> keys = adapt.selectedFiles.keys();

		while (keys.hasMoreElements()) {
			String key = keys.nextElement();
			list.add(key);
		}

		selectedNames = list.toArray(new String[list.size()]);
		
		// An empty selection only shows a notice; the empty array is still returned and the screen
		// closes.
		if (selectedNames.length == 0) {
			UiUtils.showLongToast(activity, getResources().getString(AppResources.
					StringResources.noSelectionsMade));
		}

		Intent intent = new Intent();
		intent.putExtra("selectedFiles",selectedNames );
		setResult(10001, intent);
		UiUtils.showShortTopToast(FileBrowserActivity3.this, getResources().getString(AppResources.StringResources.selectedFiles));
		FileBrowserActivity3.this.finish();
	}

	/*
	 * 'apply default dir' method
	 * */
	public final void setDefaultDir() {
		
		// Outside file selection the default folder is returned at once; in file selection the
		// browser moves to it instead.
		if (!fileSelection) {
			Intent intent = new Intent();
			intent.putExtra("currDir", com.soltevo.android.constants.AppConfig.storagePath);
			setResult(10001, intent);
			UiUtils.showShortTopToast(FileBrowserActivity3.this, getResources().getString(AppResources.StringResources.directorySetTo) 
					+ ": " + com.soltevo.android.constants.AppConfig.storagePath);
			FileBrowserActivity3.this.finish();
		} else {
			this.currentDir = new File(com.soltevo.android.constants.AppConfig.storagePath);
			this.currentDirView.setText(this.currentDir.getPath());
			setClickListeners();
			loadFiles(this.currentDir.listFiles());
			adapter = createAdapter();
			attachAdapter();
		}
	}

	/**
	 * Reloads the list once storage permission is granted, else closes
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, 
			final String[] permissions, 
			final int[] grantResults) {
		// Reacts only to request code 1022. PermissionChecker returns 0 for granted, so any other
		// answer closes the screen.
		if (requestCode == 1022) {
			if (PermissionChecker.checkSelfPermission(this,android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != 0) {
				this.finish();
				return;
			}

			loadFiles(currentDir.listFiles());
			adapter = createAdapter();
			attachAdapter();
		}		
	}
}
