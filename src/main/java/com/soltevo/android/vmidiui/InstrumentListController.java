/*
 * Fills a ListView with instruments taken from three parallel arrays of types, names and channels,
 * and handles clicks on it. The constructor stores the arrays and ids, installs the click listener
 * and then builds an InstrumentAdapter over one StringObjectMap per instrument. A click passes the
 * position to the activity's selectInstrument and then asks the adapter to redraw, so
 * InstrumentAdapter can recolour the row matching the activity's instrumentIndex.
 */
package com.soltevo.android.vmidiui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.res.R;
import com.soltevo.android.utils.StringObjectMap;

import java.util.ArrayList;

public class InstrumentListController {
	public static final String TAG = "com.soltevo.android.vmidiui.g";
	public ListView listView;
	public InstrumentAdapter adapter;
	public ArrayList<StringObjectMap> items;
	PianoBaseActivity activity;
	
	public int selectedPosition;
	public String label = null;
	public boolean selectable = false;

	private String[] instrumentNames;
	private int[] instrumentTypes;
	private final int[] instrumentChannels;
	
	private int typeViewId;

	private int nameViewId;

	private int channelViewId;

	private final int rowLayoutRes;

	public MidiPlayerView player;



	private final LayoutInflater inflater;



	/**
	 * The type and channel arrays must be at least as long as names, because buildAdapter indexes
	 * all three arrays with the same index up to names.length.
	 */
	public InstrumentListController(String[] names, int[] instrument_type, int[] instrument_channel, int mainView, int instrument_type_viewId, int instrument_name_viewId, int instrument_channel_viewId, ListView listView,
			PianoBaseActivity piano, MidiPlayerView player) {
		super();
		this.instrumentNames = names;
		this.instrumentTypes = instrument_type;
		this.instrumentChannels = instrument_channel;
		this.player = player;
		this.rowLayoutRes = mainView;
		this.typeViewId = instrument_type_viewId;
		this.channelViewId = instrument_channel_viewId;
		this.nameViewId = instrument_name_viewId;
		this.activity = piano;
		this.listView=listView;
		this.inflater =(LayoutInflater) piano.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		listView.setItemsCanFocus(false);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentView, View childView, int position, long id) {
				// SimpleAdapter's item id is the row position, so clicking the third row sets
				// selectedPosition to 2.
				selectedPosition = (int) id;

				activity.selectInstrument(selectedPosition,true);
				listView.invalidate();
				// notifyDataSetChanged makes the list call getView again, which applies the
				// highlight for the newly selected instrument.
				adapter.notifyDataSetChanged();
			}
		});
		buildAdapter();
	}

	private void buildAdapter()
	{
		items = new ArrayList<StringObjectMap>();
		for (int i=0; i<instrumentNames.length; i++)
		{
  			StringObjectMap row = new StringObjectMap();
  			// The type is stored as a string and bound to the type view; the channel goes into the
  			// row but is not in the adapter's from list, so it is never shown.
  			row.put("instrument_type",""+instrumentTypes[i]);
  			row.put("instrument_name", instrumentNames[i]);
  			row.put("instrument_channel", instrumentChannels[i]);
  			items.add(row);
		}
		try
		{
			adapter = new InstrumentAdapter(activity, items, rowLayoutRes, new String[] {"instrument_type", "instrument_name" }, new int[] { typeViewId, nameViewId});
			// The player is passed on so that the adapter can tell whether to highlight the
			// selected row.
			adapter.player = player;
			listView.setAdapter(adapter);
			listView.setItemsCanFocus(false);
			listView.setFastScrollEnabled(true);
			listView.setBackgroundResource(R.drawable.round_bottom);
			listView.setCacheColorHint(0);
		}
		catch (Exception e)
		{
			new StringBuilder("Error while loading array adapter: ").append(e.getMessage());
		}
		// Scrolls the list to the activity's current instrument, whether or not the adapter was
		// set up without an exception.
		listView.setSelection(activity.instrumentIndex);
	}
	
	
	
}
