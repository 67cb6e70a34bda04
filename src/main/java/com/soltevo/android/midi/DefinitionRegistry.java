package com.soltevo.android.midi;

import android.content.Context;

import com.soltevo.android.constants.source.SourceType;
import com.soltevo.android.res.R;
import com.soltevo.android.utils.FileUtils2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * <h1>DefinitionRegistry - Interval definition loader</h1>
 *
 * <p>
 * Loads chord/modal interval definitions from a semicolon-separated resource.
 * Each line contains a name followed by integer values.
 * </p>
 *
 * <h2>Error Handling</h2>
 * <ul>
 *   <li>Lines with an empty name are skipped.</li>
 *   <li>Duplicate names ignored.</li>
 * </ul>
 */
public class DefinitionRegistry {

    /** Class tag */
    public static final String TAG = "com.soltevo.android.c.c";

    /** Parsed definitions. */
    public LinkedHashMap<String, IntervalSet> entries;

    public DefinitionRegistry(Context context) {
        ArrayList<String> lines = FileUtils2.readLines(context, "defs/mimetypes.csv",
                SourceType.RAW,
                R.raw.chords_modal_intervals);

        entries = new LinkedHashMap<>();

        for (String line : lines) {
            // split drops trailing empty parts, so "maj;0;4;7;" gives the name "maj" and {0, 4,
            // 7}. A name with no numbers gives an empty array.
            String[] parts = line.split(";");

            // split never yields null. An empty line gives one empty part and is skipped.
            String name = parts[0];
            if ((name == null) || name.equals(""))
                continue;

            int[] nums = new int[parts.length - 1];

            for (int i = 1; i < parts.length; i++) {
                // A non-numeric part, or one with spaces, throws NumberFormatException and aborts
                // the whole constructor.
                nums[i - 1] = Integer.parseInt(parts[i]);
            }

            // The first line with a given name wins, and the map keeps file order.
            if (!entries.containsKey(name)) {
                IntervalSet intervalSet = new IntervalSet(name, nums);
                entries.put(name, intervalSet);
            }
        }
    }
}
