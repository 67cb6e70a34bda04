/*
 * Static helpers, reachable alongside the inherited FileUtils2 ones, for taking a file name out of
 * a URL, packing and unpacking big-endian and variable-length integers in byte or int arrays,
 * splicing byte arrays, writing delimited and hex dumps, and formatting durations and file sizes.
 * The URL path runs fileNameFromUrl, extractUrlName, stripQueryParts and segmentBefore in that
 * order; the other methods stand alone and share no state.
 */
package com.soltevo.android.utils;

import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.regex.Pattern;

/**
 * The Class FileUtils contains Utility Methods for String, Strings, Files and
 * Integers and other Data Handling and manipulation routines
 */
public class FileUtils extends FileUtils2 {
    public static final String LOG_TAG = "b";
    private static String FILENAME_REGEX = ";\\s*filename\\s*=\\s*(\"?)([^\"]*)\\1\\s*";
    /**
     * Case-insensitive match for a ; filename=value parameter with or without quotes; the
     * backreference makes a closing quote match the opening one, and group 2 holds the value.
     */
    private static final Pattern FILENAME_PATTERN = Pattern.compile(FILENAME_REGEX, Pattern.CASE_INSENSITIVE);

    /**
     * Extract the filename from an url.
     * 
     * @param url
     *            The web address (URL) to extract filename from.
     * @return The filename.
     */
    private static String extractUrlName(String url) {
        if (url.endsWith("/")) {
            url = url.substring(0, url.length() - 1);
        }
        String name = stripQueryParts(url);
        if (url.contains("?") || url.contains("&") || url.contains("#")) {
            name = stripQueryParts(name);
        }
        return name;
    }

    /**
     * Extract the filename from an url.
     * 
     * @param url
     *            The web address (URL) to extract filename from.
     * @return The filename.
     */
    public static String fileNameFromUrl(String url) {
        String name = extractUrlName(url);
        try {
            // decoding may turn escape codes into "/" or ":"; drop them
            name = URLDecoder.decode(name, "UTF-8");
            name = name.replaceAll("/", "");
            name = name.replaceAll(":", "");
        } catch (Exception e) {
        }
        return extractUrlName(name);
    }

    private static String stripQueryParts(String name) {
        // remove the query, search string, or hash value from url
        return segmentBefore(segmentBefore(segmentBefore(name, "?"), "#"), "&");
    }

    private static String segmentBefore(String name, String stop) {
        int idx = name.indexOf(stop);
        int prev = name.lastIndexOf("/") + 1; // find previous part of
                                              // path/domain
        if (idx > prev) {
            return name.substring(prev, idx);
        }

        return name.substring(prev);
    }

    /**
     * Writes the low byteCount bytes of length most significant first, so (0x1234, 2) gives 0x12,
     * 0x34.
     */
    public static byte[] intToBytes(int length, int byteCount) {
        final byte[] result = new byte[byteCount];
        for (int k = 0; k < byteCount; k++)
            result[(byteCount - 1) - k] = (byte) ((length >> k * 8) & 0xFF);
        return result;
    }

    public static byte[] longToBytes(long z) {
        long temp = z;
        byte[] b = new byte[4];

        for (int i = 0; i < 4; i++) {
            b[4 - 1 - i] = (byte) (temp & 0xff);
            temp = temp >> 8;
        }
        return b;
    }

    public static int bytesToShort(final byte[] data) {
        int b1 = (data[0] & 0xFF) << 8;
        int b2 = (data[1] & 0xFF);
        return b1 | b2;
    }

    public static String bytesToString(final byte[] data) {
        String s = new String(data);
        return s;
    }

    public static String readFourCharCode(byte[] data2) {
        return new String(FileUtils.copyOfRange(data2, 0, 4));
    }

    /**
     * Every value, the last included, is followed by a colon, and bytes print signed, so {1, -1}
     * gives 1:-1:.
     */
    public static String bytesToDelimitedString(final byte[] data2) {
        String result = "";
        for (int i = 0; i < data2.length; i++) {
            result = result + data2[i] + ":";
        }
        return result;
    }

