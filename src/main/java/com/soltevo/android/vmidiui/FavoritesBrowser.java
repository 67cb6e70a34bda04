/*
 * Shows a list of saved links and, through a static helper, runs a web search for a song typed
 * into a dialog. The subclass sets the resource ids that the FileBrowserActivity base works from,
 * leaves the row list empty, and adds a one-item context menu whose "Open URL" entry opens the
 * row's "fullpath" value. showSearchDialog builds the query URL from the dialog's text. It opens
 * that URL directly if PreferenceHelper reports the disclaimer as accepted, and otherwise shows a
 * disclaimer dialog first.
 */
package com.soltevo.android.vmidiui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.soltevo.android.midi.config.PreferenceHelper;
import com.soltevo.android.res.R;
import com.soltevo.android.utils.CheckBoxSaveListener;
import com.soltevo.android.utils.DismissListener;
import com.soltevo.android.utils.OpenUrlAndDismissListener;
import com.soltevo.android.utils.FileBrowserActivity;
import com.soltevo.android.utils.FileUtils;
import com.soltevo.android.utils.StringObjectMap;

import java.util.ArrayList;

public class FavoritesBrowser extends FileBrowserActivity {

	private int fileLinkId;

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Looks up the long-pressed row by its list position and reads its "fullpath" value as the
		// address to open.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		String fullPathAndName = fileRows.get(info.position).get("fullpath").toString();
		switch (item.getItemId()) {
			// Id 0 is the only item added by the context menu listener in setupListeners, so any
			// other id falls through and returns false.
			case (0):
				FileUtils.openUrl(activity, fullPathAndName);
				return true;
		}
		return false;
	}

	@Override
	public final void setupListeners() {
		super.setupListeners();
		// The menu is created after super.setupListeners(), so this listener takes the place of
		// any context menu listener the base class put on the list.
		listView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				menu.setHeaderTitle("");
				// Item id 0 here must match the case 0 handled in onContextItemSelected.
				menu.add(0, 0, 0, "Open URL");
			}
		});
	}

	@Override
	public final void clearPendingSelection() {
		// Besides clearing the flag, this assigns every layout and view id the base class uses,
		// including the link view id kept only in this subclass.
		pendingSelection = false;
		layoutId = R.layout.fav_list;
		itemLayoutId = R.string.back;
		headerLayoutId = R.string.up;
		rowLayoutResId = R.layout.links_row;
		itemMenuId = R.id.scan;
		listViewId = R.id.list;
		typeViewId = R.id.FILE_TYPE;
		nameViewId = R.id.FILE_NAME;
		pathViewId = R.id.FILE_PATH;
		fileLinkId = R.id.FILE_LINK;
	}

	@Override
	public final void buildRows() {
		// Always starts from an empty list, so this browser shows no rows unless others are added
		// to fileRows later.
		fileRows = new ArrayList<StringObjectMap>();
	}

	public static void showSearchDialog(final Activity activity) {
		final AlertDialog clDialog = new AlertDialog.Builder(activity).create();
		clDialog.setTitle("Song Web Search");
		final EditText editText = new EditText(activity);
		editText.setEnabled(true);
		editText.setVisibility(android.view.View.VISIBLE);
		// The fixed id 1019 is how the Search button's handler finds this field again through
		// clDialog.findViewById.
		editText.setId(1019);
		editText.setSingleLine();
		clDialog.setView(editText);
		clDialog.setButton("Search", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The text is URL-encoded, so spaces become '+'. For example, "let it be" gives
				// "q=let+it+be+midi+karaoke".
				String queryStr = "http://www.google.com/m/search?q=" + java.net.URLEncoder.encode(((EditText) clDialog.findViewById(1019)).getText().toString()) + "+midi+karaoke";
				// When the disclaimer is not yet accepted, the search URL is opened only from the
				// disclaimer's Ok button, by OpenUrlAndDismissListener.
				if (!PreferenceHelper.isDisclaimerAccepted(activity)) {
					// disclaimer enabled - popup dialog / add preference
					final int remember_dialog = R.layout.remember_dialog;
					final int ptext = R.id.discstr;
					final int checkBoxId = R.id.dontshowagain;

					// boolean 'don't show this again' check box code
					AlertDialog.Builder builder;
					final String pref = "disclaimerPref";
					final AlertDialog disclaimerDialog;
					builder = new AlertDialog.Builder(activity);

					builder.setView(remember_dialog);
					builder.setTitle("Midi File Websites");
					disclaimerDialog = builder.create();
					DialogInterface.OnClickListener positiveListener = new OpenUrlAndDismissListener(queryStr, activity);
					DialogInterface.OnClickListener negativeListener = new DismissListener();

					disclaimerDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok", positiveListener);
					disclaimerDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", negativeListener);
					// The dialog is shown before the text and check box lookups below because an
					// AlertDialog creates its content views in show(), so findViewById would
					// return null if called earlier.
					disclaimerDialog.show();

					TextView cb;
					cb = (TextView) disclaimerDialog.findViewById(ptext);
					cb.setText("MIDI files offered by websites are protected by copyright licenses.  We are not affiliated with any such websites. It's strongly recommended to check the website you download from for licensing terms (free for personal use, educational use, purchasable, or other)");

					CheckBox checkBox;
					checkBox = (CheckBox) disclaimerDialog.findViewById(checkBoxId);
					// Passes the preference key "disclaimerPref" and the check box to
					// CheckBoxSaveListener, which is called when the box is clicked.
					checkBox.setOnClickListener(new CheckBoxSaveListener(activity, pref, checkBox));
				} else {
					// disclaimer disabled
					Uri uri = Uri.parse(queryStr);
					// Once the disclaimer is accepted, the query goes straight to an ACTION_VIEW
					// intent, which the system hands to an app that can open the URL.
					activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
				}
			}
		});
		clDialog.show();
	}
}
