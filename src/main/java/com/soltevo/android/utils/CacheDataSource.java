/*
 * Serves a player's reads from an in-memory copy of a CacheFile. The first call to readAt or
 * getSize loads the whole file, and later calls copy slices of that one array. Because close does
 * nothing, the loaded bytes stay available to every later reader of the same source.
 */
package com.soltevo.android.utils;

import android.media.MediaDataSource;

import java.io.IOException;
import java.io.InputStream;

/**
 * A MediaDataSource over the bytes of a CacheFile, read once. close() keeps the bytes, because
 * one source is handed to a new player on every reload.
 */
public class CacheDataSource extends MediaDataSource {

    private byte[] data;
    private final CacheFile cacheFile;

    public CacheDataSource(CacheFile cacheFile) {
        this.cacheFile = cacheFile;
    }

    /**
     * Loads the file once under the instance lock, so concurrent first calls read it only one
     * time. If the read throws, data stays null and the next call tries again.
     */
    private synchronized byte[] bytes() throws IOException {
        if (data == null) {
            InputStream in = cacheFile.openInputStream();
            try {
                data = FileUtils2.readStreamBytes(in, 0);
            } finally {
                in.close();
            }
        }
        return data;
    }

    @Override
    public int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        byte[] all = bytes();
        // At or past the end, -1 means no more data.
        if (position >= all.length) return -1;
        // Clips the count to what is left: with 100 bytes, position 90 and size 32, it copies 10
        // bytes.
        int count = (int) Math.min(size, all.length - position);
        System.arraycopy(all, (int) position, buffer, offset, count);
        return count;
    }

    @Override
    public long getSize() throws IOException {
        return bytes().length;
    }

    @Override
    public void close() {
    }
}
