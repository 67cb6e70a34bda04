/*
 * Plain holder for one volume event's track, channel, volume level and encoded bytes; all are set
 * by the constructor and stay writable.
 */
package com.soltevo.android.midi;

/**
 * A channel volume event that MidiWriter inserts at the start of the first track.
 */
final class VolumeEvent {
    int track;
    int channel;
    int volume;
    byte[] bytes;

    VolumeEvent(int track, int channel, int volume, byte[] bytes) {
        this.track = track;
        this.channel = channel;
        this.volume = volume;
        this.bytes = bytes;
    }
}
