/*
 * Mutable static settings for the MIDI file scan: the folder it starts from and the file endings
 * it lists, written without dots.
 */
package com.soltevo.android.midi.config.scan;

/**
 * Where the MIDI file scanner starts and which file endings it lists.
 */
public final class ScanDefaults
{
	/** Folder the scan starts from; null means the external storage root. */
	public static String rootPath = null;
	public static String[] extensions = {"mid", "midi", "kar"};
}
