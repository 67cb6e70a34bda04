/*
 * Holds one parsed track: its event slots, each the head of a chain linked by nextAtSameTick, plus
 * a map of per-channel info, tempo changes and program changes. computeNoteKeys condenses note-on
 * events into coarse time buckets per channel. The channel accessors read the map in insertion
 * order.
 */
package com.soltevo.android.midi;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

public class Track {
    public final int id;
    public static final String TAG = "com.soltevo.android.c.v";
    public int titleLength;
    public int eventCount;
    public String name = null;
    public String[] labels;
    public boolean hasNotes = false;
    public long endTick = 0;
    public LinkedHashMap<Integer, MidiEventInfo> channels;
    public TempoChange[] tempoChanges;
    MidiEvent[] sysExEvents;
    public ArrayList<String> titles = new ArrayList<String>();
    public Hashtable<Long, Long> noteKeys;
    public byte[] chunkId;
    public long length;
    public int firstIndex;
    MidiEvent[] events;
    LinkedHashMap<Integer, ProgramChange> instruments;

    public Track(int id) {

        this.id = id;

    }
    public final String getName() {
        if(name != null) {
            return name;
        }
        return "";
    }

    /**
     * Splits length into buckets of dur = length / 40 and records, per channel, each bucket
     * holding a note-on (type 9) with non-zero velocity. The key is channel * 10000 + bucket:
     * length 4000 gives dur 100, so a note at offset 250 on channel 2 gets key 20002. A length
     * under 40 makes dur 0, giving bucket -1 for every note.
     */
    public final void computeNoteKeys(long length) {
        noteKeys = new Hashtable<>();
        for (int t = 0; t < eventCount; t++) {
            long dur = length / 40;
            if (this.events[t] != null) {
                for (MidiEvent E = this.events[t]; E != null; E = E.nextAtSameTick) {
                    // note on with a non-zero velocity
                    if (E.eventType == 9 && E.velocity != 0) {
                        long on = -1;
                        if (dur != 0) {
                            on = E.startOffset / dur;
                        }
                        long k = (E.channel * 10000) + on;
                        if (!this.noteKeys.containsKey(k)) {
                            this.noteKeys.put(k, on);
                        }
                    }
                }
            }
        }
    }
    final void touchKeys() {
        Enumeration<Long> e = noteKeys.keys();
        // iterate through Hashtable keys Enumeration
        while(e.hasMoreElements()) {
            e.nextElement();
        }
    }
    /**
     * Null when events is unset or n is past the end; a negative n throws.
     */
    public final MidiEvent getEvent(int n) {
        if (events != null && n < events.length)
            return events[n];

        return null;
    }
    /**
     * Throws if channels is null, and returns null for a channel with no entry.
     */
    public final MidiEventInfo getChannel(int ch) {

        return channels.get(ch);
    }

    public final ArrayList<MidiEventInfo> getChannels() {
        ArrayList<MidiEventInfo> chInfo = new ArrayList<>();
        for (int ch : channels.keySet()) {
            chInfo.add(channels.get(ch));
        }
        return chInfo;
    }

    /**
     * Returns each entry's channel in map order.
     */
    public final ArrayList<Integer> getChannelIds() {
        ArrayList<Integer> chInfo = new ArrayList<>();
        for (int ch : channels.keySet()) {
            chInfo.add(channels.get(ch).channel);
        }
        return chInfo;
    }

    /**
     * Returns the channel field of the entry at pos in map order, or -1 when pos is past the end.
     */
    public final int getChannelIdAt(int pos) {
        getChannelIds();
        if (getChannelIds().size() > 0 && pos < getChannelIds().size()) {
            return getChannelIds().get(pos);
        }
        return -1;
    }
}
