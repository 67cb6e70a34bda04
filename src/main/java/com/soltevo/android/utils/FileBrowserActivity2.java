/*
 * Lets the user pick one or more files from external storage and hands the chosen path or paths
 * back to the calling activity as a result intent. onCreate first loads the path list saved by the
 * last scan through FileDbHelper. If that list is empty, it starts ScanTask, which walks the tree
 * from currentDir in the background, stores the paths, builds the rows and binds them on the UI
 * thread. foundFiles, items and the bound list adapter are shared by the scan, the row builder and
 * the click listeners. The layout and view id fields are read in onCreate, so they must hold
 * values before it runs; acceptFile and onLoadExtra are hooks a subclass can override.
 */
package com.soltevo.android.utils;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

@SuppressWarnings("javadoc")
public class FileBrowserActivity2 extends BaseActivity {

	public static final String	TAG	= "j";

	private File			currentDir;
	/**
	 * Root of the scan; onCreate turns it into currentDir.
	 */
	protected String	rootPath	= Environment.getExternalStorageDirectory().getPath();

	/**
	 * When null, every extension passes. Hashtable.contains matches values, not keys, so allowed
	 * extensions must be stored as lowercase values.
	 */
	public Hashtable<String, String>	extensionFilter	= null;

	/**
	 * String resource ids for the first two rows shown when a directory is opened.
	 */
	protected int				parentLabelId;
	public int				currentLabelId;
	private List<String>	adapterItems	= null;

	protected String[]	filterExtensions;
	protected int				layoutId;
	public int				pathViewId;
	public int				nameViewId;

	public int	rowLayoutId;
	public int	listViewId;
	public int	typeViewId;

	private int	selectButtonId;

	private int	cancelButtonId;

	private int	selectAllButtonId;

	private int	clearButtonId;
	public boolean	scanning	= false;

	public int	rescanButtonId;

	public ProgressDialog	progressDialog;

	/**
	 * Result code passed to setResult for both the single-file result and the multi-select result.
	 */
	public int						resultCode		= 2100;
	public ArrayList<String>	selectedPaths;

	public File	selectedFile;

	public ListView	listView;
	private Button	selectButton;
	private Button	cancelButton;
	private Button	selectAllButton;
	private Button	clearButton;
	private Button	rescanButton;

	/**
	 * Paths of accepted files in their original case, filled either by a scan or from the
	 * database; buildItemList reads it.
	 */
	public ArrayList<String>	foundFiles	= new ArrayList<String>();
	public ArrayList<String>	savedFiles;

	public int	placeholderButtonId;
	private Button	placeholderButton;

	// db
	public FileDbHelper	db;

	public Comparator<String>	stringComparator	= new Comparator<String>() {
																									@Override
																									public int compare(String left, String right) {
																										return left.toString().compareToIgnoreCase(
																												right.toString());
																									}
																								};
	/**
	 * Orders rows by their "filename" entry, ignoring case, so "b.mid" sorts after "A.mid".
	 */
	public Comparator<StringObjectMap>	nameComparator	= new Comparator<StringObjectMap>() {
																										@Override
																										public int compare(StringObjectMap left,
																												StringObjectMap right) {
																											return left.get("filename").toString()
																													.compareToIgnoreCase(right.get("filename").toString());
																										}
																									};


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the layout must be set before bindViews looks up views, and listView
		// must exist before setupListeners and bindAdapter use it.
		super.onCreate(savedInstanceState);
		resetState();
		scanning = false;
		if (rootPath == null)
			rootPath = Environment.getExternalStorageDirectory().getPath();
		// The scan starts from this directory.
		currentDir = new File(rootPath);

		/* Hide the window title. */
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(layoutId);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// fill items list with a "no files found" item.
		items = new ArrayList<StringObjectMap>();
		// items starts as a single placeholder row; buildItemList replaces the whole list.
		StringObjectMap li = new StringObjectMap();
		li.put("type", "");
		li.put("filename", activity.getString(R.string.noFilesFound));
		li.put("fullpath", "NO_FILE");
		items.add(li);

		UiUtils.showShortTopToast(this, activity.getString(R.string.scanSDIfRecentlyAddedFiles));

