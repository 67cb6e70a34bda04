package com.soltevo.android.utils;

/**
 * Holds what an activity keeps across a re-creation; BaseActivity keeps nothing in it yet.
 */
public class CacheHolder {
}
