/*
 * Renders each row of the browser list from a StringObjectMap entry, taking name, parent path and
 * extension from its filepath. Rows are built through SimpleAdapter with a ViewHolder kept in the
 * view tag. Each row then gets size, date and path visibility, an optional highlighted extra text,
 * a checkbox and an icon. Checked paths are kept in selectedFiles, which outlives any single
 * listing, and icons come from the folder bitmap or the ThumbnailLoader.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.constants.AppConfig;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * List render
 */
public class FileListAdapter3 extends SimpleAdapter {
	/**
	 * DEBUG_TAG
	 */
	public static final String TAG = "f";

	/**
	 * activity
	 */
	public Activity activity;
	/**
	 * The same list object that the activity refills, so changes show up after
	 * notifyDataSetChanged.
	 */
	public ArrayList<StringObjectMap> entries;
	
	int layoutId;
	int nameViewId;
	int pathViewId;
	int iconViewId;
	private int checkViewId;
	int sizeViewId;
	int dateViewId;
	public int defaultIcon;
	private int iconSize;
	private int extraViewId;
	public boolean enableCheckboxes = false;
	/**
	 * Defaults to false, which hides the path view.
	 */
	public boolean showPath;
	public boolean showDate = false;
	public boolean showSize = false;
	private Bitmap folderIcon;

	/**
	 * Checked file paths, each used as both key and value; the activity's returnSelectedFiles
	 * reads the keys.
	 */
	public Hashtable<String, String> selectedFiles = new Hashtable<>();
	private LinearLayout.LayoutParams iconParams;

	public ThumbnailLoader thumbnailLoader;

	/**
	 * ViewHolder
	 */
	static final class ViewHolder {
		public TextView nameView;
		public TextView pathView;
		public TextView sizeView;
		public TextView dateView;
		public TextView extraView;
		public ImageView iconView;
		CheckBox checkBox;
		/**
		 * The position the holder was built for; a row built for position 0 is never reused.
		 */
		public int position;
	}

	/**
	 * Constructor
	 */
	public FileListAdapter3(final Activity activity,
			final ArrayList<StringObjectMap> entriesData, 
			final int layoutId,
			final String[] fromFields,
			final int[] toFields, 
			final int nameViewId, 
			final int pathViewId,
			final int iconViewId,
			final int sizeViewId,
			final int dateViewId,
			final int checkViewId,
			final int extraViewId,
			final boolean enableCheckboxes,
			final boolean enableFileIcons,
			final boolean enableThumbnails,
			final ThumbnailLoader thumbnailLoader) {
		
		// SimpleAdapter gets the application context, and the activity is kept separately for
		// resources.
		super(activity.getApplicationContext(), entriesData, layoutId, fromFields, toFields);

		this.activity = activity;
		this.entries = entriesData;
		iconSize = CanvasDrawer.dipToPixels(activity);
		this.iconParams = new LinearLayout.LayoutParams(iconSize, iconSize);
		this.layoutId = layoutId;
		this.nameViewId = nameViewId;
		this.pathViewId = pathViewId;
		this.iconViewId = iconViewId;
		this.sizeViewId = sizeViewId;
		this.dateViewId = dateViewId;
		this.checkViewId = checkViewId;
		this.extraViewId = extraViewId;
		this.defaultIcon = android.R.drawable.ic_menu_help;

		this.thumbnailLoader = thumbnailLoader;
		// The loader must not be null; its two flags come from the activity's choices.
		this.thumbnailLoader.useFileIcons = enableFileIcons;
		this.thumbnailLoader.useThumbnails = enableThumbnails;
		this.enableCheckboxes = enableCheckboxes;
		
		// Decoded once and shared by every folder row.
		this.folderIcon = BitmapFactory.decodeResource(activity.getResources(), 
				AppResources.DrawableResources.folder_plain);
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}
	
