/*
 * Integer codes for the three places lines can be read from; raw resources are the default.
 */
package com.soltevo.android.constants.source;

/**
 * Where FileUtils2.readLines reads its lines from.
 */
public final class SourceType {
    public static final int ASSETS = 1;
    public static final int FILE = 2;
    public static final int RAW = 3;
    /** The tables ship as raw resources. */
    public static final int DEFAULT = RAW;
}
