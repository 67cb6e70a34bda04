/*
 * Binds each track row from the SimpleAdapter data, then overlays live player state on it: mute
 * and solo button visibility and backgrounds, the highlight colour for the displayed track, and
 * the row's note strip. The row's track number is read back from the text that SimpleAdapter wrote
 * into the number view. The player field is set by the controller after construction and may be
 * null, in which case buttons are hidden and labels stay white. ViewHolder caches the row's child
 * views and the position they were built for.
 */
package com.soltevo.android.vmidiui;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.midi.config.MidiConfig;
import com.soltevo.android.vmidi.R;

import java.util.ArrayList;

public class TrackAdapter extends SimpleAdapter {

    public static final String TAG = "com.soltevo.android.vmidiui.d";
    public MidiPlayerView player;
    int rowLayout;
    private final LayoutInflater inflater;

    public TrackAdapter(Context context, ArrayList<TrackListController.TrackRow> data, int rowLayout_1, String[] strings, int[] ints) {
        super(context, data, rowLayout_1, strings, ints);
        rowLayout = rowLayout_1;
        inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;

        // reuse the row's holder only when enabled and it belongs to the same position
        if (!AppConfig.isPremium || convertView == null || ((ViewHolder) convertView.getTag()).position != position) {
            // super.getView inflates or reuses the row and fills its text views from the row map.
            // This puts the track number into numText before it is parsed below.
            v = super.getView(position, convertView, parent);
            holder = new ViewHolder();

            holder.trackView = (VMidiDisplayTrackView) v.findViewById(R.id.TRACK_VIEW);

            holder.nameText = (TextView) v.findViewById(R.id.TRACK_NAME);
            holder.numText = (TextView) v.findViewById(R.id.TRACK_NUM);
            holder.instrumentText = (TextView) v.findViewById(R.id.INSTRUMENT_NAME);
            holder.layout = (LinearLayout) v.findViewById(R.id.TRACK_VIEW_LAYOUT);

            holder.muteButton = (Button) v.findViewById(R.id.MUTE_INSTRUMENT);
            holder.soloButton = (Button) v.findViewById(R.id.SOLO_INSTRUMENT);

            holder.position = position;
            v.setTag(holder);
        } else {
            // A reused row keeps the text bound when this same position was built, so rebinding is
            // skipped.
            holder = (ViewHolder) convertView.getTag();
        }

        // The row's "track_num" text is parsed back to an int, so "3" becomes 3. This track
        // number, not the list position, drives the player lookups and the button tags.
        int rowNum = Integer.parseInt("" + holder.numText.getText());

        // Mute and solo are shown only when the player has event info for this track number. They
        // are made invisible rather than gone, so the row layout does not shift.
        if (player != null && player.getEventAt(rowNum) != null) {
            holder.muteButton.setVisibility(View.VISIBLE);
            holder.soloButton.setVisibility(View.VISIBLE);
        } else {
            holder.muteButton.setVisibility(View.INVISIBLE);
            holder.soloButton.setVisibility(View.INVISIBLE);
        }

        // Only the row whose track number equals player.displayTrack gets the highlight colours.
        // Every other row, and every row when there is no player or sequencer, is drawn in the
        // white label colour.
        if (player == null || player.getMidiSequencer() == null || rowNum != player.displayTrack) {
            holder.nameText.setTextColor(Color.parseColor(MidiConfig.WHITE_LABEL_COLOR));
            holder.instrumentText.setTextColor(Color.parseColor(MidiConfig.WHITE_LABEL_COLOR));
        } else {
            holder.nameText.setTextColor(Color.parseColor(MidiConfig.HIGHLIGHT_TEXT_COLOR));
            holder.instrumentText.setTextColor(Color.parseColor(MidiConfig.HIGHLIGHT_BG_COLOR));
        }

        // The tag holds the track number as an Integer. The click listeners in TrackListController
        // read it back with an instanceof Integer check.
        holder.muteButton.setTag(rowNum);
        if (player != null) {
            if (player.isTrackMuted(rowNum)) {
                holder.muteButton.setBackgroundResource(R.drawable.round_on_button);
            } else {
                holder.muteButton.setBackgroundResource(R.drawable.round_off_button);
            }
        }

        holder.soloButton.setTag(rowNum);
        if (player != null) {
            if (player.isTrackSolo(rowNum)) {
                holder.soloButton.setBackgroundResource(R.drawable.round_on_button);
            } else {
                holder.soloButton.setBackgroundResource(R.drawable.round_off_button);
            }
        }

        // invalidate only schedules a redraw, so onDraw runs after setTrack below has set the new
        // track and notes.
        holder.trackView.invalidate();
        holder.trackView.setTrack(player, rowNum);

        return v;
    }

    public static final class ViewHolder {

        /**
         * The list position this holder was built for. getView rebuilds the row when a reused view
         * carries a different position.
         */
        public int position;
        public VMidiDisplayTrackView trackView;
        public LinearLayout layout;
        public TextView nameText;
        public TextView instrumentText;
        public TextView numText;
        public Button muteButton;
        public Button soloButton;
    }


}