		bindViews();

		onLoadExtra();

		setupListeners();

		// load the file list saved by the last scan
		db = FileDbHelper.getInstance(activity);
		// A cached list avoids a full storage walk. Only a null or empty result triggers a scan.
		savedFiles = db.getFiles();
		if (savedFiles == null || savedFiles.isEmpty()) {
			startScan();
		} else {

			Iterator<String> iterator = savedFiles.iterator();
			// Clearing first keeps paths from being added twice when foundFiles already holds
			// entries.
			foundFiles.clear();
			while (iterator.hasNext()) {
				String filename = iterator.next();
				foundFiles.add(filename);
			}

			buildItemList();
			bindAdapter();
		}

	}

	public void bindViews() {
		listView = (ListView) findViewById(listViewId);
		listView.setItemsCanFocus(false);
		selectButton = (Button) findViewById(selectButtonId);
		cancelButton = (Button) findViewById(cancelButtonId);

	}

	/**
	 * Directories are ignored. For a file, its path goes under "file" and baseFile under
	 * "basefile", and the activity finishes.
	 */
	public final void openFile(String filePath, String baseFile) {
		selectedFile = new File(filePath);

		if (selectedFile != null && !selectedFile.isDirectory()) {

			Intent intent = new Intent();

			intent.putExtra("file", selectedFile.getPath());
			intent.putExtra("basefile", baseFile);
			setResult(resultCode, intent);
			finishWithResult(intent);
		}

	}

	/**
	 * Depth-first walk. Directories are checked before the hidden-name test, so hidden directories
	 * are still descended into. Only files whose names start with "." are skipped.
	 */
	private void scanDirectory(File filesForDir) {

		File[] filePathStrings = filesForDir.listFiles();

		// listFiles returns null for unreadable or non-directory paths, so that branch is simply
		// dropped.
		if (filePathStrings == null)
			return;
		for (int i = 0; i < filePathStrings.length; i++) {

			if (filePathStrings[i].isDirectory()) {
				scanDirectory(filePathStrings[i]);
				continue;
			}
			if (filePathStrings[i].isFile()) {
				// Matching is done on a lowercased copy, but foundFiles stores the original-case
				// path. For "/sdcard/Music/Song.MID" this gives the filename "song.mid" and the
				// extension "mid". A name with no dot yields the whole path as its extension.
				String filePath = filePathStrings[i].getAbsolutePath().toLowerCase();
				String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
				String lastExt = filePath.substring(filePath.lastIndexOf(".") + 1).toLowerCase();

				if (extensionFilter == null || extensionFilter.contains(lastExt)) {

					if (!filename.startsWith(".")) {

						String name = filePathStrings[i].getPath();

						if (acceptFile(filename, filePath)) {
							foundFiles.add(filePathStrings[i].getPath());
						}
					}
				}

			}
		}

	}

	/**
	 * Default accepts everything. It receives the lowercased name and path of each file that
	 * passes the extension and hidden-name checks.
	 */
	public boolean acceptFile(String fileName, String filePath) {
		return true;
	}

	/**
	 * When the activity runs inside a parent activity, the result has to be set on the parent to
	 * reach the caller.
	 */
	private void finishWithResult(Intent intent) {

		if (getParent() == null) {
			setResult(resultCode, intent);
		} else {
			getParent().setResult(resultCode, intent);
		}
		finish();
	}

	public final void startScan() {
		// Shows an indeterminate dialog. scanStorage tries to dismiss it, and so does bindAdapter.
		progressDialog = ProgressDialog.show(activity,
				activity.getString(R.string.scanningStorageForFiles),
				activity.getString(R.string.PleaseWait) + "..." + "\n"
						+ activity.getString(R.string.thisOperationMightTakeAWhile), true);

		new ScanTask().execute();

	}


	@Override
	public void onDestroy() {

		// Only a FileListAdapter2 owns an imageLoader, so other adapters need no cleanup.
		if (listView != null) {
			ListAdapter ap = listView.getAdapter();
			if (ap instanceof FileListAdapter2) {
				FileListAdapter2 fla = (FileListAdapter2) ap;
				if (fla != null && fla.imageLoader != null) {
					fla.imageLoader.shutdown();
				}
			}
		}

		super.onDestroy();
	}


	public void sortItems()
	{
		Collections.sort(items, nameComparator);
	}
	public ArrayList<StringObjectMap>	items;
	public SimpleAdapter				adapter;

	public void resetState() {
		// Clears ready. Nothing shown reads this flag.
		ready = false;

	}

	public void setupListeners() {

		if (selectButton != null)
			selectButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("DefaultLocale")
				@Override
				public void onClick(View v) {
					// select files
					ArrayList<String> fileArray = new ArrayList<String>();
					FileListAdapter2 fa = (FileListAdapter2) listView.getAdapter();
					// The keys of the adapter's checkedItems map become the result list, returned
					// under "fileArray".
					selectedPaths = new ArrayList<String>(fa.checkedItems.keySet());

					Intent intent = new Intent();
					intent.putExtra("fileArray", selectedPaths);
					finishWithResult(intent);
				}
			});

		if (cancelButton != null)
			cancelButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("DefaultLocale")
				@Override
				public void onClick(View v) {
					finish();
				}
			});

		selectAllButton = (Button) findViewById(selectAllButtonId);
		clearButton = (Button) findViewById(clearButtonId);

		if (selectAllButton != null)
			selectAllButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("DefaultLocale")
				@Override
				public void onClick(View v) {
					// select files
					FileListAdapter2 fa = (FileListAdapter2) listView.getAdapter();
					// Marks every row's full path as checked. Setting the same adapter again makes
					// the list redraw the check states.
					String[] paths = new String[items.size()];

					for (int i = 0; i < items.size(); i++) {
						paths[i] = (String) items.get(i).get("fullpath");
						fa.checkedItems.put(paths[i], paths[i]);
					}
					listView.setAdapter(fa);
				}
			});

		rescanButton = (Button) findViewById(rescanButtonId);
		if (rescanButton != null)
			rescanButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("DefaultLocale")
				@Override
				public void onClick(View v) {
					startScan();
				}
			});
		placeholderButton = (Button) findViewById(placeholderButtonId);
		if (placeholderButton != null)
			placeholderButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("DefaultLocale")
				@Override
				public void onClick(View v) {
				}
			});
		if (clearButton != null)
			clearButton.setOnClickListener(new OnClickListener() {
				@SuppressLint("DefaultLocale")
				@Override
				public void onClick(View v) {
					// deselect files
					FileListAdapter2 fa = (FileListAdapter2) listView.getAdapter();
					// Empties the checked set and rebinds the adapter so no row shows as checked.
					fa.checkedItems.clear();
					listView.setAdapter(fa);

				}
			});

		// The adapter id is used directly as an index into items.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@SuppressWarnings("rawtypes")
			@Override
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// Convert the id field of the Adapter to an int
				int aid = (int) id;
				// check for a valid item id
				if (aid >= 0) {
					// Get the name of the item clicked on
					String fname = items.get(aid).get("filename").toString();
					String fpath = items.get(aid).get("fullpath").toString();

					// converting the full path to a File to work with the Java filesystem
					selectedFile = new File(fpath);

					// check first, whether the selected item is not null
					if (selectedFile != null) {
						// check again, whether the selected item is a directory
						// if it is , display contents
						if (selectedFile.isDirectory()) {

							// currentDir follows the opened folder, so a later rescan starts from
							// there instead of rootPath.
							currentDir = selectedFile;

							File[] files = selectedFile.listFiles();

							if (files != null) {

								// Get the label for the parent directory
								String parentLabel = getString(parentLabelId);
								// Write the indicator for the parent directory into the adapterItems List
								adapterItems = new ArrayList<String>();
								// A folder holding "a.mid" and a subfolder "x" lists as [parent
								// label, current label, "a.mid", "x/"].
								adapterItems.add(parentLabel);

								// Get the indicator for the current directory
								String thisDir = getString(currentLabelId);
								// and write it into the adapterItems list
								adapterItems.add(thisDir);

								// now write all entry names, directories with a trailing "/", to the adapterItems list
								for (File file : files) {

									// get the full path of the actual directory entry
									String full = file.getPath();
									// Strip away the unneccessary portion of full and store it in file1
									String file1 = full.substring(full.lastIndexOf("/") + 1);
									// check, whether file is a directory
									if (file.isDirectory())
										// if true write file1+"/" to the adapterItems List
										file1 += "/";
									adapterItems.add(file1);

								}
								// create a new ArrayAdapter to fill the ListView
								try {
									ArrayAdapter<String> adapter = new ArrayAdapter<String>(FileBrowserActivity2.this, rowLayoutId, adapterItems);

									listView.setAdapter(adapter);
								} catch (Exception e) {
								}

							}

						} else {// selectedFile is a file not a directory

							// get the file name
							String fname1 = selectedFile.getPath();

							// A file with no extension cannot match any filter, so it is rejected
							// with an error dialog.
							if (fname1.lastIndexOf(".") < 0) {
								UiUtils.showTextDialog(
										activity.getString(R.string.error),
										activity.getString(R.string.fileNotSupported),
										activity,
										20);

								return;
							}
							// check, whether a file extension filter applies
							String lastExt = fname1.substring(fname1.lastIndexOf(".") + 1).toLowerCase();
							if (!(lastExt == null)) {
								if (extensionFilter == null || extensionFilter.contains(lastExt)) {
									// return to the calling application
									// selected file will be passed as intent extra data
									openFile(selectedFile.getPath(), fname);
								}
								else {
									UiUtils.showTextDialog(
											activity.getString(R.string.error),
											activity.getString(R.string.fileNotSupported), 
											activity,
											20);
								}
							}
						}
					}
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public void onLoadExtra() {

	}

	/**
	 * Rebuilds items from foundFiles. Every row has "type" "0", the text after the last "/" as
	 * "filename", and the full path as "fullpath". The rows are then sorted by name.
	 */
	public void buildItemList() {
		items = new ArrayList<StringObjectMap>();
		ListIterator<String> iterator = foundFiles.listIterator();
		while (iterator.hasNext() ) {
			String filepath = iterator.next();
			StringObjectMap li;
			li = new StringObjectMap();
			String lastExt = filepath.substring(filepath.lastIndexOf(".") + 1);
			li.put("type", "0");

			li.put("filename", filepath.substring(filepath.lastIndexOf("/") + 1));
			li.put("fullpath", filepath);
			items.add(li);
		}
		sortItems();

	}

	public final void bindAdapter() {
		// Maps each row's "type", "filename" and "fullpath" entries to the three view ids in the
		// row layout.
		adapter = new SimpleAdapter(this,
				items,
				 rowLayoutId,
				new String[] { "type", "filename", "fullpath" },
				new int[] { typeViewId, nameViewId, pathViewId });

		listView.setAdapter(adapter);
		listView.setItemsCanFocus(false);

		listView.setFastScrollEnabled(true);


		// Ends the scan dialog once rows are bound. It may already be dismissed or absent, hence
		// the swallowed exception.
		try {
			if (progressDialog != null)
				progressDialog.dismiss();
		} catch (Exception ignore) {
		}
	}

	/**
	 * A raw AsyncTask: the walk runs in doInBackground and the binding runs in onPostExecute on
	 * the UI thread.
	 */
	final class ScanTask extends AsyncTask {

		private ScanTask() {
		}

		@Override
		protected final Object doInBackground(Object[] aobj) {
			return scanStorage();
		}

		private Void scanStorage() {
			// The table is cleared before the walk, so the stored list always mirrors the latest
			// scan rather than adding to it.
			db = FileDbHelper.getInstance(activity);
			db.clearFiles();

			foundFiles.clear();

			if (currentDir != null)
				scanDirectory(currentDir);

			db.addFiles(foundFiles);

			buildItemList();

			try {
				progressDialog.dismiss();
			} catch (Exception ignore) {
				// may be called without ProgressDialog
			}
			return null;
		}

		@Override
		protected final void onPostExecute(Object obj) {
			bindAdapter();
		}
	}
	private boolean	ready;
}
