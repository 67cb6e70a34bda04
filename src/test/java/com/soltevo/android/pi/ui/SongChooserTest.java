/*
 * Robolectric tests for each path by which a song reaches the piano screen: the load menu's tabbed
 * chooser, the bundled free-songs list, the scanning MIDI browser with its filter and context
 * menu, favourites, the web search and its disclaimer, the folder picker, and the browser's
 * options menu. Each test runs real activities, reads the intents they start or return from their
 * shadows, and passes any result back to the piano activity with receiveResult. It then waits for
 * the sequencer to load. Tests share static state such as AppConfig flags, the favourites store
 * and the external storage directory, and the helpers below build songs on disk and find rows by
 * path.
 */
package com.soltevo.android.pi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.constants.source.MenuIds;
import com.soltevo.android.midi.MidiBytes;
import com.soltevo.android.pianoinstructor.PianoConfig;
import com.soltevo.android.pianoinstructor.SongLibrary;
import com.soltevo.android.utils.FileBrowserActivity3;
import com.soltevo.android.utils.FileDbHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SongChooserTest {

    /**
     * JUnit runs this after every test, pass or fail, so whatever PianoScreen.stop clears doesn't
     * carry into the next test.
     */
    @After
    public void stopPlayer() {
        PianoScreen.stop();
    }

    /** A context-menu choice on a list row. */
    static RoboMenuItem onRow(int itemId, int position) {
        // The info's target view is null; its position and id both hold the row index, so a
        // handler that reads either gets the same row.
        RoboMenuItem item = new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return new AdapterView.AdapterContextMenuInfo(null, position, position);
            }
        };
        return item;
    }

    private static PianoActivity piano() {
        PianoScreen.acceptLicence();
        return PianoScreen.launch();
    }

    @Test
    public void loadSongOpensTheChooserAndThePickedSongLoads() {
        PianoActivity activity = piano();
        // Robolectric then reports the read-storage permission as granted to the app's permission
        // checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        PianoMenuTest.select(activity, MenuIds.LOAD_SONG);
        // Takes the intent the menu started for a result off the shadow's queue; receiveResult
        // later matches on this same intent.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainTabActivity.class.getName(), chooser.intent.getComponent().getClassName());
        MainTabActivity tabs = Robolectric.buildActivity(MainTabActivity.class, chooser.intent).setup().get();
        assertEquals("Free Songs", tabs.getTabHost().getCurrentTabTag());
        assertEquals(FileBrowserActivity.class.getName(), tabs.createBrowserIntent().getComponent().getClassName());
        assertEquals(FileBrowserBase.class.getName(), tabs.getFavoritesIntent().getComponent().getClassName());
        // The tab host runs each tab's activity; here the first tab's runs alone.
        FreeSongsActivity free = Robolectric.buildActivity(FreeSongsActivity.class, tabs.getFreeSongsIntent()).setup().get();
        ListView list = free.findViewById(com.soltevo.android.common.res.R.id.list);
        shadowOf(list).performItemClick(0);
        // Delivers the free-songs result to the piano activity's onActivityResult, using the
        // request code Robolectric recorded for the chooser intent.
        shadowOf(activity).receiveResult(chooser.intent, shadowOf(free).getResultCode(), shadowOf(free).getResultIntent());
        // The load is awaited, not assumed: the song counts as loaded once a sequencer exists and
        // reports two tracks.
        PianoScreen.waitFor(() -> activity.playerView.getMidiSequencer() != null && activity.playerView.getMidiSequencer().getTrackTotal() == 2);
        // Bundled entries are colon-separated, and the second field is the file name that the
        // loaded path must end with.
        assertTrue(activity.currentFilename.endsWith(SongLibrary.BUNDLED_SONGS[0].split(":")[1]));
    }

    /**
     * Writes the same MIDI bytes under any name, so notes.txt holds real MIDI content and only its
     * extension can keep it out of a list.
     */
    private static File song(File dir, String name) throws Exception {
        return new File(MidiBytes.write(dir, name, MidiBytes.song()));
    }

    @Test
    public void freeSongsListTheBundledSongsWithTheirCreditAndOpenOne() {
        piano();
        FreeSongsActivity free = Robolectric.buildActivity(FreeSongsActivity.class).setup().get();
        ListView list = free.findViewById(com.soltevo.android.common.res.R.id.list);
        assertEquals(22, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Novice", ((TextView) row.findViewById(com.soltevo.android.common.res.R.id.FILE_HEADING)).getText().toString());
        row.findViewById(com.soltevo.android.common.res.R.id.FILE_LINK).performClick();
        assertEquals("http://classicalarchives.com", shadowOf(free).getNextStartedActivity().getDataString());
        list.getAdapter().getView(3, null, list).findViewById(com.soltevo.android.common.res.R.id.FILE_OPEN).performClick();
        // Open gives result code 2100 and the path in the file extra, and the exists check shows
        // the bundled song is written out as a real file.
        assertEquals(2100, shadowOf(free).getResultCode());
        File picked = new File(shadowOf(free).getResultIntent().getStringExtra("file"));
        assertTrue(picked.getName().equals(SongLibrary.BUNDLED_SONGS[3].split(":")[1]) && picked.exists());
    }

    @Test
    public void midiFilesTabScansFiltersRescansAndHasAContextMenu() throws Exception {
        PianoScreen.freshStores();
        File root = Environment.getExternalStorageDirectory();
        File sub = new File(root, "songs");
        sub.mkdirs();
        File a = song(root, "alpha.mid");
        song(root, "beta.kar");
        song(sub, "gamma.midi");
        song(root, "notes.txt");
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        // Three of the four files qualify: alpha.mid, beta.kar and songs/gamma.midi. notes.txt is
        // left out by its extension, and gamma shows that the scan reaches subfolders.
        PianoScreen.waitFor(() -> browser.items.size() == 3);
        EditText search = browser.findViewById(com.soltevo.android.res.R.id.filter);
        // The filter applies at once, with no wait; bet matches only beta.kar.
        search.setText("bet");
        assertEquals(1, browser.items.size());
        assertEquals("beta.kar", browser.items.get(0).get("filename"));
        // The filter is cleared before rescanning, so it can't cut down the expected count of
        // four.
        search.setText("");
        song(root, "delta.mid");
        // delta.mid was written after the first scan and appears only when the scan button runs
        // again, which takes the count from three to four.
        browser.findViewById(com.soltevo.android.res.R.id.scan).performClick();
        PianoScreen.waitFor(() -> browser.items.size() == 4);
        int alpha = position(browser, a);
        browser.onContextItemSelected(onRow(MenuIds.ADD_TO_FAVORITES - 1, alpha));
        assertTrue(FileDbHelper.getInstance(browser).getFavorites().toString().contains(a.getPath()));
        // isRegistered is static, so the finally block resets it even if the dialog check fails,
        // keeping it out of later tests.
        AppConfig.isRegistered = true;
        try {
            browser.onContextItemSelected(onRow(MenuIds.PROPERTIES - 1, alpha));
            PianoMenuTest.dialog("alpha.mid");
        } finally {
            AppConfig.isRegistered = false;
        }
        int delta = position(browser, new File(root, "delta.mid"));
        // Deleting removes the file from storage, which is awaited below, and drops the list back
        // to three rows.
        browser.onContextItemSelected(onRow(MenuIds.DELETE_FILE - 1, delta));
        PianoScreen.waitFor(() -> !new File(root, "delta.mid").exists());
        assertEquals(3, browser.items.size());
        // alpha's position is looked up again because the delete can shift the rows.
        browser.onContextItemSelected(onRow(MenuIds.OPEN - 1, position(browser, a)));
        assertEquals(a.getPath(), shadowOf(browser).getResultIntent().getStringExtra("file"));
    }

    private static int position(FileBrowserActivity browser, File file) {
        // Matches on the fullpath key, and the error names the file so that a failed lookup says
        // which one.
        for (int i = 0; i < browser.items.size(); i++) if (file.getPath().equals(browser.items.get(i).get("fullpath"))) return i;
        throw new AssertionError(file + " not listed");
    }

    @Test
    public void aBrowserWithNoPathListHasNoRows() {
        // The activity is built without setup, so no lifecycle runs. buildRows is called directly
        // with a null path list and must give an empty row list rather than fail.
        FileBrowserBase browser = Robolectric.buildActivity(FileBrowserBase.class).get();
        browser.filePaths = null;
        browser.buildRows();
        assertTrue(browser.fileRows.isEmpty());
    }

    @Test
    public void favouritesTabListsOpensAndRemoves() throws Exception {
        PianoScreen.freshStores();
        File root = Environment.getExternalStorageDirectory();
        File liked = song(root, "liked.mid");
        File loved = song(root, "loved.mid");
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain activity serves only as the store's context. liked is added first, and the wait
        // below expects it in row 0.
        FileDbHelper.getInstance(any).addFavorite(liked.getPath());
        FileDbHelper.getInstance(any).addFavorite(loved.getPath());
        FileBrowserBase favourites = Robolectric.buildActivity(FileBrowserBase.class).setup().get();
        PianoScreen.waitFor(() -> favourites.fileRows.size() == 2 && liked.getPath().equals(favourites.fileRows.get(0).get("fullpath")));
        ListView list = favourites.findViewById(com.soltevo.android.common.res.R.id.list);
        // A row reused for another song shows that song's name.
        View reused = list.getAdapter().getView(1, list.getAdapter().getView(0, null, list), list);
        assertEquals("loved.mid", ((TextView) reused.findViewById(com.soltevo.android.common.res.R.id.FILE_NAME)).getText().toString());
        shadowOf(list).performItemClick(0);
        assertEquals(liked.getPath(), shadowOf(favourites).getResultIntent().getStringExtra("file"));
        // Context item id 1 on row 0 removes liked from the favourites store itself, not only from
        // the list.
        favourites.onContextItemSelected(onRow(1, 0));
        assertFalse(FileDbHelper.getInstance(any).getFavorites().toString().contains(liked.getPath()));
    }

    @Test
    public void webSearchShowsTheDisclaimerUntilDontShowAgain() {
        PianoActivity activity = piano();
        PianoMenuTest.select(activity, MenuIds.SEARCH_WEB);
        AlertDialog search = PianoMenuTest.dialog("Song Web Search");
        ((EditText) search.findViewById(1019)).setText("let it be");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The disclaimer follows the first search. Ticking its box and then accepting both opens
        // the search and stops the disclaimer from showing again.
        AlertDialog disclaimer = PianoMenuTest.dialog("Midi File Websites");
        ((CheckBox) disclaimer.findViewById(com.soltevo.android.res.R.id.dontshowagain)).performClick();
        disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PianoScreen.waitFor(() -> true);
        // Worked example: the spaces in let it be become plus signs, and +midi+karaoke is
        // appended.
        String url = "http://www.google.com/m/search?q=let+it+be+midi+karaoke";
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
        // In the second round, accepting the search goes straight to the same address with no
        // disclaimer in between.
        PianoMenuTest.select(activity, MenuIds.SEARCH_WEB);
        search = PianoMenuTest.dialog("Song Web Search");
        ((EditText) search.findViewById(1019)).setText("let it be");
        search.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PianoScreen.waitFor(() -> true);
        assertEquals(url, shadowOf(activity).getNextStartedActivity().getDataString());
    }

    private static int row(ListView list, String path) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Picker rows are maps keyed by filepath, unlike the fullpath key of
            // FileBrowserActivity items.
            if (path.equals(((java.util.Map<?, ?>) list.getAdapter().getItem(i)).get("filepath"))) return i;
        }
        throw new AssertionError(path + " not listed");
    }

    @Test
    public void folderPickerBrowsesMakesAFolderGoesToTheDefaultAndReturnsASong() throws Exception {
        PianoActivity activity = piano();
        File root = Environment.getExternalStorageDirectory();
        File folder = new File(root, "picked");
        folder.mkdirs();
        // Pointing storagePath at root is what lets the defaultDir button below lead back to a
        // list holding picked.
        AppConfig.storagePath = root.getPath();
        File tune = song(folder, "tune.mid");
        PianoMenuTest.select(activity, MenuIds.ADD_FAVORITE);
        // With no file loaded, add-favourite shows this message, and its positive button starts
        // the picker for a result.
        PianoMenuTest.dialog(com.soltevo.android.midi.config.AppConfig.NO_FILE_LOADED_MESSAGE).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PianoScreen.waitFor(() -> true);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        FileBrowserActivity3 picker = Robolectric.buildActivity(FileBrowserActivity3.class, started.intent).setup().get();
        ListView list = picker.findViewById(com.soltevo.android.utils.R.id.dirList);
        shadowOf(list).performItemClick(row(list, folder.getPath()));
        picker.findViewById(com.soltevo.android.utils.R.id.createDir).performClick();
        PianoScreen.waitFor(() -> PianoMenuTest.dialog("New folder") != null);
        PianoMenuTest.dialog("New folder").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The new folder is made inside picked under the name New Folder, and the list grows to
        // three rows.
        PianoScreen.waitFor(() -> new File(folder, "New Folder").isDirectory() && list.getAdapter().getCount() == 3);
        picker.findViewById(com.soltevo.android.utils.R.id.defaultDir).performClick();
        PianoScreen.waitFor(() -> row(list, folder.getPath()) > 0);
        shadowOf(list).performItemClick(row(list, folder.getPath()));
        shadowOf(list).performItemClick(row(list, tune.getPath()));
        // Picking a file ends the picker with result code 10001, which is passed unchanged to the
        // piano activity.
        assertEquals(10001, shadowOf(picker).getResultCode());
        shadowOf(activity).receiveResult(started.intent, 10001, shadowOf(picker).getResultIntent());
        PianoScreen.waitFor(() -> tune.getPath().equals(activity.currentFilename) && activity.playerView.getMidiSequencer() != null);
    }

    @Test
    public void folderPickerReturnsSeveralFiles() throws Exception {
        File root = Environment.getExternalStorageDirectory();
        File one = song(root, "one.mid"), two = song(root, "two.mid");
        Intent intent = new Intent().putExtra("lastDir", root.getPath()).putExtra("fileShowing", true).putExtra("multiSelect", true);
        FileBrowserActivity3 picker = Robolectric.buildActivity(FileBrowserActivity3.class, intent).setup().get();
        ListView list = picker.findViewById(com.soltevo.android.utils.R.id.dirList);
        for (File f : new File[]{one, two}) {
            // Each row view is newly made and then dropped, so the picker itself, not the views,
            // must keep the ticks for both paths to come back.
            View row = list.getAdapter().getView(row(list, f.getPath()), null, list);
            row.findViewById(com.soltevo.android.utils.R.id.FILE_CHECK).performClick();
        }
        picker.findViewById(com.soltevo.android.utils.R.id.selectSelections).performClick();
        String[] picked = shadowOf(picker).getResultIntent().getStringArrayExtra("selectedFiles");
        assertEquals(2, picked.length);
    }

    @Test
    public void browserOptionsMenuOpensHelpSharesAndShowsTheLicence() throws Exception {
        PianoScreen.acceptLicence();
        PianoScreen.freshStores();
        PianoConfig.init(RuntimeEnvironment.getApplication());
        FileBrowserActivity browser = Robolectric.buildActivity(FileBrowserActivity.class).setup().get();
        Menu menu = new RoboMenu(browser);
        browser.onPrepareOptionsMenu(menu);
        int items = menu.size();
        // Preparing the same menu twice must leave its size unchanged, so a repeated prepare adds
        // no items.
        browser.onPrepareOptionsMenu(menu);
        assertEquals(items, menu.size());
        browser.onOptionsItemSelected(menu.findItem(MenuIds.helpMenuId - 1));
        // peekNextStartedActivity leaves the intent queued, so the wait can poll and the next line
        // still takes it.
        PianoScreen.waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        assertEquals(AppConfig.helpUrl, shadowOf(browser).getNextStartedActivity().getDataString());
        browser.onOptionsItemSelected(menu.findItem(MenuIds.shareMenuId - 1));
        PianoScreen.waitFor(() -> shadowOf(browser).peekNextStartedActivity() != null);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(browser).getNextStartedActivity().getAction());
        browser.onOptionsItemSelected(menu.findItem(MenuIds.licenseMenuId - 1));
        PianoMenuTest.dialog("Piano Instructor v1.0");
    }
}
