package com.soltevo.android.midi;

import com.soltevo.android.utils.FileUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Set;

/**
 * MidiWriter
 * <p>
 * Builds modified raw bytes of a Standard MIDI File (SMF): inserts channel
 * volume events, appends a short note pair to the first track and removes
 * SysEx events while correcting the track lengths.
 * </p>
 */

public final class MidiWriter {

    /**
     * Builds new raw bytes with a channel volume event for every channel of
     * the given tracks inserted at the start of the first track, then writes
     * the resulting volumes into the matching note events.
     */
    public static byte[] writeTrackEvents(MidiFile midi, Track[] tracks, MidiPlayer2 Player) {

        // One entry per channel of every track, with bytes only when a volume is known. Entries
        // without bytes still take part in the note pass below.
        ArrayList<VolumeEvent> newNoteEventList = new ArrayList<>();
        int newNoteEventCount = 0;
        //Generate the volume events for each track:
        for (int j = 0; j < tracks.length; j++) {

            //Loop thru each channel of the track:
            for (MidiEventInfo vtHm : tracks[j].getChannels()) {

                int channelVolume = -1;
                int channelNum = vtHm.channel;

                // -1 means no volume event. A skipped channel is forced to 0, and so is any
                // channel other than Player.soloChannel when that filter is not -1. Either way
                // the channel always gets an event.
                int velocity = vtHm.volume;
                if (vtHm.isSkipped) {
                    velocity = 0;
                } else if (Player.soloChannel != -1) {
                    if (Player.soloChannel != channelNum) {
                        velocity = 0;
                    }
                }
                channelVolume = velocity;

                if (channelVolume != -1) {
                    // Delta 0, Control Change status 0xB0 plus channel, controller 7 (channel
                    // volume), then the value. Channel 2 at volume 100 gives 00 B2 07 64. Channels
                    // above 15 or volumes above 127 give an invalid event.
                    byte[] nBytes = {0x00,
                            (byte) (0xB0 + channelNum),
                            0x07,
                            (byte) channelVolume};
                    newNoteEventList.add(new VolumeEvent(j, channelNum, channelVolume, nBytes));
                    newNoteEventCount = newNoteEventCount + 1;
                } else {
                    newNoteEventList.add(new VolumeEvent(j, channelNum, channelVolume, null));
                }
            }
        }

        //Create new length from track + inserted events:
        int Track0Len = (int) tracks[0].length;
        // The first track grows by 4 bytes per written event, so a length of 100 with 3 events
        // gives 112.
        int newRawBytesLen = Track0Len + (newNoteEventCount * 4);
        byte[] payload = FileUtils.intToBytes(newRawBytesLen, 4);
        //Create new block with the event bytes inserted:
        byte[] newBytes = new byte[midi.rawBytes.length + (newNoteEventCount * 4)];

        //* Copy header:
        System.arraycopy(midi.rawBytes, 0, newBytes, 0, 18);

        //* Write the extended track length.
        System.arraycopy(payload, 0, newBytes, 18, payload.length);

        //* Insert the volume events.
        int noteEventIndex = 0;
        // Per the SMF layout, the 14-byte header chunk and the first track's 4-byte id fill
        // offsets 0 to 17. That track's length sits at 18 to 21, and its events start at 22, where
        // the new events go.
        long StartIndex = 18 + payload.length;
        for (VolumeEvent nev : newNoteEventList) {
            if (nev.bytes != null) {
                System.arraycopy(nev.bytes, 0, newBytes, (int) StartIndex + (noteEventIndex * 4), nev.bytes.length);
                noteEventIndex = noteEventIndex + 1;
            }
        }
        //* Copy remaining raw bytes.
        int TrackIndex = 22 + (newNoteEventCount * 4);
        // Everything from offset 22 onward moves right by 4 bytes per inserted event.
        System.arraycopy(midi.rawBytes, 22, newBytes, TrackIndex, midi.rawBytes.length - 22);
        //Modify note volumes:
        for (int i = 0; i < newNoteEventList.size(); i++) {
            VolumeEvent evt = newNoteEventList.get(i);
            //Position -->
            for (Integer eventPosition : Player.controllersCopy.keySet()) {
                NoteState vtHm = Player.controllersCopy.get(eventPosition);
                if (vtHm.channel == evt.channel) {
                    int voffs = 3;
                    if (vtHm.runningStatus) {
                        voffs = 2;
                    }
                    // A channel without a volume takes the velocity of its first matching note.
                    // Later matches for the same entry then have that value written into their
                    // bytes.
                    if (evt.volume == -1) {
                        evt.volume = vtHm.velocity;
                    } else if (evt.volume != -1) {
                        // controllersCopy keys are offsets into the old bytes, so they are shifted
                        // by the inserted length. The velocity byte is 3 bytes after the key, or 2
                        // when the event has running status.
                        newBytes[eventPosition + (newNoteEventCount * 4) + voffs] =
                                (byte) evt.volume;
                    }
                    Player.controllers.get(eventPosition).velocity = evt.volume;
                }
            }
        }
        return newBytes;
    }

