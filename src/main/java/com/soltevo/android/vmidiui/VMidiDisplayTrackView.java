/*
 * Draws a one-row strip of note cells for a single track. setTrack copies the track id, the
 * channel and the note key table from the player. onDraw divides the width, less both margins,
 * into 40 cells and fills each column whose key is present in the table. The fill colour depends
 * on whether this track, or this channel, is the one the sequencer is currently on.
 */
package com.soltevo.android.vmidiui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.soltevo.android.midi.MidiEventInfo;
import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.midi.config.MidiConfig;

import java.util.Hashtable;

public class VMidiDisplayTrackView extends View {


    private int trackNumber;
    private int channel;
    /**
     * Filled only by setTrack, from the sequencer's track. It stays null until a track with notes
     * is set, and in that case no cells are drawn.
     */
    public Hashtable trackNotes = null;

    public int cellWidth;
    public int rowHeight;
    /**
     * Left and right padding in pixels, used both for the cell width and for the x offset of each
     * cell.
     */
    public int margin = 30;

    private MidiPlayerView player;

    public VMidiDisplayTrackView(Context context,
                                 AttributeSet attributeSet) {
        super(context, attributeSet);

    }

    public VMidiDisplayTrackView(Context context) {
        super(context);

    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (player == null) return;

        // Worked example: a width of 460 gives (460 - 60) / 40 = 10, so each cell is 10 by 10
        // pixels. Integer division drops any remainder.
        cellWidth = (this.getWidth() - margin * 2) / 40;
        rowHeight = cellWidth;

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.TRANSPARENT);
        canvas.drawPaint(paint);

        paint.setAntiAlias(false);

        // The colour is chosen before the sequencer null check. Cyan marks the current track in
        // format 1, yellow marks the current channel in format 0, and every other case gets the
        // white key text colour.
        if (player.getMidiSequencer() != null && player.getMidiSequencer().getMidiFormatType() == 1 && player.getMidiSequencer().currentTrack == trackNumber) {
            paint.setColor(Color.parseColor(MidiConfig.TRANSLUCENT_CYAN_COLOR));
        } else if (player.getMidiSequencer() != null && player.getMidiSequencer().getMidiFormatType() == 0 && player.getMidiSequencer().currentChannel == channel) {
            paint.setColor(Color.parseColor(MidiConfig.TRANSLUCENT_YELLOW_COLOR));
        } else {
            paint.setColor(Color.parseColor(MidiConfig.WHITE_KEY_TEXT_COLOR));
        }

        // With no sequencer, nothing past the transparent fill is drawn.
        if (player.getMidiSequencer() == null)
        {
            return;
        }

        // notes are keyed by channel * 10000 + column
        for (int col = 0; col <= 40; col++) {
            // Keys must be Long objects; an Integer key with the same value does not match. With
            // channel 5 and column 3 the key is 50003.
            if (trackNotes != null && trackNotes.containsKey(new Long(channel * 10000 + col))) {
                // Each cell ends one pixel before the next starts. With a cell width of 10, column
                // 3 covers x from 60 to 69.
                int start = margin + cellWidth * col;
                int end = margin + (cellWidth * (col + 1)) - 1;

                int ly = rowHeight;
                canvas.drawRect(start, 0, end, ly, paint);
            }
        }

    }

    /**
     * player1 is used before any null check, so callers must pass a non-null player and a valid
     * idx. The track id comes from getTrackAt(idx), not from idx itself.
     */
    public final void setTrack(MidiPlayerView player1, int idx) {
        trackNumber = player1.getTrackAt(idx).id;
        MidiEventInfo temp = player1.getEventAt(idx);
        // Without event info, channel keeps its previous value.
        if (temp != null) {
            channel = temp.channel;
        }
        // trackNotes is replaced only when the sequencer has this track. Otherwise the previous
        // table stays and is drawn again.
        if (player1 != null && player1.getMidiSequencer() != null && player1.getMidiSequencer().getTrack(trackNumber) != null) {
            trackNotes = player1.getMidiSequencer().getTrack(trackNumber).noteKeys;
        }
        player = player1;
    }

}
