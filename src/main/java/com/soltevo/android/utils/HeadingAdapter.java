package com.soltevo.android.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * The Class HeadingAdapter displays list rows with an optional heading text.
 */
public class HeadingAdapter extends SimpleAdapter {

	public static final String LOG_TAG = "d";
	private ArrayList<StringObjectMap> items;

	public HeadingAdapter(Context context, ArrayList<StringObjectMap> items, int resource, String[] from, int[] to) {
		super(context, items, resource, from, to);
		this.items = items;
	}

	@Override
	public View getView(int position, View convertView, final ViewGroup parent) {
		HeadingViewHolder holder;
		View rowView;

		if (convertView == null) {
			// Inflate new row if it is convertView is null.
			rowView = super.getView(position, convertView, parent);
			holder = new HeadingViewHolder();
			holder.headingView = (TextView) rowView.findViewById(AppResources.IdResources.FILE_HEADING);
			rowView.setTag(holder);
		} else {
			// SimpleAdapter binds the mapped fields of the reused row anew.
			rowView = super.getView(position, convertView, parent);
			holder = (HeadingViewHolder) convertView.getTag();
		}
		StringObjectMap item = items.get(position);
		String heading = (String) item.get("heading");
		// A row without a "heading" hides the heading view, so a reused row does not keep a stale
		// heading.
		if (heading != null) {
			holder.headingView.setVisibility(View.VISIBLE);
			holder.headingView.setText(heading);
		} else {
			holder.headingView.setVisibility(View.GONE);
		}

		return rowView;
	}

	/**
	 * The Class HeadingViewHolder maintains a reference to the convertView's
	 * heading view, so that successive calls to getView() can reuse it.
	 */
	public static final class HeadingViewHolder {
		public TextView headingView;
	}
}
