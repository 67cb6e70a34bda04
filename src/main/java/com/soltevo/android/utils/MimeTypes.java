/*
 * Loads the MIME table from defs/mimetypes.csv through FileUtils.readLines and indexes it three
 * ways: extension to entry, MIME type to entry, and display label to FilterGroup, whose extensions
 * map to their text conversion method. Group cells of the form @string/name resolve to a localized
 * label and a category. The constructor also fills the static asset list from the Mimetypes asset
 * folder and overwrites the static labels with localized strings, so these statics reflect the
 * latest instance. getMimeType blends the table with the platform MimeTypeMap.
 */
package com.soltevo.android.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.webkit.MimeTypeMap;

import com.soltevo.android.constants.AppConfig;
import com.soltevo.android.constants.source.SourceType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class MimeTypes {

    public static final String TAG = "q";
    /**
     * Keyed by the resolved display label, not the raw CSV cell.
     */
    public Hashtable<String, FilterGroup> groups;
    /**
     * The last CSV row for an extension wins.
     */
    private Map<String, MimeEntry> extensionMap;
    /**
     * The first CSV row for a MIME type wins.
     */
    private Map<String, MimeEntry> typeMap;
    public boolean includeAll;
    /**
     * Field positions in each row: getCsvField matches a column by index, so this order must match
     * the CSV.
     */
    String[] csvColumns = new String[]{
             "EXTENSION", "TYPE", "GROUP", "TEXT_CONVERSION_METHOD", "GROUP_SORT", "EXT_SORT"
    };

    public static String allLabel = "All";
    public static String allTextLabel = "All Text";
    public static String plainTextLabel =" Plain Text (txt)";
    private static ArrayList<String> mimeTypeAssets;

    public static ArrayList<String> getAssetList() {
        return mimeTypeAssets;
    }


    public MimeTypes(Context context) {
        try {
            AssetManager am = context.getAssets();
            String[] assetList = am.list("Mimetypes");
            // If listing fails, the static list keeps its earlier value, which is null before any
            // successful load.
            mimeTypeAssets = new ArrayList<String>(Arrays.asList(assetList));
        }catch(IOException e){
            // the asset list stays unset
        }
        allLabel = context.getString(AppResources.StringResources.all);
        allTextLabel = context.getString(AppResources.StringResources.allText);
        plainTextLabel = context.getString(AppResources.StringResources.plainTextTxt);
        this.extensionMap = new HashMap<String, MimeEntry>();
        this.typeMap = new HashMap<String, MimeEntry>();

        ArrayList<String> values = FileUtils.readLines(context, "defs/mimetypes.csv", SourceType.DEFAULT, AppResources.RawResources.mimetypes);

            this.groups = new Hashtable<String, FilterGroup>();
            // Collects the extensions of groups that have a conversion method; it is registered
            // under allTextLabel only when includeAll is true.
            FilterGroup allTexts = new FilterGroup(allTextLabel, 0);
            allTexts.hasConversion = true;
            if (includeAll)
                groups.put(allTextLabel, allTexts);

            for (String line : values) {
                String ext = getCsvField(line, "EXTENSION");
                String mime = getCsvField(line, "TYPE");
                String group = getCsvField(line, "GROUP");
                String category = null;
                // A cell such as @string/audio_filter becomes a localized label and a category.
                // Torrents and others get a label but no category. A plain-text group cell keeps
                // its text, with a null category.
                if (group.startsWith("@string")) {
                    GroupLabel groupLabel = new GroupLabel();

                    if (group.startsWith("@string/")) {
                        String label = group.split("/")[1];
                        if (label.equals("audio_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.audio_filter;
                            groupLabel.category = "audio";
                        } else if (label.equals("video_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.video_filter;
                            groupLabel.category = "video";
                        } else if (label.equals("pictures_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.pictures_filter;
                            groupLabel.category = "image";
                        } else if (label.equals("archive_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.archive_filter;
                            groupLabel.category = "archive";
                        } else if (label.equals("executable_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.executable_filter;
                            groupLabel.category = "executable";
                        } else if (label.equals("documents_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.documents_filter;
                            groupLabel.category = "document";
                        } else if (label.equals("scripts_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.scripts_filter;
                            groupLabel.category = "script";
                        } else if (label.equals("torrents_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.torrents_filter;
                        } else if (label.equals("others_filter")) {
                            groupLabel.labelResId = AppResources.StringResources.others_filter;
                        }
                    }

                    group = context.getString(groupLabel.labelResId);
                    category = groupLabel.category;
                }
                int groupSort = getCsvInt(line, "GROUP_SORT");
                int extSort = getCsvInt(line, "EXT_SORT");
                String conv = getCsvField(line, "TEXT_CONVERSION_METHOD");

                // Rows with an empty group are skipped and enter none of the maps.
                if (group != null && !group.equals("")) {
                    MimeEntry entry = new MimeEntry(ext, mime, group, conv, groupSort, extSort);
                    // group holds the category, which stays null for plain-text groups; the
                    // display label is in groupName.
                    entry.group = category;
                    // A group's sortOrder comes from the first row that creates it.
                    if (!groups.containsKey(group)) {
                        FilterGroup grp = new FilterGroup(group, groupSort);
                        groups.put(group, grp);
                    }

                    FilterGroup fg = groups.get(group);
                    // Only the first row for an extension in a group records its conversion
                    // method, and hasConversion stays true once set.
                    if (!fg.extensions.containsKey(ext)) {
                        fg.extensions.put(ext, conv);

                        if (conv != null && !conv.trim().equals(""))
                            fg.hasConversion = true;


                        if (includeAll) {
                            if (fg.hasConversion)
                                allTexts.extensions.putAll(fg.extensions);
                        }
                    }
                    extensionMap.put(ext, entry);
                    if (!typeMap.containsKey(mime))
                        typeMap.put(mime, entry);
                }
            }
    }

    /**
     * Splits on ';' and strips every double quote from the matched part. For
     * "txt";"text/plain";"Text";"";"3";"1", TYPE gives text/plain. A part that is exactly "null"
     * in quotes, or a missing column, gives an empty string.
     */
    private String getCsvField(String line, String field) {
        if (line == null)
            return "";

        int i = 0;
        String[] parts = line.split(";");
        for (i = 0; i < parts.length; i++) {

            if (parts[i].equals("\"null\""))
                continue;
            if (csvColumns[i].equals(field))
                return parts[i].replace("\"", "");
        }

        return "";
    }

    /**
     * Returns -1 when the field is empty or not a number.
     */
    private int getCsvInt(String line, String field) {
        String value = getCsvField(line, field);
        int res = -1;
        try {
            res = Integer.parseInt(value);
        } catch (Exception ex) {
        }
        return res;
    }

    public final String getMimeType(String extension, boolean useCsv) {
        String result = "*/*";
        String ext = extension.toLowerCase();
        if (ext.startsWith("."))
            ext = ext.substring(1);

        if (ext.length() > 0) {
            String systemType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (systemType != null && !useCsv)
                return systemType;
            result = getMimeTypeByExtension(ext);
            // The table answers */* for an extension it lacks.
            if (result.equals("*/*") && systemType != null)
                result = systemType;
        }
        return result;
    }

    private String getMimeTypeByExtension(String extension) {
        String ext = extension.toLowerCase();
        if (ext.startsWith("."))
            ext = ext.substring(1);
        if (ext.length() <= 0)
            return "*/*";

        ext = ext.toLowerCase();
        MimeEntry entry = extensionMap.get(ext);
        return entry == null ? "*/*" : (entry.mimeType == null ? "*/*" : entry.mimeType);
    }

    /**
     * Looks the key up exactly as given, with no lower-casing or dot stripping, and returns null
     * when it is absent.
     */
    public final MimeEntry getEntryByExtension(String extension) {
        return extensionMap.get(extension);
    }

    /**
     * Parameters after ';' are dropped first, so "text/plain; charset=utf-8" looks up text/plain.
     * Failing that, the whole string is tried, and null is returned when neither matches.
     */
    public final MimeEntry getEntryByType(String mimeType) {
        try {
            String[] mt = mimeType.split(";");
            if (typeMap.containsKey(mt[0]))
                return typeMap.get(mt[0]);
        } catch (Exception ex) {
            boolean registered = AppConfig.isRegistered;
        }
        if (typeMap.containsKey(mimeType))
            return typeMap.get(mimeType);
        return null;
    }

    final class GroupLabel {
        public int labelResId;
        public String category;
    }

    public final class FilterGroup {
        public FilterGroup(String name, int sortOrder) {
            this.name = name;
            this.sortOrder = sortOrder;
        }

        public String name;
        public int sortOrder;
        public Hashtable<String, String> extensions = new Hashtable<String, String>();
        public boolean hasConversion;
    }

    public final class MimeEntry {
        public String extension;
        public String mimeType;
        public String groupName;
        private String textConversionMethod;
        public int groupSort;
        public int extSort;
        public String group;

        public MimeEntry(String ext, String type, String groupName,
                         String textConversionMethod, int groupSort, int extSort) {
            this.extension = ext;
            this.mimeType = type;
            this.groupName = groupName;
            this.textConversionMethod = textConversionMethod;
            this.groupSort = groupSort;
            this.extSort = extSort;
        }
    }
}
