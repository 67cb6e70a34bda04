/*
 * Process-wide display and instrument settings held as public statics. The scalars are not final,
 * so any class can change them at runtime, and the final arrays still have writable elements.
 * PianoView uses PRACTICE_TEMPO directly as its practice frame interval and derives the perform
 * interval from PERFORM_TEMPO_BASE, so the default base of 100 gives 130 ms at performance 0. The
 * name table holds the 128 General MIDI programs, 0 to 127. SAMPLE_NAMES is that same array, not a
 * copy, so a write through either name shows in both.
 */
package com.soltevo.android.midi.config;

import com.soltevo.android.resources.R;

/**
 * Static constants and switches shared by the player, the keyboard and the lists.
 */
public final class DebugFlags
{
	/** Debug logging switch. */
	public static boolean enabled = false;

	/** Delay before a track monitor starts, in ms. */
	public static long startDelay = 0;

	/** Chromatic note names, C first. */
	public static final String[] NOTE_NAMES = {"C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A", "A#", "B"};

	/** Text size of the player's labels. */
	public static int defaultTextSize = 20;
	/** Text size of the keyboard's labels. */
	public static int keyTextSize = 20;

	/** Time between two drawn frames, in ms. */
	public static int frameIntervalMs = 40;
	/** Frame time in practice mode, in ms. */
	public static int PRACTICE_TEMPO = 40;
	/** Frame time in perform mode at performance 0, in ms. */
	public static int PERFORM_TEMPO_BASE = 100;

	/** Handler codes: notes above the shown range, below it, or none outside it. */
	public static int TRIANGLE_RIGHT_MSG = 7001;
	/**
	 * The three codes run from 7001 to 7003. Because these fields are not final, they are not
	 * constant expressions, so a switch cannot use them as case labels.
	 */
	public static int TRIANGLE_LEFT_MSG = 7002;
	public static int TRIANGLE_BOTH_MSG = 7003;

	/** General MIDI instrument names, indexed by program number. */
	public static final String[] INSTRUMENT_NAMES = {
		"Acoustic Grand Piano", "Bright Acoustic Piano", "Electric Grand Piano", "Honky-tonk Piano",
		"Electric Piano 1", "Electric Piano 2", "Harpsichord", "Clavinet",
		"Celesta", "Glockenspiel", "Music Box", "Vibraphone", "Marimba", "Xylophone", "Tubular Bells", "Dulcimer",
		"Drawbar Organ", "Percussive Organ", "Rock Organ", "Church Organ", "Reed Organ", "Accordion", "Harmonica", "Tango Accordion",
		"Acoustic Guitar (nylon)", "Acoustic Guitar (steel)", "Electric Guitar (jazz)", "Electric Guitar (clean)",
		"Electric Guitar (muted)", "Overdriven Guitar", "Distortion Guitar", "Guitar Harmonics",
		"Acoustic Bass", "Electric Bass (finger)", "Electric Bass (pick)", "Fretless Bass",
		"Slap Bass 1", "Slap Bass 2", "Synth Bass 1", "Synth Bass 2",
		"Violin", "Viola", "Cello", "Contrabass", "Tremolo Strings", "Pizzicato Strings", "Orchestral Harp", "Timpani",
		"String Ensemble 1", "String Ensemble 2", "Synth Strings 1", "Synth Strings 2",
		"Choir Aahs", "Voice Oohs", "Synth Choir", "Orchestra Hit",
		"Trumpet", "Trombone", "Tuba", "Muted Trumpet", "French Horn", "Brass Section", "Synth Brass 1", "Synth Brass 2",
		"Soprano Sax", "Alto Sax", "Tenor Sax", "Baritone Sax", "Oboe", "English Horn", "Bassoon", "Clarinet",
		"Piccolo", "Flute", "Recorder", "Pan Flute", "Blown Bottle", "Shakuhachi", "Whistle", "Ocarina",
		"Lead 1 (square)", "Lead 2 (sawtooth)", "Lead 3 (calliope)", "Lead 4 (chiff)",
		"Lead 5 (charang)", "Lead 6 (voice)", "Lead 7 (fifths)", "Lead 8 (bass + lead)",
		"Pad 1 (new age)", "Pad 2 (warm)", "Pad 3 (polysynth)", "Pad 4 (choir)",
		"Pad 5 (bowed)", "Pad 6 (metallic)", "Pad 7 (halo)", "Pad 8 (sweep)",
		"FX 1 (rain)", "FX 2 (soundtrack)", "FX 3 (crystal)", "FX 4 (atmosphere)",
		"FX 5 (brightness)", "FX 6 (goblins)", "FX 7 (echoes)", "FX 8 (sci-fi)",
		"Sitar", "Banjo", "Shamisen", "Koto", "Kalimba", "Bagpipe", "Fiddle", "Shanai",
		"Tinkle Bell", "Agogo", "Steel Drums", "Woodblock", "Taiko Drum", "Melodic Tom", "Synth Drum", "Reverse Cymbal",
		"Guitar Fret Noise", "Breath Noise", "Seashore", "Bird Tweet", "Telephone Ring", "Helicopter", "Applause", "Gunshot"};
	/** Base names of the .wav samples, indexed by program; only programs past 127 play one. */
	public static final String[] SAMPLE_NAMES = INSTRUMENT_NAMES;

	/** Icon of each instrument in the lists, one per program. */
	public static final int[] INSTRUMENT_ICONS = new int[INSTRUMENT_NAMES.length];
	static {
		// Runs once when the class is initialised, so INSTRUMENT_ICONS always holds exactly one
		// entry per program name.
		for (int i = 0; i < INSTRUMENT_ICONS.length; i++) {
			// Every program gets the same drawable, so any index from 0 to 127 yields a valid
			// icon.
			INSTRUMENT_ICONS[i] = R.drawable.cleft;
		}
	}
}
