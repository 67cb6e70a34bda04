/*
 * Adapter for the instrument list that relies on SimpleAdapter to bind each row. It then colours
 * the row's INSTRUMENT_NAME text with the highlight colour when that row's position equals the
 * activity's instrumentIndex and a player is set, and with the white label colour in every other
 * case.
 */
package com.soltevo.android.vmidiui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.res.R;
import com.soltevo.android.utils.StringObjectMap;

import java.util.ArrayList;

public class InstrumentAdapter extends SimpleAdapter
{
	public static final String TAG = "com.soltevo.android.vmidiui.h";
	private final PianoBaseActivity activity;
	/**
	 * Assigned from outside after construction; while it is null, no row gets the highlight
	 * colour.
	 */
	public MidiPlayerView player;
	private final LayoutInflater inflater;
	private int layoutResId;
	
	 public InstrumentAdapter(PianoBaseActivity c, ArrayList<StringObjectMap> filesMap,
	            final int resource, final String[] from, final int[] to) {
	        super(c, filesMap, resource, from, to);
	        activity = c;
	        this.layoutResId = resource;
	        inflater =(LayoutInflater) activity.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    }

	 @Override
	 public View getView(final int position,  View convertView,  ViewGroup parent)
	 {
		ViewHolder holder;
		// An existing row view is reused without rebinding only when AppConfig.isPremium is set
		// and its ViewHolder was made for this same position; in every other case SimpleAdapter
		// binds the row again and a fresh holder is stored as the tag.
		if (com.soltevo.android.constants.AppConfig.isPremium && convertView!=null && ((ViewHolder)convertView.getTag()).position == position)
		{
			holder = (ViewHolder) convertView.getTag();
		}
		else
		{
			convertView =  super.getView(position, convertView, parent);
			holder = new ViewHolder();
			holder.nameView = (TextView) convertView.findViewById(R.id.INSTRUMENT_NAME);
			holder.position = position;
			convertView.setTag(holder);
		}
		// Without player, no row is highlighted.
		if (player!=null)
		{
			// The colour is set on every call, both on reused and on rebound rows, so after
			// notifyDataSetChanged the highlight moves to the new instrumentIndex.
			if (activity.instrumentIndex==position)
			{
				holder.nameView.setTextColor(Color.parseColor(AppConfig.HIGHLIGHT_BG_COLOR));
			}
			else
			{
				holder.nameView.setTextColor(Color.parseColor(AppConfig.WHITE_LABEL_COLOR));
			}
		}
		else
		{
			holder.nameView.setTextColor(Color.parseColor(AppConfig.WHITE_LABEL_COLOR));
		}
	    return convertView;
	 }

	public static final class ViewHolder
	 {
	     public int position;
	     public TextView nameView;
	 }
}
