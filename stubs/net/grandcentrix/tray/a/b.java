// Stand-in for the Tray library's obfuscated read exception (not served here).
package net.grandcentrix.tray.a;

public class b extends Exception {
    public b(String message) {
        super(message);
    }
}