    public static String joinInts(final int[] data2) {
        String result = "";
        for (int i = 0; i < data2.length; i++) {
            result = result + Integer.toString(data2[i]) + ":";
        }
        return result;
    }

    /**
     * Reads byteCount bytes big-endian into a long, shifting after every byte but the last; {1, 0}
     * with count 2 gives 256.
     */
    public static long bytesToLong(final byte[] data2, final int byteCount) {
        long result = 0;
        for (int i = 0; i < byteCount; i++) {
            result = result | data2[i] & 0xFF;
            if (i != byteCount - 1) {
                result = result << 8;
            }
        }
        return result;
    }

    /**
     * Built in a long from four big-endian bytes, so the result runs from 0 to 4294967295 with no
     * negative values.
     */
    public static long bytesToUnsignedInt(final byte[] data2) {
        long result = 0;
        result = data2[0] & 0xFF;
        result = (result << 8) | data2[1] & 0xFF;
        result = (result << 8) | data2[2] & 0xFF;
        result = (result << 8) | data2[3] & 0xFF;
        return result;
    }

    public static String byteToHex(final byte i) {
        // The byte widens to int with sign extension, so -1 gives ffffffff and 15 gives f.
        return Integer.toHexString(i);
    }

    /**
     * (src, 2, 4) copies src[2] to src[5].
     */
    public static byte[] copyOfRange(final byte[] src, final int start, final int length) {
        final byte[] result = new byte[length];
        System.arraycopy(src, start, result, 0, length);
        return result;
    }

    public static String bytesToHexWithBreaks(final byte[] data2) {
        String d = new String();
        for (int i = 0; i < data2.length; i++) {
            // A newline goes before entries 17, 34 and so on, and each entry gets a leading bar,
            // so {1, 2} gives |1|2.
            if (i % 17 == 0 && i != 0) {
                d += "\n";
            }

            d += "|" + Integer.toHexString(data2[i]);
        }

        return d;
    }

    public static String intsToHexWithBreaks(final int[] data2) {
        String d = new String();
        for (int i = 0; i < data2.length; i++) {
            if (i % 17 == 0 && i != 0) {
                d += "\n";
            }

            d += "|" + Integer.toHexString(data2[i]);
        }

        return d;
    }

    public static long intsToLong(final int[] data2, final int byteCount) {
        long result = 0;
        for (int i = 0; i < byteCount; i++) {
            result = result | (data2[i] & 0xFF);
            if (i != byteCount - 1) {
                result = result << 8;
            }
        }
        return result;
    }

    public static long intsToShort(final int[] data) {
        int b1 = (data[0] & 0xFF) << 8;
        int b2 = (data[1] & 0xFF);
        return b1 | b2;
    }

    /**
     * Reads up to four bytes from index while the high bit is set, then adds each byte's low seven
     * bits with the last byte least significant, storing the count in byteCount[0]. For 0x81, 0x00
     * the count is 2 and the result is 128.
     */
    public static long readVarLong(final byte[] data, final int index, final int[] byteCount) {
        boolean flag = true;
        int i = 0;
        while (flag == true && i < 4) {
            int h = ((data[index + i] & 0xFF) & 0x80);
            if (h == 0x80) {
                flag = true;
            } else {
                flag = false;
            }
            i++;
        }

        long result = 0;
        for (int j = i - 1; j >= 0; j--) {
            result = result + (((int) data[index + j] & 0x7F) << (i - j - 1) * 7);
        }
        byteCount[0] = i;
        return result;
    }

