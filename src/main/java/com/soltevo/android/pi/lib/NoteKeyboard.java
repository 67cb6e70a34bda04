/*
 * Models an on-screen piano keyboard. It turns preferences and view size into key geometry, maps
 * MIDI note numbers to white-key columns and rows for drawing, and sends key presses to a MIDI
 * port or to local players. The constructor sets the row count and calls updateLayout, which
 * computes widths, margins and row heights and ends in updateNoteRange, which sets maxNote and
 * playerCount. reloadPlayers then sizes notePlayers, keyStates and sustained from playerCount, so
 * playNote, stopNote, setVolume and the pressed-key drawing need it to have run first. Notes to
 * display live in activeNotes, keyed by MIDI number; every change to it flags the owner for a
 * redraw. Instruments below 128 get one lazily loaded MediaPlayer per key, and higher ones share
 * one sample played through a SoundPool or a streaming AudioTrack.
 */
package com.soltevo.android.pi.lib;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Build;

import com.soltevo.android.midi.ChordNamer;
import com.soltevo.android.midi.MidiDeviceSetup;
import com.soltevo.android.midi.MidiPortHolder;
import com.soltevo.android.midi.config.AppConfig;
import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.midi.config.PreferenceHelper;
import com.soltevo.android.pianoinstructor.PianoConfig;
import com.soltevo.android.pianoinstructor.PianoPreferences;
import com.soltevo.android.pianoinstructor.SongLibrary;
import com.soltevo.android.utils.CacheDataSource;
import com.soltevo.android.utils.CacheFile;
import com.soltevo.android.utils.CanvasDrawer;
import com.soltevo.android.utils.FontPaint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;

/**
 Model of the on-screen piano keyboard.
 Its variables hold the boundaries and sizes of the keyboard,
 it calculates the positions of the drawn notes,
 keeps track of the pressed and playing notes
 and interfaces with the playback system.
 */
public class NoteKeyboard extends MidiPortHolder
{
    public static final String CLASS_NAME = "com.soltevo.android.pi.lib.a";

    // owning view
    PianoView owner;

    // current key and range
    public int rootNote = 36;
    /**
     * Total across all rows; divide by rowCount for one row.
     */
    public double visibleOctaves;
    /**
     * Number of semitones shown across all rows. For example, updateLayout turns 48 keys at 12 per
     * octave into 4 visible octaves.
     */
    int totalKeys;
    /**
     * Set to 1 or 2; layout, drawing and the note range all divide by it.
     */
    public int rowCount;
    /**
     * White-key column count, set by updateLayout; the drawing loops divide it by rowCount to get
     * one row's columns.
     */
    int visibleKeyCount;
    /**
     * Highest note drawn outside chord mode; drawNote only raises aboveRange for notes above it.
     */
    private int maxNote;

    // scaling
	private double aspectRatio;
	/**
	 * Subtracted from the view height to get owner.drawHeight.
	 */
	private int bottomMargin;
	/**
	 * Zeroed at the start of updateLayout so keyWidth uses the full view width, then reset to half
	 * the leftover pixels to center the keys.
	 */
	int leftMargin = 3;
	/**
	 * Equals keyWidthBase after updateLayout; getKeyTop uses it as the offset above each row of
	 * keys.
	 */
	int keyMargin = 5;
	private int shadowOffset;
	/**
	 * Width of one white-key column. getKeyStyle and getKeyAlignment take x modulo this, so they
	 * need updateLayout to have set it above zero.
	 */
	int keyWidth = 0;
	private int keyWidthBase = 5;
	private int blackKeyWidth = 0;
	/**
	 * Height of one row's white keys: (drawHeight - rowCount * keyMargin) / rowCount.
	 */
	int gapHeight = 0;
	/**
	 * Black-key height, gapHeight divided by aspectRatio.
	 */
	int gapHalf = 0;
	/**
	 * Set by drawNote when a note lies below rootNote.
	 */
	boolean belowRange = false;
	/**
	 * Set by drawNote when a note lies above maxNote.
	 */
	boolean aboveRange = false;
	/**
	 * Corner radius of the value bars; 6 / aspectRatio after updateLayout, about 3.63.
	 */
	private float cornerRadius;

    // Key, note and sound parameters
	/**
	 Hash table of currently active notes
	 **/
	Hashtable<Integer,Note> activeNotes;
    Hashtable<String,Note> namedNotes;
    /**
     * Length of notePlayers, keyStates and sustained; set by updateNoteRange and applied by
     * reloadPlayers.
     */
    private int playerCount;
    /** Counts the notes started on the audio track; the newest one streams. */
    private volatile int streamCount;
	/**
	 * Read from preferences in reloadPlayers; it selects the file prefix with "s" in createPlayer
	 * and whether stopNote silences a per-key player.
	 */
	private boolean useSeek = false;
	/**
	 * When false, playNote ignores a key whose keyStates entry is already true.
	 */
	boolean retrigger = false;
	/**
	 * stopNote clears a key's state only while this is set.
	 */
	boolean sustainPedal = false;
	/**
	 * Loaded from the show-all-notes preference; while set, drawNote skips the range checks and
	 * the key-position calculation.
	 */
	boolean chordMode = false;
	int[] pendingNotes = new int[10];

	// tools
	private SoundPool soundPool;
    /**
     * One track shared by all streaming notes; each playback thread locks on it.
     */
    private AudioTrack streamTrack;
    /**
     * Sample ID returned by SoundPool.load and passed to play.
     */
    private int soundId;
    /**
     * The track's native rate, read at creation; the base that playNote scales to change pitch.
     */
    private int playbackRate;

    FontPaint scaleFont;
    String scaleName;
    /**
     * Replaced in updateLayout by the preference color when the stored index is in range.
     */
    private int whiteKeyColor = PianoConfig.whiteKeyColor;
    /**
     * Replaced in updateLayout by the preference color when the stored index is in range.
     */
    private int blackKeyColor = PianoConfig.blackKeyColor;

    /**
     * Set from preferences by updateLayout; drawNote draws noteLetter beside the marker when set.
     */
    private boolean showLabels;
    /**
     * Set from preferences by updateLayout; drawKeyLabels labels each C key when set.
     */
    private boolean showOctaveLabels;
    /**
     * Set from preferences by updateLayout; drawNote draws the marker ring only when set.
     */
    private boolean showMarkers;
    /**
     * Set from preferences by updateLayout; controls MIDI-number labels on keys and on value bars.
     */
    boolean showNoteNames;
    // whether the keyboard's player states have been set/loaded or ready to play
    public boolean ready = false;

	/**
	 * Data sources keyed by absolute MIDI note, reused by later players for the same note; emptied
	 * only when reloadPlayers gets a cache refresh.
	 */
	private HashMap<Integer,CacheDataSource> midiCache;

    /**
     * Player for note 60 loaded by restartMidi; stopped and released before each reload.
     */
    MediaPlayer midiPlayer = null;
    /**
     * One player per key, indexed by offset from rootNote and created lazily by playNote.
     */
    MediaPlayer[] notePlayers;
    /**
     * Pressed flags indexed like notePlayers; the array is also the lock for playNote, stopNote
     * and stopAllNotes.
     */
    boolean[] keyStates;
    boolean[] sustained;

    /**
     * Player volume from 0 to 1; loadMidiPlayer applies it to each new player and sendNote scales
     * it to MIDI velocity.
     */
    private float volume = 1.0f;

