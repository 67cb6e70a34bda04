// Stand-in for the Tray library's obfuscated log switch (not served here): logging is off.
package net.grandcentrix.tray.a;

public final class g {
    public static boolean a() {
        return false;
    }
}
