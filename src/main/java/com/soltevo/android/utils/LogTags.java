/*
 * Holds one public constant log tag string, TAG, for shared use.
 */
package com.soltevo.android.utils;

public class LogTags {

    public static final String TAG = "z";


}
