/*
 * Lists the favourite file paths held by FileDbHelper in a ListView and returns the one the user
 * picks to the caller. onCreate sets the layout and a placeholder row, wires the listeners, then
 * calls loadBookmarks. loadBookmarks copies the stored paths into filePaths, turns them into
 * fileRows maps keyed type, filename and fullpath, and binds a new HeadingAdapter. A tap or the
 * Open menu item calls openFile, which finishes with pickResultCode; Remove deletes the path from
 * the store and reloads. The layout and view id fields must hold valid resource ids before
 * onCreate runs.
 */
package com.soltevo.android.utils;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The Class FileBrowserActivity lists the stored favourite files and returns
 * the picked one as the activity result.
 */
public class FileBrowserActivity extends BaseActivity {

    public ProgressDialog progressDialog;
    public ArrayList<StringObjectMap> fileRows;
    public ArrayList<String> filePaths = new ArrayList<String>();
    /**
     * Static, so it is shared by every instance; setting it true makes the next onResume reload
     * the favourites once and then clear the flag.
     */
    public static boolean refreshPending = false;
    public boolean isLoaded = false;
    private FileDbHelper bookmarkStore;
    public ListView listView;
    public SimpleAdapter adapter;
    public int rowLayoutResId, listViewId, itemLayoutId, itemMenuId, typeViewId, nameViewId, pathViewId;
    protected int headerLayoutId;
    protected boolean pendingSelection;
    private List<String> candidatePaths = null;
    protected int layoutId;
    private ArrayList<String> favoritePaths;
    private File selectedFile;
    /**
     * Result code used instead of a standard one, so the caller must compare against this value;
     * both openFile and finishWithResult pass it.
     */
    public int pickResultCode = 2100;

    @Override
    public void onResume() {
        super.onResume();
        if (refreshPending) {
            loadBookmarks();
            refreshPending = false;
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        clearPendingSelection();
        isLoaded = false;
        setContentView(layoutId);
        // Until loadBookmarks replaces fileRows, it holds one placeholder row whose fullpath is
        // the literal NO_FILE.
        fileRows = new ArrayList<StringObjectMap>();
        StringObjectMap row = new StringObjectMap();
        row.put("type", "");
        row.put("filename", activity.getString(AppResources.StringResources.noFilesFound));
        row.put("fullpath", "NO_FILE");
        fileRows.add(row);
        listView = (ListView) findViewById(listViewId);
        listView.setItemsCanFocus(false);
        setupListeners();
        loadBookmarks();
    }

    public void setupListeners() {
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView parent, final View itemView, final int position, final long id) {
                // SimpleAdapter reports an item's position as its id, so the check passes for real
                // rows and position indexes fileRows directly.
                final int pos = (int) id;
                if (pos >= 0) {
                    String fileName = fileRows.get(position).get("filename").toString();
                    String path = fileRows.get(position).get("fullpath").toString();
                    openFile(path, fileName);
                }
            }

        });

        listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
                menu.setHeaderTitle("");
                menu.add(0, 0, 0, activity.getString(AppResources.StringResources.open));
                menu.add(1, 1, 1, activity.getString(AppResources.StringResources.remove));
            }
        });
    }

    public final void openFile(String path,String fileName) {
        selectedFile = new File(path);

        // Directories are ignored and the activity stays open; any other path, even one that does
        // not exist, is returned.
        if (selectedFile == null || selectedFile.isDirectory()) {
            return;
        }

        Intent intent = new Intent();
        // The caller reads the full path under file and the display name under basefile.
        intent.putExtra("file", selectedFile.getPath());
        intent.putExtra("basefile", fileName);
        setResult(pickResultCode, intent);
        finishWithResult(intent);

    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // info.position indexes fileRows because populateList builds the adapter on that same
        // list.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        String fileName = null;
        String path = null;
        fileName = fileRows.get(info.position).get("filename").toString();
        path = fileRows.get(info.position).get("fullpath").toString();
        switch (item.getItemId()) {
            case 0:
                // open file
                openFile(path,fileName);
                return true;
            case 1:
                // remove from favourites
                bookmarkStore.removeFavorite(path);
                // Reloading rebuilds fileRows and the adapter from the store, so the removed row
                // disappears.
                loadBookmarks();
                return true;
            default:
                return false;
        }
    }

    /**
     * When this activity runs as a child of another activity, the result is set on the parent;
     * finish is called either way.
     */
    private void finishWithResult(Intent data) {
        if (getParent() == null) {
            setResult(pickResultCode, data);
        } else {
            getParent().setResult(pickResultCode, data);
        }
        finish();
    }

    /**
     * Orders fileRows in place by filename ignoring case, so apple.txt comes before Banana.pdf.
     */
    public void sortRows() {
        Collections.sort(fileRows, fileNameComparator);
    }

    public void clearPendingSelection() {
        pendingSelection = false;
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void buildRows() {
        // A new list is created rather than the old one cleared, so the adapter must be rebuilt
        // afterwards, which populateList does.
        fileRows = new ArrayList<StringObjectMap>();
        sortRows();
        for (ListIterator<String> iter = filePaths.listIterator(); iter.hasNext();) {
            String name = iter.next();
            StringObjectMap row = new StringObjectMap();
            String fileName = "";
            String path = "";
            name.substring(name.lastIndexOf(".") + 1);
            row.put("type", "0");
            // The display name is the text after the last slash, so /sdcard/docs/a.pdf gives a.pdf
            // and a path with no slash is kept whole.
            fileName = name.substring(name.lastIndexOf("/") + 1);
            row.put("filename", fileName);
            path = name;
            row.put("fullpath", path);
            fileRows.add(row);
        }
    }

 

    private void loadBookmarks() {
        bookmarkStore = FileDbHelper.getInstance(activity);
        favoritePaths = bookmarkStore.getFavorites();
        // A null result leaves filePaths, fileRows and the adapter as they were; otherwise
        // filePaths is cleared first so repeated reloads add no duplicates.
        if (favoritePaths != null) {
            filePaths.clear();
            for (Iterator<String> iterator = favoritePaths.iterator(); iterator.hasNext();) {
                String name = iterator.next();
                filePaths.add(name);
            }
            buildRows();
            populateList();
        }
    }

    public void populateList() {
        // A new adapter is needed each time because buildRows swaps fileRows for a new list that
        // an older adapter would not see. The three keys bind to the type, name and path views in
        // that order.
        adapter = new HeadingAdapter(this, fileRows, rowLayoutResId, new String[] { "type", "filename", "fullpath" }, new int[] { typeViewId, nameViewId, pathViewId });
        listView.setAdapter(adapter);
        listView.setItemsCanFocus(false);
        listView.setFastScrollEnabled(true);
        try {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
        } catch (Exception e) {
        }
    }

    public Comparator<String> ignoreCaseComparator = new Comparator<String>() {
        @Override
        public int compare(String obj1, String obj2) {
            String s1 = obj1.toString();
            String s2 = obj2.toString();
            return s1.compareToIgnoreCase(s2);
        }

    };

    /**
     * Compares rows by their filename values ignoring case; a row without a filename entry throws
     * a NullPointerException from toString.
     */
    public Comparator<StringObjectMap> fileNameComparator = new Comparator<StringObjectMap>() {
        @Override
        public int compare(StringObjectMap m1, StringObjectMap m2) {
            String s1 = m1.get("filename").toString();
            String s2 = m2.get("filename").toString();
            return s1.compareToIgnoreCase(s2);
        }

    };

}
