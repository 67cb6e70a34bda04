/*
 * Declares one method that returns the a_2 instance held by the implementer.
 */
package com.soltevo.android.utils;

import net.grandcentrix.tray.a_2;

public interface TrayHolder {

    a_2 getTray();
}
