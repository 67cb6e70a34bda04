/*
 * Callback for the owner of a list adapter, called once a song is ready.
 */
package com.soltevo.android.utils;

/**
 * Binds a list adapter once a song has loaded.
 */
public interface PlaybackController {

    void bindAdapter();
}
