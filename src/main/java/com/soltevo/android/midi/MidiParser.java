/*
 * Reads a Standard MIDI File held in memory as MidiFile.rawBytes. parseMidi decodes the 14-byte
 * MThd header, and parseFile then walks each MTrk chunk in order through parseTrack, which calls
 * parseEvent repeatedly and moves forward by each event's byte length. parseTrack links events
 * that share a tick, pairs note-ons with note-offs, and collects tempo changes, lyric and text
 * labels and per-channel note statistics, which it passes to buildChannelMap and the setChannel
 * helpers. Program changes go into one map shared by every track of the file, and extra_text
 * carries a pending line break from one text event to the next. parseFile needs midiFile.header to
 * already hold the result of parseMidi.
 */
package com.soltevo.android.midi;

import com.soltevo.android.midi.config.DebugFlags;
import com.soltevo.android.utils.FileUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class MidiParser {

    public static final String CLASS_NAME = "com.soltevo.android.c.m";
    /**
     * Newline owed to the next lyric or text label; it is static, so every call shares it, and
     * parseTrack clears it at the start of each track.
     */
    private static String extra_text = "";

    /**
     * Thrown by parseMidi and parseTrack when a chunk does not start with the expected
     * four-character tag.
     */
    static final  class MidiParseException extends Exception {

        public MidiParseException(String item_desc) {
            super(item_desc);
        }
    };

    /**
     * Decodes the header fields at fixed offsets 0 to 13 (tag, header size, format, track count
     * and division); only the tag is checked.
     */
    public static MidiHeader parseMidi(MidiFile midiFile) throws MidiParseException {
        byte data[] = midiFile.rawBytes;

        String val = FileUtils.bytesToString(FileUtils.copyOfRange(data, 0, 4));
        if (val.equals("MThd")) {
            int division[] = new int[2];
            // The division word sits at offsets 12 and 13, and its top bit chooses between
            // ticks-per-quarter timing and SMPTE frame timing.
            byte division_bytes[] = FileUtils.copyOfRange(data, 12, 2);
            division[0] = division_bytes[0] & 0xff;
            division[1] = division_bytes[1] & 0xff;
            int midiFlags = 0x0;
            // midiFlags keeps only bit 7 of the first division byte, so it is always 0x0 or 0x80;
            // that bit is then cleared from division[0].
            midiFlags |= division[0] & 0x80;
            division[0] = division[0] & 0x7f;

            long midiTicksPerQuarterNote = 0, midiSmtpFrameRate = 0, midiTicksPerFrame = 0;
            // Example: bytes 0x01, 0xE0 have bit 7 clear, so both go to intsToShort as ticks per
            // quarter note and the SMPTE fields stay 0. With bit 7 set, the low seven bits of the
            // first byte become the frame rate, the second byte becomes the ticks per frame, and
            // ticks per quarter note stays 0.
            if (midiFlags == 0x0) {
                midiTicksPerQuarterNote = FileUtils.intsToShort(division);
            } else if (midiFlags == 0x80) {
                midiSmtpFrameRate = division[0];
                midiTicksPerFrame = division[1];
            }

            return new MidiHeader(FileUtils.copyOfRange(data, 0, 4) /* MThd */,
                    FileUtils.bytesToUnsignedInt(FileUtils.copyOfRange(data, 4, 4)) /* header size */,
                    FileUtils.bytesToShort(FileUtils.copyOfRange(data, 8, 2)) /* format */,
                    FileUtils.bytesToShort(FileUtils.copyOfRange(data, 10, 2)) /* trackCount*/,
                    midiFlags, midiTicksPerQuarterNote /* ticksPerQuarterNote */,
                    midiSmtpFrameRate,
                    midiTicksPerFrame);
        } else {
            throw new MidiParseException("MIDI Parser Error: Invalid MIDI file");
        }
    }

    /**
     * Decodes one event starting at index, where a variable-length delta time comes first. i
     * counts the bytes consumed from index and is returned as the event's byte length, which
     * parseTrack adds to its position. last_event supplies the type and channel when the status
     * byte is omitted (running status). Fields that do not apply to the event kind stay 0 or null.
     */
    private static MidiEvent parseEvent(MidiFile midiFile, int index, MidiEvent last_event) {
        byte data[] = midiFile.rawBytes;
        int tempbytes[] = new int[1];
        // tempbytes[0] receives the number of bytes the delta occupied, so index + i is the status
        // byte.
        long delta = FileUtils.readVarLong(data, index, tempbytes);
        int i = tempbytes[0], evt_type;
        int param1 = 0, param2 = 0;
        int midiChannel = 0;
        int beatBarDenominator = 0, beatBetweenTics = 0, beatTycoTics = 0;
        int metaEventType = 0;
        int len = 0;
        int metaValues[] = null;
        String metaText = null;
        boolean runningMidiStatus = false;
        long sysExDataSize = 0L;
        byte sysExData[] = null;

        int evt_value = data[index + i] & 0xff;
        // Records in the shared Counters state where the current event starts.
        Counters.eventOffset = index;
        String temp_type_hex1 = FileUtils.byteToHex((byte) (evt_value));
        String temp_prt = delta + ";" + temp_type_hex1;
        int u;

        // A meta event is laid out as 0xFF, a type byte, a variable-length length, then that many
        // data bytes. Example with a one-byte delta: the type is at index+2, the length at index+3
        // and the data starts at index+4, so i is 4 before the data and 4 + len after it.
        if (evt_value == 0xFF) {
            int meta_value[] = new int[1];
            metaEventType = data[index + i + 1];
            i = i + 1;
            len = (int) FileUtils.readVarLong(data, index + i + 1, meta_value);
            u = meta_value[0];
            i = i + u + 1;
            // Clamps the declared length to the bytes left in the buffer, so a truncated file
            // yields a shorter payload instead of a copy past the end.
            len = boundedLength(data, index + i, len);
            byte meta_data[] = FileUtils.copyOfRange(data, index + i, len);
            // metaValues holds the same payload as unsigned ints from 0 to 255; the time-signature
            // case and parseTrack read it.
            metaValues = new int[len];
            for (int temp = 0; temp < len; temp++) {
                metaValues[temp] = (int) meta_data[temp] & 0xff;
            }
            String md_hex = FileUtils.bytesToHexWithBreaks(meta_data);
            // Builds metaText for each standard meta type; types without a case, such as the 0x20
            // channel prefix, leave metaText null.
            switch (metaEventType) {
                case 0:
                    metaText = "Sequence Number: MSB: " + (int) meta_data[0] + ",LSB: " + (int) meta_data[1];
                    break;
                case 1:
                    metaText = FileUtils.bytesToString(meta_data);
                    try {
                        byte[] utf8_metaText = metaText.getBytes("UTF8");
                        metaText = new String(utf8_metaText, "UTF8");
                    } catch (UnsupportedEncodingException e) {

                    }
                    break;
                case 2:
                    metaText = "Copyright: " + FileUtils.bytesToString(meta_data);
                    break;
                case 3:
                    metaText = FileUtils.bytesToString(meta_data);
                    break;
                case 5:
                    metaText = FileUtils.bytesToString(meta_data);
                    try {
                        byte[] utf8_metaText = metaText.getBytes("UTF8");
                        metaText = new String(utf8_metaText, "UTF8");
                    } catch (UnsupportedEncodingException e) {

                    }
                    break;
                case 47:
                    metaText = "End of Track";
                    break;
                case 81: {
                    // Only builds a descriptive string; parseTrack computes the tempo value itself
                    // from metaEventData.
                    metaText = ("Tempo: " + md_hex + ":" + FileUtils.bytesToLong(meta_data, len) + ":" + FileUtils.intsToHexWithBreaks(metaValues) + ":" + FileUtils.intsToLong(metaValues, len));
                    break;
                }
                // The time signature payload holds the numerator, the power-of-two exponent of the
                // denominator, the clocks per click and the 32nd notes per quarter. Example: 04 02
                // 18 08 gives 4/2^2 = 4/4, with 24 and 8.
                case 88: {
                    int factor = metaValues[0];
                    int exp = metaValues[1];
                    beatBarDenominator = FileUtils.power(2, exp);
                    beatBetweenTics = metaValues[2];
                    beatTycoTics = metaValues[3];
                    metaText = ("Time Signature: " + md_hex + ";" + factor + "/" + beatBarDenominator + ";" + beatBetweenTics + ";" + beatTycoTics);
                    break;
                }
                case 89: {
                    String scale = null;
                    String key = null;

                    // A mode byte of 0 means major and 1 means minor; any other value leaves scale
                    // null. The key byte is signed, negative for flats and positive for sharps,
                    // and zero leaves key null.
                    if (meta_data[1] == 0) {
                        scale = "Maj";
                    } else if (meta_data[1] == 1) {
                        scale = "Min";
                    }

                    if (meta_data[0] < 0) {
                        key = "b" + Integer.toString(meta_data[0]);
                    } else if (meta_data[0] > 0) {
                        key = "#" + Integer.toString(meta_data[0]);
                    }

                    metaText = "Key Signature: " + key + ":" + scale;
                    break;
                }
            }

            temp_prt += "," + metaEventType;
            temp_prt += "," + len;
            temp_prt += "," + metaText;
            if (DebugFlags.enabled)
                new StringBuilder().append(temp_prt);

            // Meta events keep the full 0xFF as eventType, unlike channel events, which keep only
            // the high nibble.
            evt_type = evt_value;
            i = i + len;
        } else if (evt_value == 0xF0) {
            int sysex_len[] = new int[1];
            sysExDataSize = FileUtils.readVarLong(data, index + i + 1, sysex_len);
            i = i + sysex_len[0];
            i += 1;
            // Clamped to the remaining bytes, the same way as meta payloads.
            sysExDataSize = boundedLength(data, index + i, sysExDataSize);
            sysExData = FileUtils.copyOfRange(data, index + i, (int)sysExDataSize);
            temp_prt += ";SYS EX";
            evt_type = evt_value;

            i = (int) (i + sysExDataSize);
        } else {
            // Channel events keep the high nibble as the type and the low nibble as the channel;
            // for example 0x93 gives type 0x9 on channel 3.
            evt_type = evt_value / 16;
            temp_type_hex1 = FileUtils.byteToHex((byte) (evt_type));
            temp_prt += ";" + temp_type_hex1;
            // A first byte below 0x80 is a data byte, which means the status byte was omitted.
            if (evt_type < 0x8) {
                if (last_event != null) {
                    // running status: reuse the previous event's type and channel
                    runningMidiStatus = true;
                    evt_type = last_event.eventType;
                    midiChannel = last_event.channel;
                    // Steps back one byte because no status byte is present. The reads at
                    // index+i+1 and index+i+2 then land on the data bytes, and the +2 or +3 below
                    // still adds up to the delta plus the data length.
                    i = i - 1;
                } else {
                    // With no previous event the byte is treated as a status anyway; its type
                    // stays below 0x8 and falls to the default case.
                    midiChannel = evt_value % 16;
                }
            } else {
                midiChannel = evt_value % 16;
            }

            // The first data byte, read as a signed byte: the key number for notes and the
            // controller number for controllers.
            param1 = data[index + i + 1];
            temp_type_hex1 = FileUtils.byteToHex((byte) (param1));
            temp_prt += ";" + param1 + ";" + temp_type_hex1;

            // Note, aftertouch, controller and pitch-bend events carry two data bytes (i + 3,
            // counting the status byte); program change and channel aftertouch carry one (i + 2)
            // and never read param2.
            switch (evt_type) {
                case 0x8: {
                    temp_prt += ";" + "NOTE OFF";
                    param2 = data[index + i + 2];
                    temp_prt += "," + param2 + ";" + Integer.toHexString(param2);
                    i = i + 3;
                    break;
                }
                case 0x9: {
                    temp_prt += ";" + "NOTE ON";
                    param2 = data[index + i + 2];
                    temp_prt += "," + param2 + ";" + Integer.toHexString(param2);
                    i = i + 3;
                    break;
                }
                case 0xA: {
                    temp_prt += ";" + "10";
                    param2 = data[index + i + 2];
                    temp_prt += "," + param2 + ";" + Integer.toHexString(param2);
                    i = i + 3;
                    break;
                }
                case 0xB: {
                    temp_prt += ";" + "CONTROLLER";
                    param2 = data[index + i + 2];
                    // Controller 7 is also the controller that buildChannelMap and
                    // collectControllers select.
                    if (param1 == 7)
                        temp_prt += ";" + "7";
                    temp_prt += "," + param2 + ";" + Integer.toHexString(param2);
                    i = i + 3;
                    break;
                }
                case 0xC: {
                    temp_prt += ";" + "PROGRAM CHANGE";
                    i = i + 2;
                    break;
                }
                case 0xD: {
                    temp_prt += ";" + "CHANNEL AFTERTOUCH";
                    i = i + 2;
                    break;
                }
                case 0xE: {
                    param2 = data[index + i + 2];
                    temp_prt += ";" + "PITCH BEND";
                    i += 3;
                    temp_prt += "," + param2 + ";" + Integer.toHexString(param2);
                    break;
                }
                default: {
                    i = i + 2;
                    temp_prt += ";" + "Unknown";
                    break;
                }
            }

            if (DebugFlags.enabled)
                new StringBuilder().append("delta=").append(delta).append(",evt_type=").append(temp_prt)
                        .append(",Channel=").append(midiChannel).append(";").append(FileUtils.byteToHex((byte) (midiChannel)));
        }

        // i is passed as byteLength, the number of bytes this event occupies from index.
        return new MidiEvent(index, delta, evt_type, midiChannel, param1,
                param2,
                i, beatBarDenominator, beatBetweenTics, beatTycoTics, metaEventType, len, metaValues, metaText,
                runningMidiStatus, sysExDataSize, sysExData);
    }

    /**
     * Returns length when it fits between start and the end of data. A negative or too-large
     * length becomes the remaining count, and a start past the end gives 0. Example: with 100
     * bytes, start 95 and length 10 return 5.
     */
    private static int boundedLength(byte[] data, int start, long length) {
        int available = Math.max(0, data.length - start);
        if (length < 0 || length > available) {
            return available;
        }
        return (int) length;
    }

    /**
     * Parses the track chunk at offset. It checks the MTrk tag, reads the 4-byte body size, then
     * decodes events until the position reaches offset + 8 + size, filling the Track as it goes.
     * program_change is shared across tracks and gains only the first program change of each
     * channel.
     */
    private static Track parseTrack(MidiFile midiFile, int offset, int track_count, LinkedHashMap<Integer,ProgramChange> program_change) throws MidiParseException {
        byte data[] = midiFile.rawBytes;
        byte[] unique_id = FileUtils.copyOfRange(data, offset, 4);
        extra_text = "";

        Hashtable<Integer,Integer> velocity_events = null;
        ArrayList<MidiEvent> no_delta_events = new ArrayList<MidiEvent>();
        ArrayList<TempoChange> tempo_changes = new ArrayList<TempoChange>();
        ArrayList<MidiEvent> allEvents;
        Track newTrack = null;

        Hashtable<Integer,Integer> velocity_events_sums = new Hashtable<Integer,Integer>();
        Hashtable<Integer,Integer> velocity_events_counts = new Hashtable<Integer,Integer>();
        Hashtable<Integer,Integer> velocity_events_total = new Hashtable<Integer,Integer>();
        newTrack = new Track(track_count);
        newTrack.firstIndex = offset;
        String val = FileUtils.readFourCharCode(unique_id);
        if (!val.equals("MTrk")) {
            throw new MidiParseException("MIDI Parser Error: Invalid MIDI Track");
        }

        long trackValueSize = FileUtils.bytesToUnsignedInt(FileUtils.copyOfRange(data, offset + 4, 4));
        velocity_events = new Hashtable<Integer,Integer>();
        allEvents = new ArrayList<MidiEvent>();
        ArrayList<String> labelList = new ArrayList<String>();
        Hashtable<Integer,MidiEvent> chordEvents = new Hashtable<Integer,MidiEvent>();
        if (DebugFlags.enabled)
            new StringBuilder().append("Track Chunk Id: ").append(FileUtils.bytesToHexWithBreaks(unique_id));
        if (DebugFlags.enabled)
            new StringBuilder().append("TrackStart: ").append(offset).append(", trackEventSize: = ").append(trackValueSize);
        // Events begin after the 4-byte tag and the 4-byte size.
        int index = offset + 8;
        int evt_count = 0;
        // tick is the running absolute time, the sum of all deltas so far.
        int tick = 0;
        MidiEvent midiEvent = null;
        MidiEvent headEvent = null;
        // Channel set by a 0x20 channel prefix meta event and applied to the meta events that
        // follow; -1 means none.
        int pendingChannel = -1;
        String track_name = null;
        int labelCount = 0;
        MidiEvent lastNoteOn = null;
        MidiEvent lastEvent = null;
        boolean hasNotes = false;

        int param1;
        while (index < offset + (trackValueSize) + 8) {

            if (DebugFlags.enabled)
                System.out.print(track_count + "," + evt_count + "," + index + ",");

            // Passes the previous event for running status; for the first event it is null.
            midiEvent = parseEvent(midiFile, index, midiEvent);
            // Only meta events take the prefix channel; the first non-meta event clears it.
            if (pendingChannel >= 0 && midiEvent.eventType == 0xFF) {
                // meta event after a channel prefix:
                // change event channel to pending channel
                midiEvent.channel = pendingChannel;
            } else {
                if (pendingChannel >= 0) // means possible error in channel prefix
                    pendingChannel = -1;
            }

            tick += midiEvent.deltaTime;

            // set for next meta eventType
            if (midiEvent.eventType == 0xFF && midiEvent.metaEventType == 0x20) {
                // intsToLong turns the prefix payload into the channel for the next meta events.
                // It is set after the check above, so the prefix event itself keeps its own
                // channel.
                pendingChannel = (int) FileUtils.intsToLong(midiEvent.metaEventData, midiEvent.metaEventLength);
            }

            if (midiEvent.eventType == 0xC) {
                //Program Change
                param1 = midiEvent.noteNumber;
                int channel = midiEvent.channel;
                ProgramChange prg = new ProgramChange(track_count,channel,param1,midiEvent.deltaTime);
                // Only the first program change for a channel is kept, and because parseFile
                // shares this map across tracks, a later track cannot replace it.
                if (!program_change.containsKey(channel)) {
                    program_change.put(channel, prg);
                    if (DebugFlags.enabled)
                        new StringBuilder().append("Program Num change: Track: ").append(track_count)
                                .append(", Channel: ").append(channel).append(", Prog: ").append(param1);
                }
            }


            // Set-tempo payloads give microseconds per quarter note; each is stored with the
            // absolute tick at which it takes effect.
            if (midiEvent.metaEventType == 0x51) {
                int mspqn = (int) FileUtils.intsToLong(midiEvent.metaEventData, midiEvent.metaEventLength);
                if (DebugFlags.enabled) {
                    new StringBuilder().append("TEMPO CHANGE: ").append("(").append(midiEvent.deltaTime).append(",").append(6E07 / mspqn * 1000.0)
                            .append(",").append(tick).append(")");
                }
                tempo_changes.add(new TempoChange(tick,mspqn));

            }
            if (midiEvent.eventType == 0xFF) {
                if (midiEvent.isLyric() || midiEvent.isText()) {
                    String temp = midiEvent.text;
                    // Texts tagged @L, @V or @K become neither labels nor titles.
                    if (!temp.startsWith("@L") && !temp.startsWith("@V") && !temp.startsWith("@K")) {
                        // For lyrics, a leading carriage return becomes a newline, and a lone one
                        // becomes a blank line and queues one more newline; otherwise the pending
                        // newline is put in front and cleared.
                        if (midiEvent.metaEventType == 5) {
                            if (temp.length() > 1 &&
                                    temp.charAt(0) == '\r') {
                                temp = "\n" + temp.substring(1);
                                extra_text = "";
                            } else if (temp.length() == 1 &&
                                    temp.charAt(0) == '\r') {
                                temp = "\n\n";
                                extra_text = "\n";
                            } else {
                                temp = extra_text + temp;
                                extra_text = "";
                            }
                        } else if (temp.startsWith("/")) {
                            // A leading slash or backslash is dropped, the pending newline is put
                            // in front, and a newline is queued for the next text.
                            temp = extra_text + temp.substring(1);
                            extra_text = "\n";
                        } else if (temp.startsWith("\\")) {
                            temp = extra_text  + temp.substring(1);
                            extra_text = "\n";
                        } else if (temp.startsWith("@T")) {
                            // Text tagged @T becomes a track title and is not added to the labels.
                            temp = extra_text + temp.substring(2);
                            newTrack.titleLength += temp.length();
                            newTrack.titles.add(temp);
                            temp = null;
                        } else if (temp.startsWith("@")) {
                            // other tags are skipped
                            temp = null;
                        } else if (temp == null) {
                            extra_text = "\n";
                            temp = "";
                        } else if (temp.equals("")) {
                            extra_text = "\n";
                            temp = "";
                        } else {
                            extra_text = "\n";
                        }
                        // Each text that remains gets the next labelIndex into the labels array.
                        if (temp != null) {
                            labelList.add(temp);
                            midiEvent.labelIndex = labelCount++;
                            midiEvent.labelLength+= temp.length();
                        }
                    }
                    // headEvent is the track's first event, so this leaves it pointing to the most
                    // recent text or lyric event seen after it.
                    if (headEvent != null) {
                        headEvent.nextInSequence = midiEvent;
                    }
                }

            }

            if (headEvent == null) {
                headEvent = midiEvent;
            }

            if (midiEvent.eventType == 0x9 || midiEvent.eventType == 0x8) {
                hasNotes = true;
            }

            // lastNoteOn starts as the track's first event of any kind. After that, only sounding
            // note-ons extend the next chain and add to the per-channel total.
            if (lastNoteOn != null) {
                if (midiEvent.eventType == 0x9 && midiEvent.velocity != 0) {
                    int channel = midiEvent.channel;
                    lastNoteOn.next = midiEvent;
                    Integer total = 0;
                    if (velocity_events_total.containsKey(channel))
                        total = velocity_events_total.get(channel);
                    total++;
                    velocity_events_total.put(channel, total);
                    lastNoteOn = midiEvent;
                }
            } else {
                lastNoteOn = midiEvent;
            }

            // Track name meta event; a later one replaces an earlier one.
            if (midiEvent.metaEventType == 3) {
                track_name = midiEvent.text;
            }

            Integer velocity_events_count;
            // velocity_events holds the number of notes sounding on each channel: +1 for a
            // note-on, -1 for a note-off or a zero-velocity note-on.
            if (midiEvent.eventType == 0x9 || midiEvent.eventType == 0x8) {
                int channel = midiEvent.channel;

                if (velocity_events.containsKey(channel)) {
                    velocity_events_count = velocity_events.get(channel);
                } else
                    velocity_events_count = 0;
                if ((midiEvent.eventType == 0x8 || midiEvent.velocity == 0)) {
                    velocity_events_count--;
                    velocity_events.put(midiEvent.channel, velocity_events_count);
                } else {
                    velocity_events_count++;
                    velocity_events.put(midiEvent.channel, velocity_events_count);

                    // When more than two notes are sounding, one chord note is counted and the
                    // current polyphony is added to the sum. Example: three simultaneous note-ons
                    // on one channel raise the count to 1, 2, then 3; at 3 the channel's count
                    // becomes 1 and its sum 3.
                    if (velocity_events_count > 2) {
                        Integer temp3 = 0;
                        if (velocity_events_counts.containsKey(channel))
                            temp3 = velocity_events_counts.get(channel);
                        temp3++;
                        velocity_events_counts.put(channel, temp3);

                        Integer temp2 = 0;
                        if (velocity_events_sums.containsKey(channel))
                            temp2 = velocity_events_sums.get(channel);
                        velocity_events_sums.put(channel, temp2 + velocity_events_count);
                    }
                }
            }

            // Events with zero delta are chained behind the previous event instead of being added,
            // so allEvents holds only the first event of each tick and the rest follow through
            // nextAtSameTick. evt_count counts those first events, and the first event of a track
            // is always added.
            if (midiEvent.deltaTime == 0 && lastEvent != null) {
                lastEvent.nextAtSameTick = midiEvent;
            } else {
                allEvents.add(midiEvent);
                evt_count++;
            }

            // Chained events share the eventIndex of the first event at their tick.
            midiEvent.eventIndex = evt_count;
            midiEvent.startOffset = tick;
            // byteLength from parseEvent moves the position to the next event.
            index += (int) midiEvent.byteLength;

            if (midiEvent.eventType == 0xF0)
                no_delta_events.add(midiEvent);

            // pair each note on with the note off of the same note and channel
            if (midiEvent.eventType == 0x9 && midiEvent.velocity != 0) {
                // The key combines note and channel; channels are below 16, so note 60 on channel
                // 2 gives 600002 without a clash. A second note-on with the same key replaces the
                // first, which then stays unpaired, and a note-off with no open note-on is
                // ignored.
                chordEvents.put(midiEvent.noteNumber*10000 + midiEvent.channel, midiEvent);
            } else if (midiEvent.eventType == 0x8 || midiEvent.eventType == 0x9 && midiEvent.velocity == 0) {
                int key = midiEvent.noteNumber*10000 + midiEvent.channel;
                if (chordEvents.containsKey(key)) {
                    (chordEvents.get(key)).pairedEvent = midiEvent;
                    chordEvents.remove(key);
                }
            }
            lastEvent = midiEvent;
        }

        // Both arrays end with a null element, so an empty list still gives an array of length 1.
        tempo_changes.add(null);
        TempoChange tempoChanges[] = tempo_changes.toArray(new TempoChange[tempo_changes.size()]);
        labelList.add(null);
        String labels[] = labelList.toArray(new String[labelList.size()]);
        // Statistics are attached only to channels that buildChannelMap created; values for other
        // channels are dropped.
        LinkedHashMap<Integer, MidiEventInfo> channels = buildChannelMap(allEvents,track_count);
        setChannelCounts(channels, velocity_events_counts);
        setChannelSums(channels, velocity_events_sums);
        setChannelTotals(channels, velocity_events_total);
        MidiEvent midiEvents[];
        MidiEvent eventsNoDeltaTime[];
        midiEvents = allEvents.toArray(new MidiEvent[allEvents.size()]);
        eventsNoDeltaTime = no_delta_events.toArray(new MidiEvent[no_delta_events.size()]);

        newTrack.chunkId = unique_id;
        newTrack.name = track_name;
        // length is the body size from the chunk header, which parseFile uses to find the next
        // chunk.
        newTrack.length = trackValueSize;
        newTrack.events = midiEvents;
        newTrack.sysExEvents = eventsNoDeltaTime;
        newTrack.eventCount = evt_count;

        newTrack.hasNotes = hasNotes;
        newTrack.endTick = tick;

        newTrack.tempoChanges = tempoChanges;

        newTrack.labels = labels;
        newTrack.channels = channels;
        return newTrack;
    }

    /**
     * Creates one MidiEventInfo per channel that has a sounding note-on or a controller 7 event,
     * in order of first appearance, walking each event and its same-tick chain. It then sets
     * firstNote to the first note number played and lowestNote to the smallest; channels with only
     * controller events get neither.
     */
    private static LinkedHashMap<Integer, MidiEventInfo> buildChannelMap(ArrayList<MidiEvent> midiEvents, int track) {
        final ArrayList<MidiEvent> evts = midiEvents;
        MidiEventInfo midiChannel;
        Hashtable<Integer, Integer> min_channel_note_hash = new Hashtable<Integer, Integer>();
        Hashtable<Integer, Integer> min_channel_prog_hash = new Hashtable<Integer, Integer>();
        LinkedHashMap<Integer,MidiEventInfo> channels = new LinkedHashMap<Integer,MidiEventInfo>();
        for (MidiEvent temp : evts) {
            MidiEvent midiEvent = temp;
            do {
                if (midiEvent == null)
                    break;
                int channel = midiEvent.channel;
                if (midiEvent.eventType == 0x9 && midiEvent.velocity != 0 ||
                        midiEvent.eventType == 0xB && midiEvent.noteNumber == 7) {
                    if (!channels.containsKey(channel)) {
                        midiChannel = new MidiEventInfo(channel, track);
                        channels.put(channel,midiChannel);
                    } else
                        midiChannel = channels.get(channel);
                    if (midiEvent.eventType == 0x9 && midiEvent.velocity != 0) {
                        if (!min_channel_prog_hash.containsKey(midiEvent.channel))
                            min_channel_prog_hash.put(midiEvent.channel, midiEvent.noteNumber);

                        if (min_channel_note_hash.containsKey(midiEvent.channel)) {
                            if (midiEvent.noteNumber < min_channel_note_hash.get(midiEvent.channel)) {
                                min_channel_note_hash.put(midiEvent.channel, midiEvent.noteNumber);
                            }
                        } else
                            min_channel_note_hash.put(midiEvent.channel, midiEvent.noteNumber);

                    }
                }
                // Follows the zero-delta chain until it reaches null.
                midiEvent = midiEvent.nextAtSameTick;
            } while (true);
        }

        Integer x;
        for (Iterator<Integer> iterator = channels.keySet().iterator();iterator.hasNext();) {
            x = iterator.next();
            midiChannel = channels.get(x);
            if (midiChannel != null) {
                Integer program = null;
                if (min_channel_prog_hash.containsKey(x)) {
                        program = min_channel_prog_hash.get(x);
                    midiChannel.firstNote = program;
                }
                Integer val = null;
                if (min_channel_note_hash.containsKey(x)) {
                    val = min_channel_note_hash.get(x);
                    midiChannel.lowestNote = val;
                }
            } else
                if (DebugFlags.enabled)
                   new StringBuilder().append("Could not get channel: ").append(x);
        }

        return channels;
    }

    /**
     * Copies the polyphony sums onto the matching channels; channels without an entry keep their
     * current value.
     */
    private static void setChannelSums(LinkedHashMap<Integer, MidiEventInfo> channels, Hashtable<Integer, Integer> velocity_events_sums) {
        Integer x;
        for (Iterator<Integer> iterator = channels.keySet().iterator(); iterator.hasNext(); ) {
            x = iterator.next();
            if (velocity_events_sums.containsKey(x)) {
                Integer v = velocity_events_sums.get(x);
                channels.get(x).polyphonySum = v;
            }
        }
    }

    /**
     * Called with the per-channel totals of note-ons, which become noteCount.
     */
    private static void setChannelTotals(LinkedHashMap<Integer, MidiEventInfo> channels, Hashtable<Integer, Integer> velocity_events_counts) {
        Integer x;
        for (Iterator<Integer> iterator = channels.keySet().iterator(); iterator.hasNext(); ) {
            x = iterator.next();
            if (velocity_events_counts.containsKey(x)) {
                Integer v = velocity_events_counts.get(x);
                channels.get(x).noteCount = v;
            }
        }
    }

    /**
     * Called with the per-channel count of note-ons that pushed polyphony above two, which becomes
     * chordNoteCount.
     */
    private static void setChannelCounts(LinkedHashMap<Integer,MidiEventInfo> channels, Hashtable<Integer,Integer> velocity_events_counts) {
        Integer x;
        for (Iterator<Integer> iterator = channels.keySet().iterator(); iterator.hasNext(); ) {
            x = iterator.next();
            if (velocity_events_counts.containsKey(x)) {
                Integer v = velocity_events_counts.get(x);
                channels.get(x).chordNoteCount = v;
            }
        }
    }


    /**
     * Parses every track in file order and builds the MidiSequence; midiFile.header must already
     * hold the result of parseMidi.
     */
    public static MidiSequence parseFile(MidiFile midiFile) throws MidiParseException {
        MidiSequence newMidiSequence;
        MidiHeader header = midiFile.header;
        Track tracks[] = new Track[header.trackCount];
        long maxTrickTickTime = 0;
        int maxTrackIndex = 0;
        // Track chunks start at byte 14, right after the 14-byte header chunk, and each following
        // chunk begins 8 bytes plus the previous body length further on.
        int t = 0, index = 14;
        LinkedHashMap<Integer,ProgramChange> program_changes = new LinkedHashMap<Integer,ProgramChange>();

        for (int x = 0; x < header.trackCount; x++) {
            Counters.trackIndex = x;
            Track track = parseTrack(midiFile, index, x,program_changes);
            // Keeps the track with the latest end tick; on a tie the earlier track wins, because
            // the comparison is strict.
            if (track.endTick > maxTrickTickTime) {
                if (x >= 0) {
                    maxTrackIndex = x;
                    maxTrickTickTime = track.endTick;
                }
            }
            tracks[t++] = track;
            index+= track.length + 8;
        }
        newMidiSequence = new MidiSequence(tracks, t, maxTrackIndex, maxTrickTickTime, program_changes);

        return newMidiSequence;
    }

    /**
     * Puts every controller 7 event of all tracks, including those chained at the same tick, into
     * controllers keyed by eventId, replacing any entry with the same id. Each NoteState records
     * the channel, the controller value taken from velocity, the running-status flag and the track
     * index.
     */
    public static void collectControllers(Track[] tracks, LinkedHashMap<Integer, NoteState> controllers) {

        for (int x = 0; x < tracks.length; x++) {
            for (int y = 0; y < tracks[x].eventCount; y++) {
                MidiEvent event = tracks[x].getEvent(y);
                while (event != null) {
                    int indexNo = event.eventId;
                    int type = event.eventType;
                    int channel = event.channel;
                    int noteNumber = event.noteNumber;
                    int velocity = event.velocity;
                    boolean runningStatus = event.runningStatus;
                    if (type ==  0xB) {
                        if (noteNumber == 7) {
                            controllers.put(indexNo,new NoteState(channel, velocity,indexNo,runningStatus,x));
                        }
                    }
                    event = event.nextAtSameTick;
                }
            }
        }
    }

    /**
     * Names an eventType as parseEvent stores it: the high nibble for channel events and the full
     * byte for 0xF0 and 0xFF. Other values give null.
     */
    public static String eventTypeName(int type) {
        String s = null;
        switch (type) {
            case 0x8:
                s = "NOTE OFF";
                break;
            case 0x9:
                s = "NOTE ON";
                break;
            case 0xA:
                s = "NOTE AFTERTOUCH";
                break;
            case 0xB:
                s = "CONTROLLER";
                break;
            case 0xC:
                s = "PROGRAM CHANGE";
                break;
            case 0xD:
                s = "CHANNEL AFTERTOUCH";
                break;
            case 0xE:
                s = "PITCH BEND";
                break;
            case 0xF0:
                s = "SYS EX";
                break;
            case 0xFF:
                s = "META EVENT";
                break;
            default:
                s = null;
        }
        return s;
    }

    /**
     * Names a meta type; text, lyric and any other unlisted types give null.
     */
    public static String metaTypeName(int meta) {
        String s = null;

        switch (meta) {
            case 0:
                s = "SEQUENCE NUMBER";
                break;
            case 2:
                s = "COPYRIGHT NOTICE";
                break;
            case 3:
                s = "TRACK NAME";
                break;
            case 47:
                s = "END OF TRACK";
                break;
            case 81:
                s = "SET TEMPO";
                break;
            case 0x58:
                s = "TIME SIGNATURE";
                break;
            case 0x59:
                s = "KEY SIGNATURE";
                break;
            default:
                s = null;
                break;
        }

        return s;
    }

}
