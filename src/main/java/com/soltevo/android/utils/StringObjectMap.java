/*
 * A HashMap from String keys to values of any type, adding nothing.
 */
package com.soltevo.android.utils;

import java.util.HashMap;

public final class StringObjectMap extends HashMap<String, Object> {
}