	/**
	 * View entry in list
	 * 
	 */
	public View getView(final int position, View convertView, final ViewGroup parent) {
		View rowView = convertView;
		ViewHolder viewHolder = null;		

		if (rowView != null) {
			viewHolder = (ViewHolder) rowView.getTag();
			rowView.forceLayout();
		}

		// A recycled row is reused only if it carries a holder built for a position other than 0.
		// Otherwise a new row comes from SimpleAdapter, which also binds the from and to fields.
		if ((rowView==null) || (viewHolder==null) || (viewHolder.position == 0)) {
			rowView = super.getView(position, convertView, parent);
			viewHolder = new ViewHolder();
			viewHolder.nameView = (TextView)rowView.findViewById(this.nameViewId);
			viewHolder.pathView = (TextView)rowView.findViewById(this.pathViewId);
			viewHolder.sizeView = (TextView)rowView.findViewById(this.sizeViewId);
			viewHolder.dateView = (TextView)rowView.findViewById(this.dateViewId);
			viewHolder.iconView = (ImageView)rowView.findViewById(this.iconViewId);
			viewHolder.checkBox = (CheckBox)rowView.findViewById(this.checkViewId);
			viewHolder.extraView = (TextView)rowView.findViewById(this.extraViewId);
			viewHolder.position = position;
			rowView.setTag(viewHolder);
		}

		final String filePath;
		String fileExtra;
		String name = null;
		String path = null;
		String extension = null;
		
		StringObjectMap map = entries.get(position);
		filePath = (String) map.get("filepath");
		fileExtra = (String) map.get("fileextra");
		Boolean isDir = (Boolean)map.get("filedir");
		
		// Clears any icon left from a recycled row before the new one loads.
		viewHolder.iconView.setImageBitmap(null);

		// The parent row keeps its label as both name and path, while content URIs and plain paths
		// each use their own FileUtils2 helpers.
		if (filePath.startsWith(".. (Parent Folder)")) {
			name = filePath;
			path = ".. (Parent Folder)";
			extension = "";
		} else
		if (filePath.startsWith("content://")) {
			name = FileUtils2.getFileNameFromUri(filePath);
			path = FileUtils2.getParentFromUri(FileUtils2.getAfterColon(filePath));
			extension = FileUtils2.getExtensionFromPath(name);
		} else {
			name = FileUtils2.getFileName(filePath);
			path = FileUtils2.getParentPath(filePath);
			extension = FileUtils2.getExtensionFromPath(name);
		}

		if (name == null)
			return rowView;
		
		viewHolder.nameView.setText(name);
		viewHolder.pathView.setText(path);
		if (AppConfig.selectedIndex != -1) {
			viewHolder.nameView.setTextColor(AppConfig.selectedIndex);
			viewHolder.pathView.setTextColor(AppConfig.selectedIndex);
		}
		
		boolean isDir2 = false;

		if ((isDir != null) && isDir.booleanValue())
			isDir2 = true;
		
		viewHolder.iconView.setLayoutParams(iconParams);

		if (showSize && !isDir2) {
			viewHolder.sizeView.setVisibility(View.VISIBLE);

			String filesize = (String) map.get("filesize");
			if (filesize != null) {
				// Sizes are stored as decimal strings, and parseLong throws on anything else.
				String textsize = FileUtils.formatFileSize(Long.parseLong(filesize));
				viewHolder.sizeView.setText(textsize);
			}
		} else {
			viewHolder.sizeView.setVisibility(View.GONE);
		}

		if (showDate) {
			viewHolder.dateView.setVisibility(View.VISIBLE);		
		} else {
			viewHolder.dateView.setVisibility(View.GONE);
		}
		
		if (showPath) {
			viewHolder.pathView.setVisibility(View.VISIBLE);		
		} else {
			viewHolder.pathView.setVisibility(View.GONE);
		}


		// fileextra holds three lines: two lines of text to show, then a "start:end" range to make
		// blue and bold. For "a\nb\n2:3" the text is "a\nb" and the span covers index 2, the "b".
		// A range that fails to parse leaves start and end at 0.
		if ((fileExtra != null) && !fileExtra.equals("")) {
			String oldRinClass = fileExtra.split("\n")[0];
			String newRinClass = fileExtra.split("\n")[1];
			String lineMatch = fileExtra.split("\n")[2];

			int start = 0;
			int end = 0;
			try {
				start = Integer.parseInt(lineMatch.split(":")[0]);
				end = Integer.parseInt(lineMatch.split(":")[1]);
			} catch (Exception e) {}

			viewHolder.extraView.setVisibility(View.VISIBLE);
			String extraData =  oldRinClass + "\n" + newRinClass;
			viewHolder.extraView.setText(extraData, TextView.BufferType.SPANNABLE);
			Spannable span = (Spannable) viewHolder.extraView.getText();

			if ((start >= 0) && (end >= 0))
				span.setSpan(new ForegroundColorSpan(0xFF0000FF), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);

			span.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start, end, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		} else {
			viewHolder.extraView.setVisibility(View.GONE);
		}


		// The checked state is set from selectedFiles on every bind, because a recycled checkbox
		// may still be checked.
		if (viewHolder.checkBox != null && selectedFiles.containsKey(filePath)) 
			viewHolder.checkBox.setChecked(true);
		else if (viewHolder.checkBox != null) 
			viewHolder.checkBox.setChecked(false);


		if (viewHolder.checkBox != null) {
			if (enableCheckboxes && (isDir2 == false)) {

				viewHolder.checkBox.setVisibility(View.VISIBLE);
				// The listener is replaced on every bind so that it captures this row's filePath.
				viewHolder.checkBox.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						if (((CheckBox) v).isChecked()) {
							selectedFiles.put(filePath, filePath);
						} else {
							selectedFiles.remove(filePath);
						}
					}
				});
			} else {
				viewHolder.checkBox.setVisibility(View.GONE);
			}
		}

		if (isDir2) {
			viewHolder.iconView.setImageBitmap(folderIcon);
		} else {
			// When thumbnails are on, images and videos get a thumbnail by path; other files get
			// an icon keyed by extension. The tag records which key the view asked for.
			if (thumbnailLoader.useThumbnails && (FileUtils2.isVideoFile(name) || FileUtils2.isImageFile(name))) {
				viewHolder.iconView.setTag(filePath);
				thumbnailLoader.displayImage(filePath, viewHolder.iconView, true, null);
			} else {
				viewHolder.iconView.setTag(extension);
				thumbnailLoader.displayImage(extension, viewHolder.iconView, false, null);
			}
		}

		return rowView;
	}
}
