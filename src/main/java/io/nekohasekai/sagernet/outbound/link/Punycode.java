/*
 * Turns a list of Unicode code points into a Punycode string. Code points below 128 are copied
 * first, followed by a hyphen if there are any. Each larger code point is then written as a
 * variable-length base-36 number that records where it goes and what it is. encode runs the whole
 * process and reaches the private digit and adapt helpers through INSTANCE; no state is kept
 * between calls.
 */
package io.nekohasekai.sagernet.outbound.link;

import java.util.List;

/** Pure-Java Punycode (RFC 3492) encoder. */
public final class Punycode {

    public static final Punycode INSTANCE = new Punycode();

    private Punycode() { }

    private static final int BASE = 36;
    private static final int T_MIN = 1;
    private static final int T_MAX = 26;
    private static final int SKEW = 38;
    private static final int DAMP = 700;
    private static final int INITIAL_BIAS = 72;
    private static final int INITIAL_N = 128;

    /**
     * Maps 0..25 to 'a'..'z' and 26..35 to '0'..'9'; for example, 27 gives '1'.
     */
    private char digit(int value) {
        return (char) (value < 26 ? 'a' + value : '0' + (value - 26));
    }

    /**
     * Rescales the bias after each insertion. On the first insertion delta is divided by 700,
     * otherwise it is halved. The loop then divides by 35 while the value is above 455, adding 36
     * to k each time.
     */
    private int adapt(int delta, int numPoints, boolean first) {
        int d = first ? delta / DAMP : delta / 2;
        d += d / numPoints;
        int k = 0;
        while (d > ((BASE - T_MIN) * T_MAX) / 2) {
            d /= BASE - T_MIN;
            k += BASE;
        }
        return k + (BASE - T_MIN + 1) * d / (d + SKEW);
    }

    /** Encodes a sequence of code points (each basic char < 128 kept as-is). */
    public static String encode(List<Integer> input) {
        StringBuilder output = new StringBuilder();
        for (int c : input) if (c < 128) output.append((char) c);
        int basicLength = output.length();
        if (basicLength > 0) output.append('-');

        int n = INITIAL_N;
        int delta = 0;
        int bias = INITIAL_BIAS;
        int handled = basicLength;

        while (handled < input.size()) {
            int m = Integer.MAX_VALUE;
            for (int c : input) if (c >= n && c < m) m = c;
            // Skips over the insertion states for every code point between n and m. For example, a
            // lone 252 from n=128 gives delta 124, which encodes as "tda".
            delta += (m - n) * (handled + 1);
            n = m;
            for (int c : input) {
                if (c < n) delta++;
                if (c == n) {
                    int q = delta;
                    for (int k = BASE; ; k += BASE) {
                        // The threshold t is clamped to 1..26 relative to bias; the first digit at
                        // or below threshold ends the number.
                        int t = k <= bias ? T_MIN : (k >= bias + T_MAX ? T_MAX : k - bias);
                        if (q < t) break;
                        output.append(INSTANCE.digit(t + (q - t) % (BASE - t)));
                        q = (q - t) / (BASE - t);
                    }
                    output.append(INSTANCE.digit(q));
                    bias = INSTANCE.adapt(delta, handled + 1, handled == basicLength);
                    delta = 0;
                    handled++;
                }
            }
            // Counts the step past the last position before moving on to the next larger code
            // point.
            delta++;
            n++;
        }
        return output.toString();
    }
}
