package com.soltevo.android.pi.lib;

/** Sets the user chord text on the activity's chord text view */
final class ChordTextUpdater implements Runnable {
	final PianoView owner;

	ChordTextUpdater(PianoView owner) {
		this.owner = owner;
	}

	/**
	 * Touches a view, so it must run on the UI thread.
	 */
	@Override
	public final void run() {
		owner.pianoActivity.userChordsView.setText(owner.userChordText);
	}
}