    /**
     * Inserts a short note-on/note-off pair into the rawBytes and
     * grows the first track's length by 8.
     *
     * @return Fixed rawBytes.
     */
    public static byte[] fixTrackLength(byte[] rawBytes) {
        // Delta 0, Note On 0x90, note 1, velocity 0, then delta 1, Note Off 0x80, note 1, velocity
        // 0. That is exactly 8 bytes, matching the length added below.
        byte[] insEOT = {0x00, (byte) 0x90, 1, 0x00,
                1, (byte) 0x80, 1, 0x00};
        byte[] newBytes = FileUtils.insertEightBytes(rawBytes, insEOT);
        //Now overwrite track len:
        byte[] origLen = new byte[4];
        // The length is read from the input array, so it is the original value. 100 becomes 108.
        System.arraycopy(rawBytes, 18, origLen, 0, 4);
        long val = FileUtils.bytesToLong(origLen, 4);
        byte[] newTrackLenBytes = FileUtils.longToBytes(val + 8);
        newBytes = FileUtils.overwriteAt(newBytes, 18, newTrackLenBytes);
        return newBytes;
    }

    /**
     * Removes SysEx events from the raw bytes and
     * reduces the lengths of the affected tracks.
     *
     * @return corrected byte array
     */
    public static byte[] removeSysEx(MidiFile midi) {
        // The two lists stay in step: entry i of each describes the same range.
        ArrayList<Integer> posList = new ArrayList();     //List of event positions (their byte offset in .rawBytes).
        ArrayList<Integer> deltaLenList = new ArrayList();  //List of event lengths (to strip)
        //Removed bytes per track:
        Hashtable<Integer, Integer> removedPerTrack = new Hashtable();
        for (int i = 0; i < midi.tracks.tracks.length; i++) {
            Track trk = midi.tracks.tracks[i];
            for (int j = 0; j < trk.sysExEvents.length; j++) {
                MidiEvent evt = trk.sysExEvents[j];
                if (evt != null) {
                    int evtType = evt.eventType;
                    if (evtType == 0xF0) {   //SysEx Event
                        posList.add(evt.eventId);
                        // byteLength is the number of bytes to strip.
                        deltaLenList.add((int) evt.byteLength);
                        int cOffset = 0;
                        if (removedPerTrack.containsKey(i)) {
                            cOffset = removedPerTrack.get(i);
                            removedPerTrack.remove(i);
                        }
                        // A running total of stripped bytes per track. SysEx events of 5 and 7
                        // bytes in one track give 12.
                        removedPerTrack.put(i, (int) (cOffset + evt.byteLength));
                    }
                }
            }
        }
        byte[] B = FileUtils.removeRanges(midi.rawBytes, posList.toArray(new Integer[posList.size()]), deltaLenList.toArray(new Integer[deltaLenList.size()]));
        //Now overwrite length in individual tracks
        for (Integer trackIdx : removedPerTrack.keySet()) {
            int tbytes = removedPerTrack.get(trackIdx);
            Track trk = midi.tracks.tracks[trackIdx];
            // The track's header moved left by the bytes stripped from the tracks before it.
            int removedBefore = 0;
            for (Integer otherIdx : removedPerTrack.keySet()) {
                if (otherIdx < trackIdx) removedBefore += removedPerTrack.get(otherIdx);
            }
            //modify B tracks:
            byte[] origpayload = FileUtils.copyOfRange(B, trk.firstIndex - removedBefore + 4, 4);
            long trackLen = FileUtils.bytesToUnsignedInt(origpayload) - tbytes;
            B = FileUtils.overwriteAt(B, trk.firstIndex - removedBefore + 4, FileUtils.longToBytes(trackLen));
        }
        return B;
    }

}
