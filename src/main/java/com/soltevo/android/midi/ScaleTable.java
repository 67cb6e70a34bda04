/*
 * Builds a map from scale name to interval pattern, read from a semicolon-separated resource whose
 * first field is the name and second the intervals. Rows with an empty name field are skipped. For
 * a repeated name only the first row is kept, and the map keeps file order.
 */
package com.soltevo.android.midi;

import android.content.Context;

import com.soltevo.android.constants.source.SourceType;
import com.soltevo.android.utils.AppResources;
import com.soltevo.android.utils.FileUtils2;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ScaleTable {
    public static final String TAG = "com.soltevo.android.c.q";
    public LinkedHashMap<String, IntervalSet> entries;
    String[] columnNames = {"SCALE", "INTERVALS"};
    public ScaleTable(Context context) {
        ArrayList<String> lines = FileUtils2.readLines(context, "defs/mimetypes.csv",
                SourceType.DEFAULT, AppResources.RawResources.scales_modal_intervals);
        entries = new LinkedHashMap<String, IntervalSet>();
        for (String line : lines) {
            String scale = getColumn(line, "SCALE");
            String intervals = getColumn(line, "INTERVALS");
            if (scale != null && !scale.equals("")) {
                int[] ivalArr = parseIntervals(intervals);
                if (!entries.containsKey(scale)){
                    IntervalSet modal = new IntervalSet(scale, ivalArr);
                    entries.put(scale, modal);
                }
            }
        }
    }

    // Each character of the interval string is one single-digit interval
    private static int[] parseIntervals(String intervals) {
        // Each character must be a digit, because Integer.parseInt throws on anything else;
        // "2212221" becomes {2,2,1,2,2,2,1}.
        int[] itv = new int[intervals.length()];
        for (int j=0; j<intervals.length(); j++) {
            itv[j] = Integer.parseInt(String.valueOf(intervals.charAt(j)));
        }
        return itv;
    }


    /**
     * Column meaning comes from position only: field j is named by columnNames[j]. Quotes are
     * stripped, and a field reading "null" in quotes is passed over. A missing column gives "".
     */
    private String getColumn(String values, String name) {
        if (values == null)
            return "";
        String[] valArr = values.split(";");
        for (int j=0; j<valArr.length; j++) {
            if (!valArr[j].equals("\"null\"")) {
                if (columnNames[j].equals(name)) {
                    return valArr[j].replace("\"", "");
                }
            }
        }
        return "";
    }

}
