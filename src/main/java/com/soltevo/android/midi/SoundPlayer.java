/*
 * MediaPlayer subclass that plays a file with music audio attributes. create is the only way to
 * build one, since the constructor is private, and it returns a player that is already prepared
 * and positioned at 0.
 */
package com.soltevo.android.midi;

import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

public final class SoundPlayer extends MediaPlayer {
    private final static String TAG = MediaPlayer.class.getName();

    private final MidiPlayer2 source;

    private SoundPlayer(MidiPlayer2 source) {
        this.source = source;
    }

    /**
     * Prepares synchronously, so it blocks until the data source is ready and throws IOException
     * on failure; the stream is closed in either case.
     */
    public static SoundPlayer create(MidiPlayer2 source, File fd, int file_mode) throws IOException {
        SoundPlayer mediaPlayer = new SoundPlayer(source);
        AudioAttributes mediaAudioAttributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        mediaPlayer.setAudioAttributes(mediaAudioAttributes);
        FileInputStream fis = null;
        // Only modes 1 and 2 open the file; any other mode leaves the descriptor null.
        if (file_mode == 1 || file_mode == 2)
            fis = new FileInputStream(fd);
        FileDescriptor from = fis != null ? fis.getFD() : null;
        try {
            mediaPlayer.setDataSource(from);
            mediaPlayer.prepare();
        } finally {
            // The player keeps its own copy of the descriptor.
            if (fis != null) fis.close();
        }
        mediaPlayer.seekTo(0);
        return mediaPlayer;
    }

    @Override
    public final void seekTo(int index) {
        super.seekTo(index);
    }

    @Override
    public final int getCurrentPosition() {
        return super.getCurrentPosition();
    }

    @Override
    public final int getDuration() {
        return super.getDuration();
    }
}
