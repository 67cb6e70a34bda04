/*
 * List adapter for file rows that shows each path's file name, full path, a checkbox and a
 * thumbnail. Rows are recycled through a FileRowHolder kept in the view tag. All row content comes
 * from paths[position], not from the SimpleAdapter data. Checked state lives in the shared
 * checkedItems table, keyed by path, so it survives row reuse.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class FileListAdapter2 extends SimpleAdapter
{


	public static final String TAG ="o";
	private LinearLayout.LayoutParams iconLayoutParams;
	public boolean showCheckboxes;
	public ThumbnailLoader imageLoader;
	/**
	 * Key and value are both the path; Hashtable rejects null, so paths must not hold null
	 * entries.
	 */
	public Hashtable<String, String> checkedItems;
	private String[] paths;
	private Activity activity;

	int titleViewId;
	int subtitleViewId;
	int checkboxViewId;
	int iconViewId;

	/**
	 * SimpleAdapter gets the context, the rows and the row layout it inflates. paths,
	 * checkedItems, imageLoader, activity and the view ids must all be set before the list asks
	 * for rows.
	 */
	protected FileListAdapter2(Context context, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(context, data, resource, from, to);
	}

	public View getView(final int position, View convertView, final ViewGroup parent) {
		FileRowHolder holder = null;


		if (convertView == null)
		{
			// SimpleAdapter inflates and binds the row only here; recycled rows skip this call.
			convertView = super.getView(position, convertView, parent);
			holder = new FileRowHolder();
			holder.titleView = (TextView) convertView.findViewById(titleViewId);
			holder.subtitleView = (TextView) convertView.findViewById(subtitleViewId);
			holder.checkBox = (CheckBox) convertView.findViewById(checkboxViewId);


			holder.iconView = (ImageView) convertView.findViewById(iconViewId);

			convertView.setTag(holder);
		}
		else
		{
			holder = (FileRowHolder) convertView.getTag();
		}
		if (iconLayoutParams != null) holder.iconView.setLayoutParams(iconLayoutParams);
		String ext = paths[position].substring(paths[position].lastIndexOf(".") + 1);
		// Text after the last '/': "/sdcard/a/b.txt" gives "b.txt", and a path with no '/' is
		// shown whole.
		String title = paths[position].substring(paths[position].lastIndexOf("/") + 1);
		holder.titleView.setText(title);
		holder.subtitleView.setText(paths[position]);
		final String path = paths[position];
		// The checked state is reset on each bind, because a recycled checkbox still holds the
		// previous row's state.
		if (checkedItems.containsKey(paths[position])) {
			holder.checkBox.setChecked(true);

		} else {
			holder.checkBox.setChecked(false);
		}
		// A new listener on each bind captures this row's path, so toggling a recycled row edits
		// the right entry.
		holder.checkBox.setOnClickListener(new View.OnClickListener() {
			public final void onClick(View v) {
				if (((CheckBox) v).isChecked()) {
					checkedItems.put(path, path);
				} else {
					checkedItems.remove(path);
				}
			}
		});
		// Only makes the box visible; when false, its visibility is left as the layout or the last
		// bind set it.
		if (showCheckboxes) {
			holder.checkBox.setVisibility(View.VISIBLE);
		}


		// The icon view's tag records the path it now shows, and it is set before the loader is
		// asked for the image.
		holder.iconView.setTag(paths[position]);
		imageLoader.displayImage(paths[position], holder.iconView, true, null);
		Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

		return convertView;
	}

	public static final class FileRowHolder
	{
		public TextView titleView;
		public TextView subtitleView;
		public CheckBox checkBox;
		public ImageView iconView;
	}
}
