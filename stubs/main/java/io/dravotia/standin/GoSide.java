// Stand-in for the Go core bound by io.dravotia.mobile (outside code, no served package): the
// Go side's object table. Go objects get reference numbers of 0 or below, as gomobile gives them.
package io.dravotia.standin;

import java.util.HashMap;
import java.util.Map;

public final class GoSide {
    private static final Map<Integer, Object> objects = new HashMap<>();
    private static int next = -1;

    private GoSide() {
    }

    public static synchronized int put(Object object) {
        int refnum = next--;
        objects.put(refnum, object);
        return refnum;
    }

    @SuppressWarnings("unchecked")
    public static synchronized <T> T get(int refnum) {
        return (T) objects.get(refnum);
    }

    /** Go-side fields of a binding struct, read and written through its native getters/setters. */
    public static final class Fields extends HashMap<String, Object> {
        public String string(String key) {
            Object value = get(key);
            return value == null ? "" : (String) value;
        }

        public int integer(String key) {
            Object value = get(key);
            return value == null ? 0 : (Integer) value;
        }

        public boolean bool(String key) {
            return Boolean.TRUE.equals(get(key));
        }
    }

    public static Fields fields(int refnum) {
        return get(refnum);
    }

    public static int newFields() {
        return put(new Fields());
    }
}