    public static String formatDuration(final long currentDuration, final double speedFactor) {
        // Scales the milliseconds by speedFactor and formats minutes and seconds, each padded to
        // two digits; hours are dropped, so 3725000 ms at factor 1 gives 02:05.
        final long duration = (long) (currentDuration * speedFactor);
        final long seconds = duration / 1000;
        final String milliseconds2 = Integer.toString((int) (duration % 1000 / 10));
        final int secondsInt = (int) (seconds % 60);
        final String seconds2 = Integer.toString(secondsInt);
        final int minutesInt = (int) (seconds % 3600 / 60);
        String minutes2 = Integer.toString(minutesInt);
        minutes2 = (minutesInt < 10) ? "0" + minutes2 : minutes2;
        String sec = (secondsInt < 10) ? "0" + seconds2 : seconds2;
        return minutes2 + ":" + sec;
    }

    public static int truncateToTenth(final double currentMinutes) {
        final int precision = 1;
        // Multiplying by 10 and then dividing by 10 in integers leaves only the whole part, so
        // 3.79 gives 37 / 10 = 3.
        final int result = (int) (currentMinutes * power(10, precision)) / power(10, precision);
        return result;
    }

    public static int power(final int i, final int j) {
        int r = 1;
        for (int k = 1; k <= j; k++) {
            r *= i;
        }
        return r;
    }

    public static byte[] insertEightBytes(final byte[] haystack, final byte[] needle) {
        // Inserts the eight needle bytes at offset 22; haystack needs at least 22 bytes and needle
        // at least 8.
        byte[] byteRegion = new byte[haystack.length + 8];

        System.arraycopy(haystack, 0, byteRegion, 0, 22);

        System.arraycopy(needle, 0, byteRegion, 22, 8);

        System.arraycopy(haystack, 22, byteRegion, 22 + 8, haystack.length - 22);

        return byteRegion;
    }

    public static byte[] overwriteAt(final byte[] haystack, final int index, final byte[] needle) {
        byte[] byteRegion = new byte[haystack.length];

        System.arraycopy(haystack, 0, byteRegion, 0, haystack.length);

        // The needle is clipped to the room left after index, so a 10-byte haystack, index 8 and a
        // 5-byte needle copy 2 bytes; the length stays the same.
        int replaceLength = (needle.length > haystack.length - index) ? haystack.length - index : needle.length;
        System.arraycopy(needle, 0, byteRegion, index, replaceLength);

        return byteRegion;
    }

    public static byte[] removeRanges(final byte[] haystack, final Integer[] indexList, final Integer[] lengthList) {
        int removeLength = 0;
        // Ranges must be ascending and non-overlapping, with offsets into the original array;
        // removing index 2, length 3 from 10 bytes keeps bytes 0-1 and 5-9, giving 7.
        for (int i = 0; i < indexList.length; i++) {
            removeLength += lengthList[i];
        }

        byte[] byteRegion = new byte[haystack.length - removeLength];

        int k = 0;
        int written = 0;

        for (int i = 0; i < indexList.length; i++) {
            int replaceLength = indexList[i] - k;
            System.arraycopy(haystack, k, byteRegion, written, replaceLength);
            written += replaceLength;

            k = indexList[i] + lengthList[i];
        }
        System.arraycopy(haystack, k, byteRegion, written, byteRegion.length - written);

        return byteRegion;
    }

    public static int[] toIntArray(final ArrayList<Integer> list) {
        int[] ret = new int[list.size()];
        int i = 0;
        for (Integer e : list) {
            ret[i++] = e.intValue();
        }
        return ret;
    }

    public static String formatFileSize(long fileSize) {
        DecimalFormat A=new DecimalFormat("#.00");
        long KB = 1024 ;
        long MB = KB*KB ;
        long GB = MB*KB ;
            // The thresholds are strict, so 1024 shows as 1024 B and 1536 as 1.50 KB; negative
            // sizes give an empty string.
            if(fileSize > GB){
                return A.format(fileSize/(1.000*GB)) + " GB" ;
            } else if(fileSize > MB){
                return A.format(fileSize/(1.000*MB)) + " MB" ;
            } else if(fileSize > KB){
                return A.format(fileSize/(1.000*KB)) + " KB" ;
            } 
            else if(fileSize >= 0){
                return fileSize + " B" ;
            }
            else {
                return "" ;
            }
    }

}
