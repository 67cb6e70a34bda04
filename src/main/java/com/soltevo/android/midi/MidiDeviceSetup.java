/*
 * Connects to one specific external MIDI device when the platform reports MIDI support. It
 * registers add and remove callbacks on the main looper, then searches the devices listed at that
 * moment for a fixed manufacturer and product pair. It opens that device asynchronously and stores
 * its input port 0 in the shared MidiPortHolder. Nothing is stored if the feature is missing, the
 * device is not listed at that moment, or opening fails.
 */
package com.soltevo.android.midi;

import android.content.Context;
import android.content.pm.PackageManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.RequiresApi;

public class MidiDeviceSetup {
    public static String TAG = "com.soltevo.android.c.t";

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void attachMidi(MidiPortHolder holder, MidiPlayerView view) {
        if (view.activity.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_MIDI)) {
            MidiManager midiManager = (MidiManager) view.activity.getSystemService(
                    Context.MIDI_SERVICE);
            midiManager.getDevices();
            // Both callbacks run on the main thread and only build text about the device. They do
            // not search again, so a device attached later is not opened by this method.
            midiManager.registerDeviceCallback(new MidiManager.DeviceCallback() {
                @Override
                public final    void onDeviceAdded( MidiDeviceInfo device ) {
                    Bundle props = device.getProperties();
                    String productName = props.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
                    new StringBuilder("MIDI Device Added: ").append(productName);
                }
                @Override public final  void onDeviceRemoved( MidiDeviceInfo device ) {
                    Bundle props = device.getProperties();
                    String productName = props.getString(MidiDeviceInfo.PROPERTY_PRODUCT);
                    new StringBuilder("MIDI Device Removed: ").append(productName);
                }
            }, new Handler(Looper.getMainLooper()));
            MidiDeviceInfo deviceInfo = findDevice(midiManager, "Point Blank", "VirtualMidiSynth");
            if (deviceInfo != null) {
                // openDevice reports back later on the main looper, so holder.port is still unset
                // when attachMidi returns.
                midiManager.openDevice(deviceInfo, new MidiManager.OnDeviceOpenedListener() {
                    @Override
                    public final void onDeviceOpened(MidiDevice device) {
                        if (device == null) {
                            new StringBuilder("could not open device ").append(deviceInfo);
                        } else {
                            // On Android an input port is the side the app writes MIDI data into,
                            // to be sent to the device.
                            holder.port = device.openInputPort(0);
                        }
                    }
                }, new Handler(Looper.getMainLooper()));
            }
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    private static MidiDeviceInfo findDevice(MidiManager midiManager, String address, String product) {
        for (MidiDeviceInfo info : midiManager.getDevices()) {
            if (address.equals(info.getProperties().getString("manufacturer"))
                    && product.equals(info.getProperties().getString("product"))) {
                return info;
            }
        }
        return null;
    }
}
