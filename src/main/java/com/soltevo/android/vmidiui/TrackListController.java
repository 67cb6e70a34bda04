/*
 * Builds the track list for a song and keeps it in step with the player. The constructor stores
 * parallel arrays that share one index (names, numbers, instrument names and types) and wires a
 * row-click listener. populateAdapter then turns each index into a TrackRow map and attaches a
 * TrackAdapter whose binder gives the mute and solo buttons their click handlers. Finally it
 * scrolls to the row now playing. Clicking a row makes its track the displayed one, while mute and
 * solo start a TrackPositionTask on the host.
 */
package com.soltevo.android.vmidiui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.vmidi.R;

import java.util.ArrayList;
import java.util.HashMap;

public class TrackListController {

    private static final String TAG = "com.soltevo.android.vmidiui.c";
    private final LayoutInflater inflater;
    public MidiPlayerView player;
    ListView listView;
    TrackAdapter adapter;
    PianoBaseActivity host;
    ArrayList<TrackRow> rows;
    /**
     * Indexed like the list rows: entry i is the track number for row i, both in click handling
     * and in the current-track search.
     */
    int[] trackNumbers;
    int selectedPosition;
    private String title = null;
    private String[] trackNames;
    private int[] instrumentTypes;
    private String[] instrumentNames;
    private int rowLayout;
    private int trackNumViewId;
    private int trackNameViewId;
    private int instrumentTypeViewId;
    private int instrumentNameViewId;
    private int extraViewId;

