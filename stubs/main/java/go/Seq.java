// Stand-in for the gomobile runtime class go.Seq (outside code, shipped with the Go core's AAR,
// which no registry serves). It only keeps the Java side's reference counts for Go objects; the
// Go core itself is stood in by the shadows in stubs/test.
package go;

import java.util.HashMap;
import java.util.Map;

public final class Seq {
    /** A Java object that refers to a Go object by its reference number. */
    public interface GoObject {
        int incRefnum();
    }

    /** A Java proxy for a Go object. */
    public interface Proxy extends GoObject {
    }

    private static final Map<Integer, Integer> goRefs = new HashMap<>();

    private Seq() {
    }

    public static void touch() {
    }

    /** Go objects have reference numbers of 0 or below; this records one more Java proxy for it. */
    public static synchronized void trackGoRef(int refnum, GoObject obj) {
        if (refnum > 0) {
            throw new RuntimeException("trackGoRef called with Java refnum " + refnum);
        }
        goRefs.merge(refnum, 1, Integer::sum);
    }

    /** Counts one more reference before the object crosses to the Go side again. */
    public static synchronized void incGoRef(int refnum, GoObject obj) {
        goRefs.merge(refnum, 1, Integer::sum);
    }
}
