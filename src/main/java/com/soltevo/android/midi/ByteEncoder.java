/*
 * Passes song bytes through unchanged: encode returns the very array it receives, not a copy.
 */
package com.soltevo.android.midi;

/**
 * Encodes a song's bytes for the temporary copy that the parser and the platform player read.
 * Both need a plain Standard MIDI File, so the bytes are kept as they are.
 */
final class ByteEncoder {

    static byte[] encode(byte[] bytes) {
        return bytes;
    }
}
