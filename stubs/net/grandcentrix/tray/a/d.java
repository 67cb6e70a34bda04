// Stand-in for the Tray library's obfuscated preference storage (not served here): a small
// in-memory key-value store. a() tells whether it can be read, a(key) reads a value and throws b
// when the key has none, c() tells whether it can be written, b(key) drops the stored value.
package net.grandcentrix.tray.a;

import java.util.HashMap;
import java.util.Map;

public abstract class d {
    protected final Map<String, String> values = new HashMap<>();

    public boolean a() {
        return true;
    }

    public String a(String key) throws b {
        if (!values.containsKey(key)) throw new b("no value for " + key);
        return values.get(key);
    }

    public boolean c() {
        return true;
    }

    public void b(String key) {
        values.remove(key);
    }
}
