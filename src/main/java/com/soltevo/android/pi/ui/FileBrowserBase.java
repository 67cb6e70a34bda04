/*
 * Favorites browser opened by MainTabActivity's Favorites tab. It supplies the layout, string and
 * view ids that the parent FileBrowser reads, using the file_row row layout, and then clears
 * pendingSelection.
 */
package com.soltevo.android.pi.ui;

import com.soltevo.android.common.res.R;

public class FileBrowserBase extends com.soltevo.android.vmidiui.FileBrowser {
	@Override
	public final void clearPendingSelection() {
		this.layoutId = R.layout.fav_list;
		this.itemLayoutId = R.string.back;
		this.headerLayoutId = R.string.up;
		this.rowLayoutResId = R.layout.file_row;
		this.itemMenuId = R.id.scan;
		this.listViewId = R.id.list;
		
		this.typeViewId = R.id.FILE_TYPE;
		this.nameViewId = R.id.FILE_NAME;
		this.pathViewId = R.id.FILE_PATH;

		this.pendingSelection =false;
	
	}
}