	// root note used when the layout is reset from the lowest root
	int defaultRootNote = 24;
	/** Set when the key-shift buttons are released. */
	public boolean keyboardLoader;
	/**
	 * White keys per octave; divides column indices into octaves in every position formula.
	 */
	private int octaveSize = PianoConfig.DEFAULT_OCTAVE_SPAN; //The size of one octave in whole keys
	private int startOctave = PianoConfig.DEFAULT_START_OCTAVE;
	// variables used by the keymap
	public int notesPerOctave = PianoConfig.DEFAULT_KEYS_PER_OCTAVE;

	/**
	 Constructor for NoteKeyboard
	 **/
	public NoteKeyboard(PianoView view, int totalKeys, int rootNote)
	{
        // The MIDI port inherited from MidiPortHolder is what playNote, stopNote and the program
        // change use when it is non-null.
        super();
		midiCache = new HashMap<Integer,CacheDataSource>();
		activeNotes = new Hashtable<Integer,Note>();
		namedNotes = new Hashtable<String,Note>();
		this.rootNote = rootNote;
		this.totalKeys = totalKeys;
		// store parent
		owner = view;
		// Two rows only when the preference is on and the owner is in mode 3; updateLayout below
		// divides by rowCount, so it is set first.
		if(PianoPreferences.isTwoRowsViewMode(owner.activity) && owner.mode == 3) {
			rowCount = 2;
		}
		else{
			rowCount = 1;
		}

		// call for a layout refresh
		updateLayout();
        // From Android M on, MIDI devices are attached and the constructor returns, so the flag
        // below is cleared only on older versions.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ){
			MidiDeviceSetup.attachMidi(this, owner);
			return;
        }
        PianoConfig.showMidiNumsDefault = false;
    }

	/**
	 * Drawing is not done here; the owner repaints on its next pass when the flag is set.
	 */
	final void markDirty()
	{
		owner.needsRedraw = true;
	}

	/**
	 Paints keyboard key surface
	 **/
	final void paintBackground(CanvasDrawer b)
	{
		// fill surface
		b.setColor(owner.backgroundColor);
		b.setColor(Color.RED);
        // The chord text is refreshed on the UI thread, and only once the owner has a surface
        // holder.
        if(owner.surfaceHolder != null)
        {
	    	// schedule update on the UI thread
            owner.activity.runOnUiThread(new ChordTextUpdater(owner));
        }
	}

	/**
	 called by the activity upon pressing a key.
	 **/
	final void pressNote(int midiNote)
	{
        // Guard so a press before setup does nothing.
        if((activeNotes == null))
        {
        	return;
        }
        // A new Note replaces any entry for the same number; pressed marks it as local input,
        // which drawNote shows as a blue fill and a thicker ring.
        Note noteKey = new Note(midiNote, this);
		noteKey.pressed = true;// Local User
		activeNotes.put(midiNote, noteKey);
		markDirty();
	}

	/**
	 Adds notes to the active notes; a note that is still active is marked as retriggered.
	 **/
	final void addNotes(ArrayList <Integer> midiNoteListMain)
	{
        // Does nothing when the table has not been created.
        if(activeNotes == null)
			return;
		for(int nx = 0; nx < midiNoteListMain.size(); nx++)
		{
			Integer midiNote = midiNoteListMain.get(nx);
			new StringBuilder("Adding keyboard note: ").append(midiNote);
			// An existing note that is no longer fresh is kept and only flagged as retriggered; a
			// fresh entry is replaced with a new Note, as is an absent one.
			if(activeNotes.containsKey(midiNote))
			{
				Note key = activeNotes.get(midiNote);
				if(key != null && !key.fresh) {
					key.retriggered = true;
				}
				else
				{
					activeNotes.put(midiNote, new Note(midiNote, this));
					markDirty();
				}
			}
			else
			{
				activeNotes.put(midiNote, new Note(midiNote, this));
				markDirty();
			}
		}
    }

	/**
	 Removes the given notes from the active notes
	 */
	final void removeNotes(ArrayList<Integer> midiNoteList)
	{
		// Removing a number that is not present changes nothing, but each element still requests a
		// redraw; an empty list requests none.
		for(int nx = 0; nx < midiNoteList.size(); nx++)
		{
			activeNotes.remove(midiNoteList.get(nx));
			markDirty();
		}
	}

	/**
	 Draws a note on the note keyboard
	 **/
	final void drawNote(CanvasDrawer surface, Note hitNote, String noteLetter, boolean softNote)
	{
		// startPos is read as the time left before the note and endPos as the percentage of the
		// value bar still showing.
		final boolean fresh = hitNote.fresh;
	    double timeRemaining = hitNote.startPos;
	    double valueRemaining = hitNote.endPos;

        surface.setFont(owner.paintMedium);

	    // Half a key width; it is both the marker diameter and the base for the marker offsets.
	    final int keyPos = keyWidth/2;

	    if (hitNote.velocity < 0) {
	        Math.abs(hitNote.velocity);
	    }

	    // notes outside the view only flag the overflow
	    if(!chordMode && hitNote.note > maxNote) {
	        aboveRange = true;
	    	return;
	    }

	    if(!chordMode && hitNote.note < rootNote) {
	        belowRange = true;
	        return;
	    }

	    // if note in range, draw accordingly
	    int xPlacement = 0;
	    int positionOriginY = 0;
	    int positionOriginX = 0;
		if(!chordMode) {
			if (hitNote.inKey) {
				// White-key index of the note within its octave. Example: rootNote 36, note 52
				// gives semitone 4 and index 2; the offset 52 - 48 = 4 adds no octave; adding 7 -
				// 0 gives column 9.
				int positionIndex = semitoneToWhiteIndex(hitNote.note % notesPerOctave);
				// Distance from the octave above the root's octave; a negative distance means the
				// note lies in the root's own octave, which takes one octave off the column.
				int octaveOffset = hitNote.note - (rootNote / notesPerOctave * notesPerOctave + notesPerOctave);
				positionIndex += octaveOffset >= 0 ? octaveOffset / notesPerOctave * octaveSize : - octaveSize;
				// Shifts by the root's white index so column 0 is the root key; for note 40 and
				// root 36 the column is 2 - 7 + 7 = 2.
				positionIndex += octaveSize - semitoneToWhiteIndex(rootNote % notesPerOctave);
                // Default y is near the bottom of the lower row when two rows are shown.
                positionOriginY = rowCount * keyMargin + gapHeight + gapHeight - keyPos;

                // Columns past one row's width move to the upper row. With 4 visible octaves on 2
                // rows, a row holds 14 columns, so column 16 becomes column 2 above.
                if (positionIndex >= visibleOctaves / rowCount * octaveSize && rowCount == 2) {
                    positionIndex %= (int) visibleOctaves / rowCount * octaveSize;
                    positionOriginY = keyMargin + gapHeight - keyPos;
                }
                if (rowCount == 1) {
                    positionOriginY = keyMargin + gapHeight - keyPos;
                }
                // Left edge of the white key's column.
                positionOriginX = leftMargin + (positionIndex * keyWidth);
            } else if (!hitNote.inKey) {
                positionOriginY = rowCount * keyMargin + gapHeight + gapHeight - keyPos;
                // blackKeyIndex gives the white column to the right of the black key; the half-key
                // shift below centers the marker on the boundary between the two whites.
                int positionIndex = blackKeyIndex(hitNote.note % notesPerOctave);
				int octaveOffset = hitNote.note - (rootNote / notesPerOctave * notesPerOctave + notesPerOctave);
				positionIndex += octaveOffset >= 0 ? octaveOffset / notesPerOctave * octaveSize : - octaveSize;
				positionIndex += octaveSize - semitoneToWhiteIndex(rootNote % notesPerOctave);

                // Same row wrapping as for white keys, using the black key's column.
                if (positionIndex > visibleOctaves / rowCount * octaveSize && rowCount == 2) {
                    positionIndex %= (int) visibleOctaves / rowCount * octaveSize;
                    positionOriginY = keyMargin + gapHeight - keyPos;
                }
                if (rowCount == 1) {
                    positionOriginY = keyMargin + gapHeight - keyPos;
                }
                // Moving back half a key places the black key on the line between its neighbouring
                // white keys.
                positionOriginX = leftMargin + (positionIndex * keyWidth) - (keyWidth / 2);
            }
		}

        // Quarter of the key width; it insets the marker inside the key.
        final int ovalMargin = keyPos/2;
        surface.setColor(Color.RED);
        // Black-key markers move up into the shorter black key; once the note has started they
        // move by gapHeight - gapHalf, otherwise by gapHeight - keyPos.
        if (!hitNote.inKey)  {
            if(timeRemaining <= 0.0) {
				positionOriginY -= gapHeight - gapHalf;
            }
            else
            {
                positionOriginY -= gapHeight - keyPos;
            }
        }

        // value bar of the key
        if(valueRemaining > 0.0)
        {
            if (hitNote.inKey) {
                surface.setColor(PianoConfig.whiteKeyColor);
            }
            else
            {
                surface.setColor(PianoConfig.blackKeyColor);
            }
            // The bar shrinks from the top as endPos falls. Example: endPos 75 and keyMargin 40
            // give a top of 10; width 50 adds 20, so the bottom is 30 and the height 20.
            int barTop = (int) ((100.0 - hitNote.endPos) / 100.0 * keyMargin);
            int barBottom = (int) (hitNote.width / 100.0 * keyMargin) + barTop;
            // The bottom is clamped to keyMargin, so a bar never reaches below the margin band.
            int barHeight = (barBottom > keyMargin ? keyMargin : barBottom) - barTop;
            int barWidth;
            int barX;
            if (hitNote.inKey) {
                barWidth = keyWidth;
                barX = positionOriginX;
            } else {
                barWidth = blackKeyWidth;
                // Black bars start half a key right of the origin, then shift left by the
                // per-pitch offset from blackKeyOffset.
                barX = keyWidth / 2 + positionOriginX - blackKeyOffset(hitNote.note % notesPerOctave);
            }
            float radiusX = cornerRadius;
            float radiusY = cornerRadius;
            surface.paint.setStyle(Paint.Style.FILL);
            // Any exception while drawing the fill is caught and ignored, so the outline and label
            // are still attempted.
            try {
                RectF barRect = new RectF();
                barRect.set(barX, barTop, barX + barWidth, barTop + barHeight);
                surface.canvas.drawRoundRect(barRect, radiusX, radiusY, surface.paint);
            } catch (Exception ex) {
            }
            // The outline uses the opposite key color so it stands out against the fill.
            if (hitNote.inKey) {
                surface.setColor(PianoConfig.blackKeyColor);
                surface.drawRoundRect(barX, barTop, barWidth, barHeight, cornerRadius, cornerRadius);
            } else {
                surface.setColor(PianoConfig.whiteKeyColor);
                surface.drawRoundRect(barX, barTop, barWidth, barHeight, cornerRadius, cornerRadius);
            }
            if (showNoteNames)
            {
                surface.setFont(owner.paintCaption);
                surface.setColor(PianoConfig.whiteKeyColor);
                // The bar label is the MIDI number, not a letter name.
                String noteName = "" + hitNote.note;
                int textY = barTop + barHeight - owner.paintLarge.getHeight();
                int anchorX = CanvasDrawer.textAnchorX;
                int anchorY = CanvasDrawer.textAnchorY;
                surface.drawString(noteName, barX, textY);
            }
        }

		// Since && binds before ||, markers appear for a started note with value left, or for a
		// soft note whose time is exactly zero.
		if (showMarkers && (timeRemaining < 0 && valueRemaining > 0 || softNote && timeRemaining == 0 )){
			// Only notes that are no longer fresh get a filled dot; blue for local presses, red
			// for the rest.
			if(!fresh)
			{
				if(hitNote.pressed) {
					surface.setColor(Color.parseColor(AppConfig.BLUE_NOTE_COLOR));
				}
				else
				{
					surface.setColor(Color.parseColor(AppConfig.RED_NOTE_COLOR));
				}
                // shift the marker on black keys
                if(!hitNote.inKey) {
                    // Black-key dots are nudged by a fraction of keyPos per pitch class; with
                    // keyPos 20, pitch class 10 gives (int) 3.1 = 3 pixels right.
                    if (hitNote.note % 12 == 6)
                        xPlacement = (int) (keyPos * -0.125);
                    else if (hitNote.note % 12 == 1)
                        xPlacement = (int) (keyPos * -0.09);
                    else if (hitNote.note % 12 == 10)
                        xPlacement = (int) (keyPos * 0.155);
                    else if (hitNote.note % 12 == 3)
                        xPlacement = (int) (keyPos * 0.125);
                }
                // Top-left of the keyPos-sized square that holds the dot.
                int xPosition = positionOriginX + ovalMargin + xPlacement;
                int yPosition = positionOriginY - ovalMargin;
                try {
                    surface.paint.setStyle(Paint.Style.FILL);
                    RectF oval = new RectF();
                    oval.set(xPosition, yPosition, xPosition + keyPos, yPosition + keyPos);
                    surface.canvas.drawArc(oval, 0.0f, 360.0f, false, surface.paint);
                } catch (Exception ex) {
                }
			}
			surface.setColor(PianoConfig.blackKeyColor);
			if(fresh) {
				surface.setColor(0xFF0000);
			}
            int xPosition = positionOriginX + ovalMargin + xPlacement;
            int yPosition = positionOriginY - ovalMargin;
            // local notes get a thicker ring
            Integer lineThickness = hitNote.pressed ? 5: 2;
            // The stroke width is saved and restored in finally, since the paint is shared with
            // later drawing; -1 marks that it was never read.
            float oldStrokeWidth = -1.0f;
            try {
                oldStrokeWidth = surface.paint.getStrokeWidth();
                RectF oval = new RectF();
                oval.set(xPosition, yPosition, xPosition + keyPos, yPosition + keyPos);
                Paint.Style oldStyle = surface.paint.getStyle();
                surface.paint.setStyle(Paint.Style.STROKE);
                if (lineThickness != null) {
                    surface.paint.setStrokeWidth(lineThickness.intValue());
                } else {
                    surface.paint.setStrokeWidth(2.0f);
                }
                surface.canvas.drawArc(oval, 0.0f, 360.0f, false, surface.paint);
                surface.paint.setStyle(oldStyle);
            } catch (Exception ex) {
            } finally {
                if (oldStrokeWidth >= 0.0f && surface.paint != null) {
                    surface.paint.setStrokeWidth(oldStrokeWidth);
                }
            }
			surface.setFont(owner.paintLarge);
			owner.paintLarge.getHeight();
			surface.setFont(owner.paintSmall);
			owner.paintSmall.getHeight();

            // The letter sits right of the dot, a quarter of the small font's height below the
            // origin.
            if(showLabels) {
                surface.setColor(PianoConfig.whiteKeyColor);
                int labelY = positionOriginY + owner.paintSmall.getHeight() / 4;
                int anchorX = CanvasDrawer.textAnchorX;
                int anchorY = CanvasDrawer.textAnchorY;
                surface.drawString(noteLetter, positionOriginX + keyPos + xPlacement, labelY);
            }
		}
	}

	/**
	 Draws the pressed white keys of the user chord
	 **/
	public final void drawPressedWhiteKeys(CanvasDrawer surface)
	{
		// Each white column of each row is checked, and only keys held in keyStates are overlaid.
		surface.setFont(owner.paintCaption);
		int keysPerRow = visibleKeyCount / rowCount;
		if (owner.mode == 2) {
			keysPerRow = visibleKeyCount / rowCount;
		}
		for (int i = 0; i < keysPerRow; i++) {
			for (int row = 0; row < rowCount; row++) {
				// MIDI note of white column i. With rootNote 36 and i = 9, semitone 4 plus one
				// octave of 12 gives 52. Each further row continues keysPerRow columns later.
				int column = i + row * keysPerRow;
				int note = rootNote / notesPerOctave * notesPerOctave
						+ whiteIndexToSemitone((semitoneToWhiteIndex(rootNote % notesPerOctave) + column) % octaveSize)
						+ (semitoneToWhiteIndex(rootNote % notesPerOctave) + column) / octaveSize * notesPerOctave;
				// keyStates is indexed from rootNote, so notes below the root or past the player
				// count are skipped; this runs only in modes 2 and 3 and needs reloadPlayers
				// first.
				if ((owner.mode == 2 || owner.mode == 3) && note - rootNote >= 0 && note - rootNote < keyStates.length && keyStates[note - rootNote]) {
					surface.setColor(!AppConfig.altHighlightColors ? whiteKeyColor - 5592405 : -360577);
					// Alpha 160 of 255 leaves the overlay about 63 percent opaque.
					surface.paint.setAlpha(160);
					int semitone = note % notesPerOctave;
					Rect rect = new Rect();
					// The overlay covers one column from the row's top down the full white-key
					// height.
					rect.set(leftMargin + keyWidth * i, getKeyTop(row), leftMargin + keyWidth * i + keyWidth, getKeyTop(row) + gapHeight);
					Bitmap keyBitmap = PianoSurfaceView.whiteKeyB5sBitmap;
					// The bitmap is picked by pitch class, with the C at MIDI note 108 getting its
					// own image.
					if (semitone == 0 && note == 108) {
						keyBitmap = PianoSurfaceView.whiteKeyB0fsBitmap;
					} else if (semitone == 0) {
						keyBitmap = PianoSurfaceView.whiteKeyB0sBitmap;
					} else if (semitone == 2) {
						keyBitmap = PianoSurfaceView.whiteKeyB2sBitmap;
					} else if (semitone == 4) {
						keyBitmap = PianoSurfaceView.whiteKeyB4sBitmap;
					} else if (semitone == 5) {
						keyBitmap = PianoSurfaceView.whiteKeyB5sBitmap;
					} else if (semitone == 7) {
						keyBitmap = PianoSurfaceView.whiteKeyB7sBitmap;
					} else if (semitone == 9) {
						keyBitmap = PianoSurfaceView.whiteKeyB9sBitmap;
					} else if (semitone == 11) {
						keyBitmap = PianoSurfaceView.whiteKeyB11sBitmap;
					}
					surface.canvas.drawBitmap(keyBitmap, null, rect, null);
					surface.paint.setAlpha(0);
				}
			}
		}
	}

	/**
	 * Top y of a row's keys; rows count from the bottom. Example: two rows, keyMargin 40 and
	 * gapHeight 200 give 280 for row 0 and 40 for row 1; one row gives keyMargin.
	 */
	private int getKeyTop(int row)
	{
		return (rowCount - row) * keyMargin + (rowCount - row - 1) * gapHeight;
	}

	/**
	 Draws the pressed black keys of the user chord
	 **/
	public final void drawPressedBlackKeys(CanvasDrawer surface)
	{
		for (int row = 0; row < rowCount; row++) {
			// One extra column per row reaches a black key to the right of the last white column.
			for (int i = 0; i < visibleKeyCount / rowCount + 1; i++) {
				int rootSemitone = rootNote % notesPerOctave;
				int column = i + row * (visibleKeyCount / rowCount);
				// The "- 1" selects the semitone just left of white column i. With rootNote 36,
				// column 1 is D at 38, giving C-sharp at 37; column 0 gives 35, which fails the
				// range check.
				int note = rootNote / notesPerOctave * notesPerOctave
						+ whiteIndexToSemitone((semitoneToWhiteIndex(rootNote % notesPerOctave) + column) % octaveSize)
						+ (semitoneToWhiteIndex(rootNote % notesPerOctave) + column) / octaveSize * notesPerOctave - 1;
				if ((owner.mode == 2 || owner.mode == 3) && note - rootNote >= 0 && note - rootNote < keyStates.length && keyStates[note - rootNote]) {
					// ceil(rootSemitone / 2) equals the root's white index for all white roots,
					// such as 5 giving 3 and 11 giving 6.
					double halfRoot = rootSemitone / 2.0;
					// skip positions that have no black key
					if (((int) Math.ceil(halfRoot) + i) % octaveSize != 0 && ((int) Math.ceil(halfRoot) + i) % octaveSize != 3
							&& (((int) Math.ceil(halfRoot) + i) % octaveSize != 1 || i < visibleKeyCount / rowCount
							|| rootNote + (int) (visibleOctaves / rowCount * notesPerOctave) < 108)) {
						int color = blackKeyColor;
						surface.setColor(color);
						int keyX = leftMargin + keyWidth * i;
						int semitone = note % notesPerOctave;
						// keyX is the left edge of column i, so the black key straddles the
						// boundary, pulled left by the per-pitch offset.
						int barX = keyX - blackKeyOffset(semitone);
						surface.setColor(color);
						if (blackKeyColor == PianoConfig.whiteKeyColor) {
							if (!AppConfig.altHighlightColors) {
								surface.setColor(blackKeyColor - 6710886);
							} else {
								surface.setColor(-16715777);
							}
						} else if (!AppConfig.altHighlightColors) {
							surface.setColor(blackKeyColor + 6710886);
						} else {
							surface.setColor(-16715777);
						}
						surface.setColor(PianoConfig.blackKeyColor);
						Rect rect = new Rect();
						// The black overlay is blackKeyWidth wide and gapHalf tall from the row's
						// top.
						rect.set(barX, getKeyTop(row), barX + blackKeyWidth, getKeyTop(row) + gapHalf);
						Bitmap keyBitmap = PianoSurfaceView.blackKeyB8Bitmap;
						if (semitone == 1) {
							keyBitmap = PianoSurfaceView.blackKeyR1Bitmap;
						} else if (semitone == 3) {
							keyBitmap = PianoSurfaceView.blackKeyB3Bitmap;
						} else if (semitone == 6) {
							keyBitmap = PianoSurfaceView.blackKeyB6Bitmap;
						} else if (semitone == 8) {
							keyBitmap = PianoSurfaceView.blackKeyB8Bitmap;
						} else if (semitone == 10) {
							keyBitmap = PianoSurfaceView.blackKeyB10Bitmap;
						}
						surface.canvas.drawBitmap(keyBitmap, null, rect, null);
					}
				}
			}
		}
	}

	/**
	 * Left shift of a black key by pitch class, for a key width of 60: C-sharp 20, D-sharp 15,
	 * F-sharp 22, A-sharp (int) 12.996 = 12, G-sharp half the black width; other values give 0.
	 */
	private int blackKeyOffset(int input)
	{
        switch(input)
        {
            case 1 : return keyWidth * 1 / 3;
            case 3 : return keyWidth * 1 / 4;
            case 6 : return (int) (keyWidth * .375);
            case 8 : return blackKeyWidth * 1 / 2;
            case 10 : return (int) (keyWidth * .2166);
            default: return 0;
        }
	}

	/**
	 * Fewer than two active notes give an empty string; so does any exception, since result starts
	 * empty.
	 */
	final String getChordNotation()
	{
		String result = "";
		if(activeNotes.size() < 2)
			return "";
		int[] noteList;
		try{
			noteList = new int[activeNotes.size()];
			int index = 0;
			for (Enumeration<Integer> e = activeNotes.keys() ; e.hasMoreElements();)
			{
                // Hashtable keys come in no set order, which is why the array is sorted before
                // naming.
                noteList[index++] = e.nextElement();
			}

			Arrays.sort(noteList);
			// Midi Notes to English Chord notation + keys
			result = ChordNamer.chordName(noteList);
		}
		catch (Exception ex){

		}
		return result;
	}

	final String getUserChordNotation()
	{
		// keyStates is null before reloadPlayers; that case returns an empty string.
		if(keyStates == null)
			return "";
		int[] noteListInt;
		String result = "";
		try{
			ArrayList<Integer> noteList = new ArrayList<Integer>();

			for(int i = 0; i < keyStates.length; i++)
			{
				if(keyStates[i])
				{
					// keyStates is indexed from rootNote, so the index is turned back into an
					// absolute MIDI note.
					Integer midiNote = rootNote + i;
					noteList.add(midiNote);
				}
			}
			noteListInt = new int[noteList.size()];
			for(int index = 0; index < noteList.size(); index++)
			{
				noteListInt[index] = noteList.get(index);
				new StringBuilder("Adding User Chord Note: ").append(noteListInt[index]);
			}

			Arrays.sort(noteListInt);
			// Midi Notes to English Chord notation + keys
			result = ChordNamer.chordName(noteListInt);
		}
		catch (Exception ex){

		}
		return result;
	}

	/**
	 calculates the gap between keys depending
	 on the number of channels
	 **/
	private void updateKeyGap()
	{
		// Example: drawHeight 475, two rows and keyMargin 40 give (475 - 80) / 2 = 197 pixels per
		// row.
		gapHeight = (owner.drawHeight - (rowCount * keyMargin)) / rowCount;
	}

	/**
	 Resets the whole view layout and reloads the players
	 **/
	final void resetLayout()
	{
		// updateScale reads the octave preference first; the layout is then forced to one row, and
		// totalKeys rebuilt from visibleOctaves, so 2 octaves with the two-row preference give 4
		// octaves and 48 keys.
		updateScale();
    	setRowCount(1);
    	// reset the total number of keys according to current scale
    	totalKeys = (int)(visibleOctaves * notesPerOctave);

    	// A root of 24 is replaced with defaultRootNote.
    	if(rootNote == 24){
    		rootNote = defaultRootNote;
    	}

    	// Layout runs before reloading because updateNoteRange sets playerCount, which sizes the
    	// new arrays.
    	updateLayout();

		reloadPlayers(false);
	}

    /**
	 reads the number of visible octaves from the preferences
	 **/
	public final void updateScale()
	{
		// Mode 2 reads the play-octave preference and leaves rowCount unchanged.
		if(owner.mode == 2)
		{
			visibleOctaves = PianoPreferences.getPlayOctaves(owner.activity);
			return;
		}
		rowCount = 1;
		if(PianoPreferences.isTwoRowsViewMode(owner.activity))
		{
			rowCount = 2;
		}

		// The stored count spans every row, so two rows of 2 octaves store 4.
		visibleOctaves = PianoPreferences.getViewOctaves(owner.activity) * rowCount;
	}

	public final void setVolume(float volume)
	{
        // Needs notePlayers from reloadPlayers; players created later take the stored volume in
        // loadMidiPlayer.
        for(int i = 0; i < notePlayers.length; i++)
        {
			if(notePlayers[i] != null)
			{
				notePlayers[i].setVolume(volume, volume);
			}
        }
        if(midiPlayer != null)
		{
			midiPlayer.setVolume(volume, volume);
		}
        this.volume = volume;
	}

	/**
	 Creates a player for a note file, caching the data source on newer devices
	 **/
	private MediaPlayer loadMidiPlayer(String path, int note, int rootNote)
	{
		// The note becomes absolute before building the name; prefix P, root 36 and key 4 read the
		// file P40.mid.
		note = rootNote + note;
        final String fileName = path + note +".mid";
		MediaPlayer newPlayer = null;
		try
		{
			newPlayer = new MediaPlayer();
            newPlayer.setVolume(volume, volume);
		    newPlayer.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
            // From Android M on, one data source per note is kept in midiCache and handed to each
            // new player for that note.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                CacheDataSource source = null;
                if(midiCache.containsKey(note))
                {
                    source = midiCache.get(note);
                }
                else
                {
                    source = new CacheDataSource(new CacheFile(AppConfig.currentSongPath + fileName, "r",owner.activity));
                }
                newPlayer.setDataSource(source);
                midiCache.put(note,source);
            } else {
                // Older versions open the file, pass its descriptor and close the stream.
                File file = new File(AppConfig.currentSongPath + fileName);
                FileInputStream fis = new FileInputStream(file);
                newPlayer.setDataSource(fis.getFD());
                fis.close();
            }
			// prepare runs synchronously, so the player can start as soon as it is returned.
			newPlayer.prepare();
		}
		catch (Exception e) {
			new StringBuilder("Error while init MIDI note: ").append(AppConfig.currentSongPath).append(fileName).append(", Exception: ").append(e.getMessage());
		}
		return newPlayer;
	}

	/**
	 Plays a key through the MIDI port, the note players, the sound pool or the audio track
	 **/
    public final void playNote(final int key, final float volumeFactor)
	{
	    // Locks keyStates, so calling before reloadPlayers throws.
	    synchronized (keyStates) {
	        // Nothing plays before the players exist, or for a held key unless retrigger is set.
	        if (notePlayers == null || !retrigger && keyStates[key] ) {
	            new StringBuilder("Key already Pressed: ").append(keyStates[key]);
	        	return;
	        }

			// Programs below 128 load one player per key on first use; higher programs create the
			// shared SoundPool or AudioTrack once.
			if(owner.pianoActivity.instrumentIndex < 128) {
				// lazy loading
				if(notePlayers[key] == null)createPlayer(key);
			}
			else
			{
				if(AppConfig.useSoundPool)
				{
					if(soundPool == null)createPlayer(key);
				}
				else
				{
					if(streamTrack == null)createPlayer(key);
				}
			}

			// A connected MIDI port takes precedence; the local player is still created above but
			// only the note-on message is sent.
			if(port != null)
			{
				sendNote(key, true);
			}
			else {
	        if(owner.pianoActivity.instrumentIndex < 128)
	        {
                try {
                    new StringBuilder("Seeking Note: ").append(rootNote).append(" : ").append(key);
                    // With sustain on, volumeFactor scales the volume but is capped at 1, so
                    // volume 0.8 and factor 1.5 give 0.8; otherwise the factor is ignored.
                    if (PianoConfig.sustainDefault) {
						float gain = volumeFactor;
						if(volumeFactor > 1.0f)gain = 1.0f;
                        notePlayers[key].setVolume(volume * gain, volume * gain);
                    } else {
						float gain = volume;
                        notePlayers[key].setVolume(gain, gain);
                    }
					// Seeking to 0 makes a repeated press restart the note from its beginning.
					notePlayers[key].seekTo(0);
					new StringBuilder("Playing Note: ").append(rootNote).append(" : ").append(key);
					notePlayers[key].start();
                } catch (Exception ex) {
                    new StringBuilder("Error while playing: ").append(ex.getMessage());
                }
            } else {
				if(AppConfig.useSoundPool) {
					// Loop 10 repeats the sample ten more times. Without a loaded sample there is
					// no sound pool.
					if (soundPool != null) soundPool.play(soundId, 1.0f, 1.0f, 1, 10, 1.0f);
				}
				else
				{
                    // Streaming runs on its own thread so the blocking writes do not hold the
                    // caller.
                    Thread audioTrackThread = new Thread(new Runnable() {
                        @Override
                        public final void run()
                        {
                            // One note streams at a time; a later note ends the earlier one.
                            final int stream = ++streamCount;
                            // Threads queue on the track lock; a waiting thread has already raised
                            // streamCount, so the one streaming stops at its next chunk.
                            synchronized (streamTrack) {
                            FileInputStream is = null;
                            String path = null;
                            try {
								// Without a sample path the thread returns before starting the
								// track.
								path = wavPath(owner.pianoActivity.instrumentIndex);
                            } catch (Exception exc) {
                                return;
                            }
                            File file = new File(path);
                            // The sample is read in chunks of 512 KiB.
                            byte[] byteData = new byte[512 * 1024];
                            int length = (int) file.length();
                            // pitch the sample, recorded at 1046.5 Hz, to the note
                            double ratio = Math.pow(1.059463, rootNote + key - 69) * 440.0 / 1046.5;
                            // The rate is the track's native rate times the pitch ratio. With a
                            // native 44100 Hz, note 81 gives about 880 / 1046.5 ≈ 0.84 and a rate
                            // near 37080. Note 69 gives 440 Hz and a rate near 18540.
                            streamTrack.setPlaybackRate((int) (playbackRate * ratio));
                            streamTrack.play();
                            try {
                                is = new FileInputStream(file);
                            } catch (FileNotFoundException e) {
                                // A missing file stops the track that was just started.
                                streamTrack.stop();
                                return;
                            }
                            // skip the wav header
                            try {
                                is.skip(88);
                            } catch (IOException e) {

                            }
                            int count = 0;
                            // The loop moves on by the bytes read each pass; if a read throws,
                            // count keeps its last value.
                            for (int i = 0; i < length; i += count) {
                                try {
                                    count = is.read(byteData, 0, 512 * 1024);
                                } catch (IOException e) {

                                }
                                // Ends at end of file, or once a newer note has raised
                                // streamCount.
                                if (count == -1 || stream != streamCount)
                                    break;
                                // In stream mode the write blocks until the track accepts the
                                // data.
                                streamTrack.write(byteData, 0, count);
                            }
                            try {
                                is.close();
                            } catch (IOException e) {

                            }
                            // Stopping here ends playback once the data has been written or the
                            // note superseded.
                            streamTrack.stop();
                            }
                        }
                    });
                    audioTrackThread.start();
				}
            }
			}
		}
		new StringBuilder("Finished Playing Note: ").append(rootNote).append(" : ").append(key);
	}

	/**
	 * Program change on channel 2: status 0xC0 | 2 = 0xC2 and the program number; three bytes go
	 * from a 32-byte buffer.
	 */
	private void sendProgramChange(int program){
		int channel = 2;
		byte [] bytes = new byte[32];
		bytes[0] = (byte) (0xc0 | channel);
		bytes[1] = (byte) program;//Instrument.
		bytes[2] = 0;//Unused
		if(port != null) {
			try {
				// Messages are sent only from Android M on; an IOException is dropped.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				port.send(bytes, 0, 3);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Note-on uses status 0x92 and note-off 0x82 on channel 2; velocity is volume times 127, so
	 * 0.5 gives 63.
	 */
	private void sendNote(int key, boolean on){

		// The key is an offset from rootNote, the same index used for keyStates and notePlayers.
		int note = rootNote + key;
		int channel = 2;
		byte [] bytes = new byte[32];
		bytes[0] = on ? (byte) (0x90 | channel): (byte) (0x80 | channel);
		bytes[1] = (byte) note;
		bytes[2] = (byte) (volume * 127);
		if(port != null) {
			try {
				new StringBuilder("Sending Note: ").append(note).append(", On = ").append(on);
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
				port.send(bytes, 0, 3);
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Returns -1 when x lies in a white key's left edge under a black key, 1 in its right edge,
	 * else 0.
	 */
	final int getKeyStyle(int note, int x)
	{
		int styleCode = 0;
        // Left zones: half the black width for D, E and A, a quarter for G, three quarters for B.
        // Example: keyWidth 60, blackKeyWidth 35, x 125 on D gives 5 < 17, so -1.
        if(((x % keyWidth) < blackKeyWidth/2 && ((note % notesPerOctave) == 2 || (note % notesPerOctave) == 4 ||(note % notesPerOctave) == 9)) ||
                ((x % keyWidth) < blackKeyWidth*1/4 && (note % notesPerOctave) == 7) ||
                (x % keyWidth) < blackKeyWidth*3/4 && (note % notesPerOctave) == 11)
		{
			styleCode = -1;
		}
		else if(((x % keyWidth) > keyWidth - blackKeyWidth/2 &&((note % notesPerOctave) == 0 || (note % notesPerOctave) == 2 || (note % notesPerOctave) == 7)) ||
                ((x % keyWidth) > keyWidth - blackKeyWidth*3/4 && (note % notesPerOctave) == 5) ||
                ((x % keyWidth) > keyWidth - blackKeyWidth*1/4 && (note % notesPerOctave) == 9) )
		{
			styleCode = 1;
		}
		return styleCode;
	}

	/**
	 * Like getKeyStyle but split at half the key width; E and B can only give -1, C and F only 1,
	 * D, G and A either; x exactly at the middle gives 0.
	 */
	final int getKeyAlignment(int note, int x)
	{
		int styleCode = 0;
        if(((x % keyWidth) < keyWidth/2 && ((note % notesPerOctave) == 2 || (note % notesPerOctave) == 4 ||(note % notesPerOctave) == 9)) ||
                ((x % keyWidth) < keyWidth/2 && (note % notesPerOctave) == 7) ||
                ((x % keyWidth) < keyWidth/2 && (note % notesPerOctave) == 11))
		{
			styleCode = -1;
		}
		else if(((x % keyWidth) > keyWidth/2 && ((note % notesPerOctave) == 0 || (note % notesPerOctave) == 2 || (note % notesPerOctave) == 7)) ||
                ((x % keyWidth) > keyWidth/2 && (note % notesPerOctave) == 5) ||
                ((x % keyWidth) > keyWidth/2 && (note % notesPerOctave) == 9) )
		{
			styleCode = 1;
		}
		return styleCode;
	}

	//############################################################################
	// draw labels
	//############################################################################

	/**
	 draws the octave labels and the note numbers of the keys
	 **/
	public final void drawKeyLabels(CanvasDrawer b)
	{
		// Each white column of each row is visited; octave and note-number labels are drawn
		// independently.
		b.setFont(owner.paintSmall);

		for(int i = 0; i < visibleKeyCount; i++)
		{
			for(int row = 0; row < rowCount; row++) {
                if(showOctaveLabels) {
                    // Example: root 36, column 7, row 0 gives (36 - 24) / 12 + 1 + 7 / 7 = 3, so
                    // "C3"; a later row adds its octave count.
                    int octaveID = (rootNote - 24) / notesPerOctave + 1 + (semitoneToWhiteIndex(rootNote % notesPerOctave) + i) / octaveSize + (int) (row * visibleOctaves / rowCount);

                    // label each C key
                    if (((semitoneToWhiteIndex(rootNote % notesPerOctave)) + i) % octaveSize == 0 && octaveID <= 8) {
                        b.setColor(PianoConfig.blackKeyColor);
                        String noteLabel = "C" + octaveID;
                        // Labels sit 0.375 of a key width in from the column's left edge.
                        int labelX = leftMargin + (int) (keyWidth * (i + .375));
                        // The octave label sits one large-font height below the row's top,
                        // matching getKeyTop.
                        int labelY = (rowCount - row) * keyMargin + (rowCount - row - 1) * gapHeight + owner.paintLarge.getHeight();
                        int anchorX = CanvasDrawer.textAnchorX;
                        int anchorY = CanvasDrawer.textAnchorY;
                        b.drawString(noteLabel, labelX, labelY);
                    }
                }
                if(showNoteNames) {
                    int root = rootNote;
                    // The number uses the same column-to-note formula as drawPressedWhiteKeys.
                    String noteName = "" + (root / notesPerOctave * notesPerOctave + whiteIndexToSemitone((semitoneToWhiteIndex(root % notesPerOctave) + i) % octaveSize) + (semitoneToWhiteIndex(root % notesPerOctave) + i) / octaveSize * notesPerOctave);
                    int labelX = leftMargin + (int) (keyWidth * (i + .375));
                    int nextRow = row + 1;
                    // Placed one large-font height above the y of keyMargin * (row + 1) +
                    // gapHeight * (row + 1).
                    int labelY = keyMargin * nextRow + nextRow * gapHeight - owner.paintLarge.getHeight();
                    int anchorX = CanvasDrawer.textAnchorX;
                    int anchorY = CanvasDrawer.textAnchorY;
                    b.drawString(noteName, labelX, labelY);
                }
			}
		}
	}

	final void updateLayout()
    {
		// Color preferences are 1-based; 0 or an index past the table keeps the current color.
		int colorIndex = PianoPreferences.getWhiteKeysColor(owner.pianoActivity) - 1;
		if (colorIndex >= 0 && colorIndex < SongLibrary.WHITE_KEY_COLORS.length)
		{
			whiteKeyColor = SongLibrary.WHITE_KEY_COLORS[colorIndex];
		}
		int blackColorIndex = PianoPreferences.getBlackKeysColor(owner.pianoActivity) - 1;
		if (blackColorIndex >= 0 && blackColorIndex < SongLibrary.BLACK_KEY_COLORS.length)
		{
			blackKeyColor = SongLibrary.BLACK_KEY_COLORS[blackColorIndex];
		}
		showNoteNames = PianoPreferences.isShowMidiNums(owner.pianoActivity);
		chordMode = PianoPreferences.isShowAllNotes(owner.pianoActivity);
		showLabels = PianoPreferences.isShowNoteLetters(owner.pianoActivity);
		showMarkers = PianoPreferences.isShowNoteCircle(owner.pianoActivity);
		showOctaveLabels = PianoPreferences.isShowStartOctave(owner.pianoActivity);
        // font size
		int shift = FontPaint.defaultStyle;
        // This font is sized from keyWidth as it stands before this pass recomputes it.
        scaleFont = FontPaint.create(FontPaint.STYLE_ITALIC, keyWidth);
        leftMargin = 0;
        // Example: totalKeys 48 gives 4 octaves; with two rows each row gets 2 * 7 = 14 columns.
        visibleOctaves = (double)totalKeys/notesPerOctave;
        visibleKeyCount = (int)(visibleOctaves/rowCount * octaveSize);

        // SETTINGS
        int measure = owner.viewHeight;
        aspectRatio = 1.6546763304176832;
        bottomMargin = 5;
        shadowOffset = 5;
		// Base size is the view height divided by PianoConfig.keyScale and by the row count.
		keyWidthBase = (int)(measure / PianoConfig.keyScale)/rowCount;
		// When this default is on, in mode 2 or on one row, the columns span every row plus one
		// extra.
		if(PianoConfig.showNoteLettersDefault && (owner.mode == 2 || rowCount == 1))
		{
			visibleKeyCount = (int)(visibleOctaves * octaveSize) + 1;
		}

		if(owner.mode == 2){
			aspectRatio = 1.6546763304176832;
			bottomMargin = 5;
		}
		else if(rowCount == 1 && keyWidthBase < measure * (2.0 / 3.0))
		{
			keyWidthBase = (int)(measure * (2.0 / 3.0));
		}

		keyMargin = keyWidthBase;
		// Integer division; 1080 pixels over 29 columns gives 37, leaving 7 pixels.
		keyWidth = (owner.viewWidth - leftMargin * 2) / visibleKeyCount;
        blackKeyWidth = (int)(keyWidth / 1.6901410355088489);

		// drawHeight and keyMargin must be set before updateKeyGap, which uses both.
		owner.drawHeight = owner.viewHeight - bottomMargin;
		updateKeyGap();
		gapHalf = (int)(gapHeight / aspectRatio);

        // center the keys
		leftMargin = (owner.viewWidth - visibleKeyCount * keyWidth)/2;

        int shift3 = FontPaint.defaultStyle;
        owner.paintLarge = FontPaint.create(FontPaint.STYLE_BOLD, keyWidth * 2/4);

        int shift4 = FontPaint.defaultStyle;
        owner.paintSmall = FontPaint.create(FontPaint.STYLE_BOLD_ITALIC, keyWidth/5);
        // Runs after visibleOctaves and rowCount are final, since maxNote and playerCount depend
        // on them.
        updateNoteRange();
        cornerRadius = 1.0f / (float) aspectRatio * 6.0f;
	}

	/**
	 releases all keys and stops the notes that are playing
	 **/
	public final void stopAllNotes()
	{
		// Before reloadPlayers there is nothing to stop.
		if(notePlayers == null)
			return;
		synchronized (keyStates) {
			for (int i = 0; i < notePlayers.length; i++) {
				keyStates[i] = false;
				// All key states are cleared; with a MIDI port every key, otherwise players that are
				// null or still playing, go through stopNote.
				if (port != null || notePlayers[i] == null || notePlayers[i].isPlaying())
					stopNote(i);
			}
		}
	}

	public final void stopNote(int key)
	{
		// Held under the same lock as playNote so a stop never interleaves with a start.
		synchronized(keyStates) {
			if (port != null) {
				sendNote(key, false);
			} else {
				// Per-key players are silenced only in seek mode; otherwise they play on.
				if (owner.pianoActivity.instrumentIndex < 128) {
					if (useSeek) {
						if (notePlayers[key] != null) {
							silenceNote(key);
						}
					}
				} else {
					// Stopping the shared track ends whichever note is streaming.
					if (streamTrack != null) {
						streamTrack.stop();
					}
				}
			}
			if (sustainPedal) {
				keyStates[key] = false;
			}
		}
	}

	private void silenceNote(int key)
	{
        // With sustain allowed the player pauses; otherwise it seeks to 9750 ms.
        if (PianoConfig.sustainAllowed)
        {
            notePlayers[key].pause();
        } else {
            // seek approach
            notePlayers[key].seekTo(9750);
        }
	}

	public final void reloadPlayers(boolean isCacheRefresh)
	{
		// The old players are torn down and new arrays of playerCount entries made, so
		// updateNoteRange must have run for the current range.
		ready = false;
        useSeek = PianoPreferences.isUseSustainNote(owner.pianoActivity, owner.pianoActivity.instrumentIndex);
        // set new program
		if(port != null)
		{
			sendProgramChange(owner.pianoActivity.instrumentIndex);
		}
        if(notePlayers != null) {
            for (int i = 0; i < notePlayers.length; i++) {

                if (notePlayers[i] != null) {
                    notePlayers[i].stop();
                    notePlayers[i].release();
                    notePlayers[i] = null;
                }
            }
        }
		stopMidiPlayer();
        notePlayers = null;
        // New arrays start with every key unpressed and no player loaded.
        notePlayers = new MediaPlayer[playerCount];
        keyStates = new boolean[playerCount];
        sustained = new boolean[playerCount];

        // The cache is kept unless asked to refresh, so reloading for the same notes reuses the
        // sources.
        if(isCacheRefresh){ midiCache.clear(); }
		// midiPlayer is already released here, so setVolume only stores the value that
		// restartMidi's new player takes up.
		volume = PreferenceHelper.getSynthVolume(owner.activity);
		setVolume(volume);

		restartMidi();
	}

	/**
	 * The key index is used only for per-key players; programs above 127 replace the shared
	 * SoundPool or AudioTrack.
	 */
	private void createPlayer(int i)
	{
        String preKey = AppConfig.TEMP_DIR_NAME;
		if(owner.pianoActivity.instrumentIndex > 127) {
			if (AppConfig.useSoundPool ) {
				soundPool = createSoundPool(owner.pianoActivity.instrumentIndex);
			}
			else
			{
				streamTrack = createAudioTrack();
			}
		}
		else
		{
            if(useSeek)
            {
                // Seek mode reads files whose prefix ends in "s".
                preKey += "s";
            }
            new StringBuilder("Creating Key Note: ").append(preKey).append(rootNote + i).append(".mid");
            notePlayers[i] = loadMidiPlayer(preKey, i, rootNote);
        }
		if(ready) {
			return;
		}
	}

	private AudioTrack createAudioTrack()
	{
		// 44.1 kHz, 16-bit stereo PCM, in stream mode with the smallest buffer the platform
		// allows.
		int sampleRate = 44100;
		int track = AudioTrack.getMinBufferSize(sampleRate,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT);

		AudioTrack audio = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRate,
				AudioFormat.CHANNEL_OUT_STEREO,
				AudioFormat.ENCODING_PCM_16BIT,
				track,
				AudioTrack.MODE_STREAM);
		// base rate used for pitching
		playbackRate = audio.getPlaybackRate();
		return audio;
	}

	private SoundPool createSoundPool(int program)
	{
		AudioManager mgr = (AudioManager) owner.activity.getSystemService(Context.AUDIO_SERVICE);
		// Overwrites the volume field with the music stream's level; 10 of 15 gives about 0.67.
		volume = (float) mgr.getStreamVolume(AudioManager.STREAM_MUSIC) / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        owner.activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		SoundPool.Builder builder = new SoundPool.Builder();
		builder.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_GAME)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.build());
		// At most five samples sound at once.
		builder.setMaxStreams(5);
		SoundPool result = builder.build();
		// Load the sample
		try
		{
			// load returns the sample ID at once while decoding continues in the background; any
			// exception gives a null pool.
			soundId = result.load(wavPath(program), 1);
			return result;
		}
		catch (Exception ex){
			return null;
		}
	}

	private static String wavPath(int program) {
		// The program indexes DebugFlags.SAMPLE_NAMES, so a program past the table throws, which
		// callers catch.
		return AppConfig.currentSongPath + DebugFlags.SAMPLE_NAMES[program] + ".wav";
	}

	private void restartMidi()
	{
		if(midiPlayer != null) {
			midiPlayer.stop();
			midiPlayer.release();
            midiPlayer = null;
		}
		// Root 0 and note 60 read the file named prefix plus "60.mid".
		midiPlayer = loadMidiPlayer(AppConfig.TEMP_DIR_NAME,60, 0);
	}

	private void stopMidiPlayer()
	{
		if (midiPlayer != null) {
			midiPlayer.stop();
			midiPlayer.release();
			midiPlayer = null;
		}
	}

	public final void clearNotes() {
		activeNotes.clear();
		markDirty();
	}

	/**
	 computes the highest visible note and the number of note players
	 **/
	public final void updateNoteRange()
	{
        // Single row: the note at the column just past the row. Example: root 36, 4 octaves gives
        // column 28, which is semitone 0 and 4 octaves up, so 36 + 48 = 84.
        if(rowCount == 1) {
            maxNote = (int) (rootNote/ notesPerOctave*notesPerOctave + whiteIndexToSemitone((semitoneToWhiteIndex(rootNote % notesPerOctave)
                    + (int)(visibleOctaves / rowCount * octaveSize)) % octaveSize) + (semitoneToWhiteIndex(rootNote % notesPerOctave) + (int)(visibleOctaves / rowCount * octaveSize)) / octaveSize * notesPerOctave + notesPerOctave * visibleOctaves / rowCount * 0.0);
        }
        else
        {
            // max shown on 2 channel
            maxNote = (int) (rootNote/notesPerOctave*notesPerOctave + whiteIndexToSemitone((semitoneToWhiteIndex(rootNote % notesPerOctave) + (int)(visibleOctaves* octaveSize - 1.0)) % octaveSize) + (semitoneToWhiteIndex(rootNote % notesPerOctave) + (int)(visibleOctaves* octaveSize - 1.0)) / octaveSize * notesPerOctave + notesPerOctave * visibleOctaves / rowCount * 0.0);
        }
        if(rowCount == 1)
        {
            // On one row the player count equals maxNote, so root 36 with 4 octaves gives 84
            // players indexed from the root.
            playerCount = maxNote;
            return;
        }
		// player count on 2 channel
        playerCount = (int) (rootNote / notesPerOctave * notesPerOctave + whiteIndexToSemitone((semitoneToWhiteIndex(rootNote % notesPerOctave) + (int) (visibleOctaves / rowCount * octaveSize - 1.0)) % octaveSize) + (semitoneToWhiteIndex(rootNote % notesPerOctave) + (int) (visibleOctaves / rowCount * octaveSize - 1.0)) / octaveSize * notesPerOctave + notesPerOctave * visibleOctaves / rowCount * 0.0);
	}

	public final Note getNote(Integer midiNote) {
		return activeNotes.get(midiNote);
	}

    /**
     set the number of rows
     this affects the number of keys being drawn.
     **/
    public final void setRowCount(int count)
    {
        this.rowCount = count;
        // Only the row height is recomputed; widths and columns wait for the next updateLayout.
        updateKeyGap();
    }

    /**
	 does this store a handle to this note?
	 **/
	final boolean hasNote(Integer midiNote) {
		return activeNotes.containsKey(midiNote);
	}

	public final boolean hasActiveNotes()
	{
		return !activeNotes.isEmpty();
	}

    //Static Math Methods
    public static int blackKeyIndex(int index)
    {
        // Maps a black key's semitone to the white column after it across two octaves; 13 gives 8,
        // and white keys give -1.
        switch(index)
        {
            case 1 : return 1;
            case 3 : return 2;
            case 6 : return 4;
            case 8 : return 5;
            case 10 : return 6;
            case 13 : return 8;
            case 15 : return 9;
            case 18 : return 11;
            case 20 : return 12;
            case 22 : return 13;
            default: return -1;
        }
    }
    /**
     * Converts a Key's Semitone index to its white key index
     * @param index
     * @return
     */
    public static int semitoneToWhiteIndex(int index)
    {
        // White semitones 0 to 12 map to columns 0 to 7; black keys and values above 12 give -1.
        switch(index)
        {
            case 0 : return 0;
            case 2 : return 1;
            case 4 : return 2;
            case 5 : return 3;
            case 7 : return 4;
            case 9 : return 5;
            case 11 : return 6;
            case 12 : return 7;
            default: return -1;
        }
    }
    /**
     * Converts a White key index to its semitone index
     * @param index
     * @return
     */
    public static int whiteIndexToSemitone(int index)
    {
        // Two octaves of white columns: 0 to 14 map to semitones 0 to 24, so 8 gives 14; anything
        // else gives -1.
        switch(index)
        {
            case 0 : return 0;
            case 1 : return 2;
            case 2 : return 4;
            case 3 : return 5;
            case 4 : return 7;
            case 5 : return 9;
            case 6 : return 11;
            case 7 : return 12;
            case 8 : return 14;
            case 9 : return 16;
            case 10 : return 17;
            case 11 : return 19;
            case 12 : return 21;
            case 13 : return 23;
            case 14 : return 24;
            default: return -1;
        }
    }
}
