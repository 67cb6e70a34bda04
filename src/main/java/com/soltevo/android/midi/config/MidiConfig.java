package com.soltevo.android.midi.config;

/**
 * The name AppConfig goes by in classes that import another AppConfig; the fields are shared.
 */
public final class MidiConfig extends AppConfig {
}
