/*
 * Robolectric tests for shared utilities: the favourites and recent-files store, MIME-type
 * grouping, the preferences wrapper, reading a file through CacheDataSource, and the licence
 * dialog. Before each test the stores are reset and a plain activity is built to serve as context.
 * The licence test installs a SecurityManager that turns System.exit into an exception, so the
 * decline path can be checked without ending the JVM.
 */
package com.soltevo.android.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;
import android.webkit.MimeTypeMap;

import com.soltevo.android.pi.ui.PianoScreen;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    /**
     * JUnit makes this folder before each test and deletes it afterwards.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    private Activity activity;

    @Before
    public void start() {
        PianoScreen.freshStores();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void favouritesRefuseADuplicateAndRecentFilesAreKept() {
        FileDbHelper db = FileDbHelper.getInstance(activity);
        assertTrue(db.addFavorite("/music/a.mid") >= 0);
        // Adding a path that is already a favourite returns -2, while a new one returns zero or
        // more.
        assertEquals(-2, db.addFavorite("/music/a.mid"));
        assertTrue(db.addFavorite("/music/b.kar") >= 0);
        db.removeFavorite("/music/a.mid");
        assertEquals("[/music/b.kar]", db.getFavorites().toString());
        // A negative id means the path isn't stored; addFile and removeFile flip it both ways.
        assertTrue(db.getFileId("/music/c.mid") < 0);
        db.addFile("/music/c.mid");
        assertTrue(db.getFileId("/music/c.mid") >= 0);
        db.removeFile("/music/c.mid");
        assertTrue(db.getFileId("/music/c.mid") < 0);
    }

    @Test
    public void mimeTypesGroupTheRawTable() {
        MimeTypes types = new MimeTypes(activity);
        MimeTypes.FilterGroup audio = types.groups.get("Audio");
        assertTrue(audio.extensions.containsKey("mid") && audio.extensions.containsKey("kar"));
        assertEquals("audio/midi", types.getEntryByExtension("kar").mimeType);
        // The group map is keyed Audio, but an entry's group field holds audio in lower case.
        assertEquals("audio", types.getEntryByExtension("mid").group);
        assertTrue(types.groups.get("Documents").hasConversion);
        assertFalse(audio.hasConversion);
        assertEquals(null, types.getEntryByExtension("xyz"));
        // An extension the table lacks takes the system's type.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("gif", "image/gif");
        // With true as the second argument, an extension missing from the table falls back to the
        // gif mapping just added to Robolectric's MimeTypeMap.
        assertEquals("image/gif", types.getMimeType("gif", true));
    }

    @Test
    public void trayPreferencesReadAndWriteTheDefaultPreferences() {
        TrayPreferences store = new TrayPreferences(activity);
        assertTrue(store.getBoolean("v1.4", true));
        TrayPreferences.Editor editor = store.edit();
        editor.putBoolean("v1.4", false);
        editor.putString("locale", "fr_FR");
        editor.commit();
        // Committed values land in the default shared preferences, and unset keys give the default
        // passed in.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("v1.4", true));
        assertEquals("fr_FR", store.getString("locale", "en"));
    }

    @Test
    public void cacheFileAndDataSourceReadAFilesBytes() throws Exception {
        File f = dir.newFile("data.bin");
        byte[] bytes = {1, 2, 3, 4, 5, 6, 7};
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(bytes);
        }
        CacheDataSource source = new CacheDataSource(new CacheFile(f.getPath(), "r", activity));
        assertEquals(7, source.getSize());
        byte[] part = new byte[4];
        // Reads bytes 4 to 6, values 5, 6 and 7, into part[1] to part[3]; part[0] keeps its 0.
        assertEquals(3, source.readAt(4, part, 1, 3));
        assertArrayEquals(new byte[]{0, 5, 6, 7}, part);
        // Position 7 is the end of the 7-byte file, so the read gives -1.
        assertEquals(-1, source.readAt(7, part, 0, 1));
        source.close();
        // Reads still work after close; from position 5 only 2 of the 4 asked bytes remain.
        assertEquals(2, source.readAt(5, part, 0, 4));
    }

    /** The app ends through System.exit; the test stops it there. */
    static final class ExitRefused extends SecurityException {
    }

    @Test
    public void licenceAcceptIsStoredAndDeclineEndsTheApp() throws Exception {
        UiUtils.showEulaDialog(activity, "v1.4", null, false);
        PianoScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog eula = ShadowAlertDialog.getLatestAlertDialog();
        eula.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        PianoScreen.waitFor(() -> !UiUtils.getBooleanSetting(activity, "v1.4"));

        UiUtils.showEulaDialog(activity, "v1.4", null, false);
        // The latest dialog stays the accepted one until a new one shows, so the wait is for a
        // different dialog.
        PianoScreen.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != eula);
        SecurityManager previous = System.getSecurityManager();
        // checkPermission allows everything, so only exit is refused, and the finally block can
        // still restore the previous manager.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new ExitRefused();
            }

            @Override
            public void checkPermission(java.security.Permission permission) {
            }
        });
        try {
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            PianoScreen.waitFor(() -> true);
            // Reached only if declining never calls System.exit; fail's AssertionError isn't
            // caught below.
            fail("the app did not end");
        } catch (ExitRefused expected) {
            assertTrue(UiUtils.getBooleanSetting(activity, "v1.4"));
        } finally {
            System.setSecurityManager(previous);
        }
    }
}
