/*
 * Fills a PianoView's note state with one scale or chord shape, found by name in PianoConfig's
 * tables and repeated in ten octaves from startNote, then redraws the view. Scales apply intervals
 * step by step, while chords apply each interval from the root.
 */
package com.soltevo.android.pi.lib;

import com.soltevo.android.midi.MidiPlayerView;
import com.soltevo.android.pianoinstructor.PianoConfig;

import java.util.ArrayList;
import java.util.Arrays;

public class ScaleBuilder {
	public static final String TAG = "com.soltevo.android.pi.lib.b";

	public static void applyScale(MidiPlayerView view, ArrayList<String> ALscales, int scaleIndex, int startNote) {			
		buildNoteGrid(view, PianoConfig.scaleTable.entries.get(ALscales.get(scaleIndex)).intervals, true, startNote);
		((PianoView) view).refreshFrame();
	}

	/**
	 * Given intervals {4,3} and startNote 0, relative mode gives 0,4,7 for the first octave.
	 * Absolute mode gives 0,4,3. Octave k starts at 12*k + startNote for k = 0..9. Any view that
	 * is not a PianoView throws ClassCastException.
	 */
	private static void buildNoteGrid(MidiPlayerView view, int intervals[], boolean relativeIntervals,int startNote) {
		PianoView pianoView=(PianoView) view;
		// Clearing first stops notes from an earlier scale or chord from mixing with the new one.
		pianoView.state.activeNotes.clear();
		for (int noteOfScale=0;noteOfScale<10;noteOfScale++){
			Integer[] notes = new Integer[intervals.length+1];
			notes[0]=noteOfScale*12+startNote;
			for (int noteOfInterval=0;noteOfInterval<intervals.length;noteOfInterval++){
				if (relativeIntervals)
					notes[noteOfInterval+1]=notes[noteOfInterval]+intervals[noteOfInterval];
				else
					notes[noteOfInterval+1]=notes[0]+intervals[noteOfInterval];
			}
			// Only each octave's root is pressed, while the full group including the root is
			// added.
			pianoView.state.pressNote(notes[0].intValue());
		    pianoView.state.addNotes(new ArrayList<Integer>(Arrays.asList(notes)));
		}
	}

	public static void applyChord(MidiPlayerView view, ArrayList<String> ALchords, int chordIndex,int startNote) {			
		buildNoteGrid(view, PianoConfig.chordTable.entries.get(ALchords.get(chordIndex)).intervals, false, startNote);
		((PianoView) view).refreshFrame();
	}
}
