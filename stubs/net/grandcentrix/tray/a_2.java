// Stand-in for the Tray library's obfuscated app preference storage (not served here).
package net.grandcentrix.tray;

public class a_2 extends net.grandcentrix.tray.a.d {
}
