/*
 * Static catalogs for the piano app: the bundled songs and practice lessons, note letters, two key
 * color palettes, and the help tips with their drawable ids. Song and lesson entries are plain
 * strings that pair a display title with a MIDI file name. Two mutable flags, enableLessonMode and
 * helpShown, sit beside the constant tables for other classes to set.
 */
package com.soltevo.android.pianoinstructor;

import com.soltevo.android.common.res.R;

public final class SongLibrary
{
	public static boolean enableLessonMode = false;

	/**
	 * Each entry is "title:file name" with one colon, for example title "Schubert - Ave Maria" and
	 * file "Schubert-Ave_Maria.mid"; a colon inside a title or file name would blur where the two
	 * parts meet.
	 */
	public final static String[] BUNDLED_SONGS =
	{"Bach - Air on G String:Bach-Air_on_G_String_BWV1068.mid",
	 "Bach - Little Fugue in G:Bach-Little_Fugue_in_G-_BWV578.mid",
	 "Bach - Partita No2 in C:Bach-Partita_No2_in_C-_BWV826_1Sinfonia.mid",
	 "Marcello A - Oboe Concerto in S2 Adagio:Marcello_A-Oboe_Concerto_in_S_2Adagio.mid",
	 "Schubert - Ave Maria:Schubert-Ave_Maria.mid",
	 "Ukraine - Ring Christmas Bells Canon:Ukraine-Ring_Xmas_Bells_canon.mid",
	 "Bach - Toccata Adagio and Fugue in C:Bach-Toccata_Adagio_and_Fugue_in_C_BWV564.mid",
	 "Bach - Jesu Joy of Man Desiring:Bach-Jesu_Joy_of_Man_Desiring.mid",
	 "Bach - Partita No1 in C:Bach-Partita_No1_in_C_BWV772.mid",
	 "Bach - Siloti:Bach-Siloti.mid",
	 "Bach - Fugue No2 in C:Bach-WTC1_Fugue_No2_in_C-_BWV847.mid",
	 "Bach - Arrangement Prelude in C:PRS-Bach-Arrangement_Prelude_in_C-_BWV999.mid",
	 "Bach - Concerto No5 in F:Bach-Kb_Concerto_No5_in_F-_BWV1056_2Largo.mid",
	 "Rameau - Gavotte 3Variation:Rameau-Gavotte_3Variation.mid",
	 "Bach - Fugue no10 in E:Bach-WTC1_Fugue_No10_in_E-_BWV855.mid",
	 "Bach - 2Part Invention No8 in F:Bach-2Part_Invention_No8_in_F_BWV779.mid",
	 "Bach - Double Concerto in D:Bach-Double_Concerto_in_D-_BWV1043_1v.mid",
	 "Bach - Partita No1 in Bb:Bach-Partita_No1_in_Bb_BWV825_7Gigue.mid",
	 "Bach - Partita No3 in E:Bach-Partita_No3_in_E_BWV1006_1Prelude.mid",
	 "Bach - Prelude in C:Bach-Prelude_in_C-_BWV999.mid",
	 "Bach - Prelude No6 in D:Bach-WTC1_Prelude_No6_in_D-_BWV851.mid",
	 "Bach - Solfeggietto:CPE_Bach-Solfeggietto.mid"
	};

	/**
	 * Same "title:file name" form; these file names keep spaces and parentheses, for example
	 * "Practise Lesson - Chords Suspended.mid".
	 */
	public final static String[] PRACTICE_LESSONS = {"Chords Maj7 part 1:Practise Lesson - Chords Maj7 (part 1).mid",
													 "Chords Major 7ths part 2:Practise Lesson - Chords Major 7ths (part 2).mid",
													 "Chords Power part 1:Practise Lesson - Chords Power (part 1).mid",
													 "Chords Power part 2:Practise Lesson - Chords Power (part 2).mid",
													 "Chords 7ths part 1:Practise Lesson - Chords 7ths (part 1).mid",
													 "Chords 7ths part 2:Practise Lesson - Chords 7ths (part 2).mid",
													 "Chords Augmented part 1:Practise Lesson - Chords Augmented (part 1).mid",
													 "Chords Diminished part 1:Practise Lesson - Chords Diminished (part 1).mid",
													 "Chords Diminished part 2:Practise Lesson - Chords Diminished (part 2).mid",
													 "Chords Suspended:Practise Lesson - Chords Suspended.mid"};
	
	/**
	 * Only the seven natural notes, indexes 0 to 6 from C to B, with no sharps or flats.
	 */
	public static final String[] NOTE_NAMES = {"C", "D", "E", "F","G", "A", "B"}; 
	/**
	 * Eleven opaque ARGB ints with alpha byte FF. The black-key table holds the same colors with
	 * the first two swapped, so index 0 makes white keys white and black keys black.
	 */
	public static final int[] WHITE_KEY_COLORS = 
		{
											0xFFFFFFFF,	0xFF000000,	0xFF444444, 0xFF888888,0xFFCCCCCC, 
											0xFF0000FF,	0xFF00FFFF,	0xFF00FF00,	0xFFFF00FF,	0xFFFF0000, 
											0xFFFFFF00};
	
	public static final int [] BLACK_KEY_COLORS = 
			{
											0xFF000000, 0xFFFFFFFF,	0xFF444444, 0xFF888888, 0xFFCCCCCC,
											0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFF00FF, 0xFFFF0000,
											0xFFFFFF00
		};
	public static boolean helpShown = false;
	public static String[] HELP_TIPS = { 
											"Piano instructor works with MIDI files. To load a MIDI file use the \"Load Song\" option from the Menu", 
											"Did you know that you can load your own MIDI files from the \"MIDI files\" tab?"};
	
	/**
	 * Boxed Integer drawable ids; this array and HELP_TIPS both have two entries, so an index that
	 * is valid for one is valid for the other.
	 */
	public static Integer[] HELP_TIP_IDS = {R.drawable.help_empty, R.drawable.help_midifiles};
}