    public TrackListController(final String[] ln_trackNames,
                               final int[] ln_trackNumbers,
                               final String[] ln_instrumentNames,
                               final int[] ln_instrumentTypes,
                               final int ln_rowLayout,
                               final int ln_instrumentTypeViewId,
                               final int ln_trackNameViewId,
                               final int ln_trackNumViewId,
                               final int ln_instrumentNameViewId,
                               final int ln_extraViewId,
                               final ListView ln_listView,
                               final PianoBaseActivity ln_host,
                               final MidiPlayerView ln_vPlayer) {
        trackNames = ln_trackNames;
        trackNumbers = ln_trackNumbers;
        instrumentNames = ln_instrumentNames;
        instrumentTypes = ln_instrumentTypes;
        player = ln_vPlayer;
        rowLayout = ln_rowLayout;
        instrumentTypeViewId = ln_instrumentTypeViewId;
        trackNameViewId = ln_trackNameViewId;
        trackNumViewId = ln_trackNumViewId;
        extraViewId = ln_extraViewId;
        instrumentNameViewId = ln_instrumentNameViewId;
        host = ln_host;
        listView = ln_listView;
        inflater = (LayoutInflater) host.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Keeps focus on the list rows rather than their child buttons, so that row taps reach the
        // item click listener.
        listView.setItemsCanFocus(false);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView adapterView, View view, int i, long l) {
                // SimpleAdapter uses the position as the item id, so l equals the clicked row
                // index. A tap on the third row gives 2, and trackNumbers[2] becomes the displayed
                // track.
                selectedPosition = (int) l;
                int tNum = trackNumbers[selectedPosition];
                int tNum2 = tNum;
                // The host's player controller is reset before the display track changes. The
                // label, the sequencer controller, the progress and the frame are then refreshed
                // for the new track.
                host.playerView.resetController();
                host.playerView.setDisplayTrack(tNum2);
                host.playerView.refreshTrackLabel();
                host.playerView.getMidiSequencer().restartController();
                host.playerView.updateProgress();
                host.playerView.refreshFrame();
                listView.invalidate();
                // Re-rendering the rows lets TrackAdapter move the highlight colours to the newly
                // displayed track.
                adapter.notifyDataSetChanged();
            }
        });

        // Runs last because building the rows and adapter needs every field assigned above.
        populateAdapter();
        return;
    }

    /**
     * Picks the row to scroll to. In format 1 a row's track number is compared with the
     * sequencer's currentTrack, and in format 0 with currentChannel. If several rows match the
     * last one wins, and if none match idx stays 0 and the first row is selected.
     */
    private void selectCurrentTrack() {
        int idx = 0;

        for (int i = 0; i < trackNumbers.length; i++) {
            boolean isPlaying = false;
            if (player != null && player.getMidiSequencer() != null) {
                isPlaying = (player.getMidiSequencer().getMidiFormatType() == 1 && trackNumbers[i] == player.getMidiSequencer().currentTrack) || (player.getMidiSequencer().getMidiFormatType() == 0 && trackNumbers[i] == player.getMidiSequencer().currentChannel);
            }
            if (isPlaying) {
                idx = i;
            }
        }

        if (idx >= 0) {
            listView.setSelection(idx);
        }

    }

    private void populateAdapter() {

        rows = new ArrayList<TrackRow>();

        // The loop is bounded by trackNames.length, so each of the other three arrays needs at
        // least that many entries. An index error here would be thrown outside the try block
        // below.
        for (int i = 0; i < trackNames.length; i++) {
            TrackRow row = new TrackRow();
            row.put("instrument_type", instrumentTypes[i] + "");
            row.put("track_num", trackNumbers[i] + "");
            row.put("track_name", trackNames[i]);
            row.put("instrument_name", instrumentNames[i]);

            rows.add(row);
        }

        try {
            // SimpleAdapter pairs keys with view ids by index and binds one pair per id. The six
            // ids therefore take the first six keys, and the mute and solo buttons end up paired
            // with keys that no row sets, so only the ViewBinder touches them.
            adapter = new TrackAdapter(this.host, rows, rowLayout, new String[]{"instrument_type", "track_name", "track_num", "instrument_name", "channel_index", "mute_instrument", "solo_instrument"}, new int[]{instrumentTypeViewId, trackNameViewId, trackNumViewId, instrumentNameViewId, R.id.MUTE_INSTRUMENT, R.id.SOLO_INSTRUMENT});
            // Set before setAdapter so that the first getView call already sees the player.
            adapter.player = player;

            listView.setAdapter(adapter);
            listView.setItemsCanFocus(false);
            listView.setFastScrollEnabled(true);

            listView.setBackgroundResource(R.drawable.round_bottom);
            // A cache colour hint of 0 keeps the rounded background visible while the list
            // scrolls.
            listView.setCacheColorHint(0);

            adapter.setViewBinder(new SimpleAdapter.ViewBinder() {

                @Override
                public boolean setViewValue(View view, Object data, String textRepresentation) {
                    // Returning true for the two buttons stops SimpleAdapter from applying its
                    // default text binding to them. Returning false for every other view keeps the
                    // default binding.
                    if (view.getId() == R.id.MUTE_INSTRUMENT) {
                        Button btn = (Button) view;
                        btn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // The tag is the track number that TrackAdapter.getView placed on
                                // the button. The task runs only when host.checkReady(true) allows
                                // it.
                                Object tag = view.getTag();
                                if (tag != null && tag instanceof Integer) {
                                    int trackNumber = (Integer) tag;
                                    if (host.checkReady(true)) {
                                        PianoBaseActivity.TrackPositionTask task = host.new TrackPositionTask();
                                        task.seekMode = PianoBaseActivity.SeekMode.MODE_POSITION;
                                        task.seekPosition = trackNumber;
                                        task.execute(new Void[0]);
                                    }
                                }
                                // Runs whether or not a task was started, so the button
                                // backgrounds are redrawn on every tap.
                                adapter.notifyDataSetChanged();
                            }
                        });
                        return true;
                    }
                    if (view.getId() == R.id.SOLO_INSTRUMENT) {
                        Button btn2 = (Button) view;
                        btn2.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Object tag = view.getTag();
                                if (tag != null && tag instanceof Integer) {
                                    int trackNumber = (Integer) tag;
                                    if (host.checkReady(true)) {
                                        PianoBaseActivity.TrackPositionTask task = host.new TrackPositionTask();
                                        // Same flow as the mute handler, differing only in the
                                        // seek mode given to the task.
                                        task.seekMode = PianoBaseActivity.SeekMode.MODE_SOLO;
                                        task.seekPosition = trackNumber;
                                        task.execute(new Void[0]);
                                    }
                                }
                                adapter.notifyDataSetChanged();
                            }
                        });
                        return true;
                    }
                    return false;
                }
            }
            );

        } catch (Exception e) {
            new StringBuilder("Error while loading array adapter: ").append(e.getMessage());
        }

        // Runs even when adapter setup threw, since the exception is caught above.
        selectCurrentTrack();

        return;
    }

    /**
     * A non-static inner class, so instances can only be created through a controller, as
     * populateAdapter does. Each row maps the string keys used there to text values.
     */
    public final class TrackRow extends HashMap<String, String> {

    }


}
