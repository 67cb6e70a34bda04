/*
 * Copies bundled songs, optional lessons and optional WAV samples from assets into
 * MidiConfig.currentSongPath, then writes a set of per-instrument MIDI files. Each file is made by
 * copying a template asset with an instrument byte and then patching a two-byte pattern in copies
 * of it. installAssets runs the whole sequence, blocks the calling thread for one second and sets
 * activity.initialized last. Every file path is joined by plain string concatenation, with no
 * separator added here.
 */
package com.soltevo.android.pi.lib;

import android.app.Activity;

import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.midi.config.MidiConfig;
import com.soltevo.android.pianoinstructor.PianoConfig;
import com.soltevo.android.pianoinstructor.PianoPreferences;
import com.soltevo.android.pianoinstructor.SongLibrary;
import com.soltevo.android.pi.ui.PianoActivity;
import com.soltevo.android.utils.FileUtils2;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SampleInstaller {
	
	public static final String TAG = "com.soltevo.android.pi.lib.c";

	public static void installAssets(PianoActivity activity) {

		// The value 3 selects the instrument saved by getLastSynthInstrument. Any other setting
		// exports instrument 0.
		int synthType= PianoPreferences.getSynthInstrument(activity);
		int synthType0=0;
		if (synthType ==3){
			synthType0 =PianoPreferences.getLastSynthInstrument(activity);
		}
		
					// Entries have the form "title:asset", and index 1 after the split is the
					// asset file name. An entry without a colon throws
					// ArrayIndexOutOfBoundsException.
					for (int i=0;i< SongLibrary.BUNDLED_SONGS.length;i++) {
						FileUtils2.copyAssetToDir(activity, SongLibrary.BUNDLED_SONGS[i].split(":")[1], MidiConfig.currentSongPath);
					}
					

					if(PianoConfig.lessonActive) {
						for (int i=0;i< SongLibrary.PRACTICE_LESSONS.length;i++) {
							FileUtils2.copyAssetToDir(activity, SongLibrary.PRACTICE_LESSONS[i].split(":")[1], MidiConfig.currentSongPath);
						}
					}
					
					// Sample names are copied only from index 128 upward, each with ".wav"
					// appended.
					if (PianoConfig.tempoAskDefault==true)
					for (int i=128;i< DebugFlags.SAMPLE_NAMES.length;i++) {
						FileUtils2.copyAssetToDir(activity, DebugFlags.SAMPLE_NAMES[i]+".wav", MidiConfig.currentSongPath);
					}
	
				// The template is chosen with the same sustain test as in exportInstruments, using
				// the "s" prefix when sustain is on.
				String name= MidiConfig.TEMP_DIR_NAME+"0.mid";
				if (PianoPreferences.isUseSustainNote(activity, synthType0)){
					name= MidiConfig.TEMP_DIR_NAME+"s0.mid";
				}
				FileUtils2.copyAssetToDir(activity, name, MidiConfig.currentSongPath);
				exportInstruments(activity, (byte) (synthType0));

					
					
					try {
						// Interruption is logged and the method continues. initialized is still
						// set, and the thread's interrupt status is left cleared.
						Thread.sleep(1000);
					} catch (InterruptedException ex) {
						Logger.getLogger(PianoActivity.class.getName()).log(Level.SEVERE, null, ex);
					}

				  activity.initialized =true;
	}

	/**
	 * The first copy must exist on disk before the loop, because every patch reads it as its
	 * source. For i = 1..127, one file per program number is patched from that copy. Afterwards
	 * the plain template is copied again and patched to 60. When sustain is off, this rewrites
	 * 60.mid, which the loop already produced.
	 */
	public static void exportInstruments(Activity activity, byte instrument) {
		String name= MidiConfig.TEMP_DIR_NAME+"0.mid";
		// Any Activity other than PianoActivity throws ClassCastException here.
		PianoActivity pianoActivity = (PianoActivity) activity;
		if (PianoPreferences.isUseSustainNote(pianoActivity, instrument)){
			name= MidiConfig.TEMP_DIR_NAME+"s0.mid";
		}
		copyInstrument(activity, name, MidiConfig.currentSongPath+name, instrument);
		for (int i=1;i<=127;i++) {
			String target= MidiConfig.TEMP_DIR_NAME+i+".mid";
			if (PianoPreferences.isUseSustainNote(pianoActivity, instrument)){
				target= MidiConfig.TEMP_DIR_NAME+"s"+i+".mid";
			}
			patchInstrument(MidiConfig.currentSongPath+name, MidiConfig.currentSongPath+target, (byte) i);
		}
		String plainName= MidiConfig.TEMP_DIR_NAME+"0.mid";
		copyInstrument(activity, plainName, MidiConfig.currentSongPath+plainName, instrument);
		String middleC= MidiConfig.TEMP_DIR_NAME+"60.mid";
		patchInstrument(MidiConfig.currentSongPath+plainName, MidiConfig.currentSongPath+middleC, (byte) 60);
	}

	/**
	 * Produces 128 files, synthSample0..synthSample127, each copied from the plain template with
	 * its own byte.
	 */
	public static void exportSynthSamples(Activity activity) {
		String name= MidiConfig.TEMP_DIR_NAME+"0.mid";
		for (int i=0;i<=127;i++) {
			copyInstrument(activity, name, MidiConfig.currentSongPath+"synthSample"+i+".mid", (byte) i);
		}
	}

	private static void copyInstrument(Activity activity, String assetName, String targetPath, byte instrument) {
		FileUtils2.copyAssetWithByte((PianoActivity) activity, assetName, targetPath, instrument);
	}

	private static void patchInstrument(String sourcePath, String targetPath, byte instrument) {
		// The source file is left untouched. The patched bytes go to targetPath, and the same
		// instrument value fills both replacement bytes.
		FileUtils2.patchFileBytes(new File(sourcePath), targetPath, new byte[]{109, 114}, new byte[]{instrument, instrument});
	}
}
