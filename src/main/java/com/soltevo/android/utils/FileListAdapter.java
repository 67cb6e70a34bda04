/*
 * Binds each row map to a list row through a cached ViewHolder. It fills name, path, size and an
 * optional two-line info text with a coloured, bold span, and tints rows found in selectedItems.
 * Row data is read from the rows field under the keys filepath, filename, fileextra, webpage,
 * filedir, image and filesize, while the boolean flags and view ids decide which views show. A
 * checkbox on non-directory rows adds or removes the row in selectedItems, and thumbnails go
 * through thumbnailLoader with ThumbnailRequest objects set as view tags. All public fields and
 * view ids must be assigned before the list first asks for a view.
 */
package com.soltevo.android.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.constants.AppConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The Class FileListAdapter displays the lists of Files Available to user with
 * Thumbnail Bitmaps when available.
 */
public class FileListAdapter extends SimpleAdapter {

	public static final String LOG_TAG = "ae";
	public Activity activity;
	public ArrayList<StringObjectMap> rows;
	private RelativeLayout.LayoutParams thumbnailLayoutParams;
	private Bitmap placeholderBitmap;
	int nameViewId;
	private int checkboxViewId, infoViewId;
	int pathViewId, overlayViewId;
	int thumbViewId, sizeViewId, detailViewId;
	public boolean checkable, showPath, showSize, showDetails;
	public ThumbnailLoader thumbnailLoader;
	/**
	 * Maps each selected row to its filepath; keyed by the row map, so the selection follows the
	 * data rather than a recycled view. Must be non-null before the first bind.
	 */
	public LinkedHashMap<StringObjectMap, String> selectedItems;

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		View rowView;
		final Activity activity = this.activity;

		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
			// Reused rows are marked to be measured again, since their text and visible views may
			// change below.
			convertView.forceLayout();
		} else {
			holder = null;
		}

		if (convertView == null) {
			// Inflate new row if it is convertView is null.
			rowView = super.getView(position, convertView, parent);
			holder = new ViewHolder();

			holder.nameView = (TextView) rowView.findViewById(nameViewId);
			holder.pathView = (TextView) rowView.findViewById(pathViewId);
			holder.sizeView = (TextView) rowView.findViewById(sizeViewId);
			holder.detailView = (TextView) rowView.findViewById(detailViewId);
			holder.thumbView = (ImageView) rowView.findViewById(thumbViewId);
			holder.overlayView = (ImageView) rowView.findViewById(overlayViewId);
			holder.checkBox = (CheckBox) rowView.findViewById(checkboxViewId);
			holder.infoView = (TextView) rowView.findViewById(infoViewId);
			
			holder.position = position;
			rowView.setTag(holder);

		} else {
			rowView = convertView;
		}
		// Hidden on every bind; only the remote-image branch below loads anything into the
		// overlay.
		holder.overlayView.setVisibility(View.INVISIBLE);
		if (thumbnailLayoutParams != null) holder.thumbView.setLayoutParams(thumbnailLayoutParams);

		// Reads the rows field, not the list given to the constructor, so rows must be assigned
		// and match that list's positions.
		StringObjectMap item = rows.get(position);

		String filePath = (String) item.get("filepath");
		String fileName = (String) item.get("filename");
		String fileExtra = (String) item.get("fileextra");
		String webPage = (String) item.get("webpage");
		Boolean isDir = (Boolean) item.get("filedir");
		String imageUrl = (String) item.get("image");

		// holder.isDirectory is set on every bind, so a reused row follows its new item. The size
		// and thumbnail branches read holder.isDirectory. The checkbox reads the local isDirectory
		// computed from this item.
		holder.isDirectory = isDir != null && isDir;
		holder.bound = true;

		if (filePath.startsWith(".. (Parent Folder)")) {
			fileName = filePath;
		} else if (fileName == null) {
			try {
				fileName = FileUtils.fileNameFromUrl(filePath);
			} catch (Exception e) {
				fileName = FileUtils2.getFileName(filePath);
			}
		}
		if (fileName == null)
			return rowView;

		holder.nameView.setText(fileName);
		holder.pathView.setText(filePath);
		boolean isDirectory = false;
		if (isDir != null && isDir) {
			isDirectory = true;
		}
		if (thumbnailLayoutParams != null) holder.thumbView.setLayoutParams(thumbnailLayoutParams);

		// The extension of the name, passed to the thumbnail loader below as both a view tag and
		// an image key.
		String cachePath = FileUtils2.getExtension(fileName);

		if (showSize) {
			holder.sizeView.setVisibility(View.VISIBLE);
			// Cleared first so a reused row never shows the previous item's size; filesize is a
			// byte count as text, so 2048 shows as 2.00 KB, and unparsable text leaves it blank.
			holder.sizeView.setText("");
			if (!holder.isDirectory) {
				String size = (String) item.get("filesize");
				if (size != null && !size.equals("")) {
					try {
						String fileSize = FileUtils.formatFileSize(Long.parseLong(size));
						holder.sizeView.setText(fileSize);
					} catch (Exception e) {

					}
				}
			}
		} else {
			holder.sizeView.setVisibility(View.GONE);
		}

		 if (showDetails) {
		 holder.detailView.setVisibility(View.VISIBLE);
		 } else {
		 holder.detailView.setVisibility(View.GONE);
		 }
		

		if (showPath) {
			holder.pathView.setVisibility(View.VISIBLE);
		} else {
			holder.pathView.setVisibility(View.GONE);
		}

		// fileextra must hold at least three newline-separated lines: the first two are shown and
		// the third gives start:end of the span, so Title, Sub and 0:5 colour and bold the first
		// five characters. If the range does not parse, both ends stay 0 and the span covers
		// nothing.
		if (fileExtra != null && !fileExtra.equals("")) {

			String str1 = fileExtra.split("\n")[0];
			String str2 = fileExtra.split("\n")[1];
			String str3 = fileExtra.split("\n")[2];
			int start1 = 0;
			int end1 = 0;
			try {
				start1 = Integer.parseInt(str3.split(":")[0]);
				end1 = Integer.parseInt(str3.split(":")[1]);
			} catch (Exception e) {

			}

			holder.infoView.setVisibility(View.VISIBLE);
			holder.infoView.setText(str1 + "\n" + str2, TextView.BufferType.SPANNABLE);
			Spannable str = (Spannable) holder.infoView.getText();
			if (start1 >= 0 && end1 >= 0) {
				str.setSpan(new ForegroundColorSpan(Color.BLUE), start1, end1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
			}
			str.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), start1, end1, Spannable.SPAN_INCLUSIVE_INCLUSIVE);

		} else {
			holder.infoView.setVisibility(View.GONE);
		}

		// Color background of item selected in multi-select mode
		if (selectedItems.containsKey(item)) {
			if (holder.checkBox != null) holder.checkBox.setChecked(true);
			rowView.setBackgroundColor(AppConfig.actionBarColor);
		} else {
			if (holder.checkBox != null) holder.checkBox.setChecked(false);
			rowView.setBackgroundColor(Color.TRANSPARENT);
		}

		if (holder.checkBox != null) {
			if (checkable && !isDirectory) {
				holder.checkBox.setVisibility(View.VISIBLE);
				// A new listener is set on each bind so it captures this row's item and filePath;
				// directory rows never show the checkbox.
				holder.checkBox.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						CheckBox cb = (CheckBox) view;
						if (cb.isChecked()) {
							selectedItems.put(item, filePath);
						} else {
							selectedItems.remove(item);
						}
					}
				});
			} else {
				holder.checkBox.setVisibility(View.GONE);
			}
		}

		if (holder.isDirectory) {
			// Directories show placeholderBitmap; otherwise the first branch handles a separate
			// image URL, the second a media file matched by the pictures or video filter, and the
			// last only the extension.
			holder.thumbView.setImageBitmap(placeholderBitmap);
		} else if (imageUrl != null && !imageUrl.equals(filePath) && thumbnailLoader.useThumbnails && FileUtils2.isImageFile(FileUtils.fileNameFromUrl(imageUrl)) && thumbnailLoader.skipThumbnailCache) {
			ThumbnailRequest thumbRequest = new ThumbnailRequest(activity, imageUrl, holder.overlayView, webPage, this, null);
			holder.thumbView.setTag(thumbRequest);
			thumbnailLoader.displayImage(imageUrl, holder.thumbView, true, cachePath);
			// After the request has been handed to the loader, the thumbnail view's tag becomes
			// cachePath and cachePath is loaded into the overlay.
			holder.thumbView.setTag(cachePath);
			thumbnailLoader.displayImage(cachePath, holder.overlayView, false, null);

			// Because && binds tighter than ||, the video test stands on its own whenever
			// allowImageDownload is set, without checking useThumbnails.
			if (thumbnailLoader.useThumbnails && thumbnailLoader.useDownloadCache && FileUtils2.isFileOwnedBy(activity, fileName, activity.getString(AppResources.StringResources.pictures_filter)) || (thumbnailLoader.allowImageDownload && FileUtils2.isFileOwnedBy(activity, fileName, activity.getString(AppResources.StringResources.video_filter)))) {
				ThumbnailRequest thumbRequest2 = new ThumbnailRequest(activity, filePath, null, webPage, this, holder.sizeView);
				// The throwaway ImageView only carries the request, with sizeView, for filePath;
				// it is never added to the row.
				ImageView temp = new ImageView(activity);
				temp.setTag(thumbRequest2);
				thumbnailLoader.displayImage(filePath, temp, true, null);
			}
		} else if (thumbnailLoader.useThumbnails && ((thumbnailLoader.skipThumbnailCache || thumbnailLoader.useDownloadCache) && FileUtils2.isFileOwnedBy(activity, fileName,
				activity.getString(AppResources.StringResources.pictures_filter)) || (thumbnailLoader.allowVideoDownload || thumbnailLoader.allowImageDownload) && FileUtils2.isFileOwnedBy(activity, fileName,
				activity.getString(AppResources.StringResources.video_filter)))) {
			ThumbnailRequest thumbRequest2 = new ThumbnailRequest(activity, filePath, null, webPage, this, holder.sizeView);
			thumbRequest2.cachePath = cachePath;
			holder.thumbView.setTag(thumbRequest2);
			thumbnailLoader.displayImage(filePath, holder.thumbView, true, cachePath);
		} else {
			holder.thumbView.setTag(cachePath);
			thumbnailLoader.displayImage(cachePath, holder.thumbView, false, null);
		}

		return rowView;
	}

	/**
	 * Parameters of one thumbnail load carried as an ImageView tag; imageView is the overlay in
	 * the remote-image branch and null elsewhere, and only cachePath and sizeView can change after
	 * construction.
	 */
	public final class ThumbnailRequest {

		public String cachePath;
		public TextView sizeView;
		public final ImageView imageView;
		public final String imageUrl, pageUrl;
		public final Activity activity;
		public final SimpleAdapter adapter;

		public ThumbnailRequest(final Activity activity, final String imageUrl, final ImageView imageView, final String pageUrl, final SimpleAdapter adapter, TextView sizeView) {
			this.imageUrl = imageUrl;
			this.imageView = imageView;
			this.activity = activity;
			this.pageUrl = pageUrl;
			this.adapter = adapter;
			this.sizeView = sizeView;
		}
	}

	/**
	 * The Class ViewHolder maintains a reference to the convertView's childView
	 * components, so
	 * that successive calls to getView() can be accelerated by reusing the
	 * previously loaded, cached references.
	 */
	static final class ViewHolder {
		public TextView nameView, pathView, sizeView, detailView, infoView;
		public ImageView thumbView, overlayView;
		public boolean isDirectory;
		public boolean bound;
		public int position;
		CheckBox checkBox;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
	}

	/**
	 * SimpleAdapter gets the context, the rows and the row layout it inflates. The public fields
	 * and view ids must be assigned before the list asks for rows.
	 */
	protected FileListAdapter(Activity activity, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
		super(activity, data, resource, from, to);
	}
}
