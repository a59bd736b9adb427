// Stand-in for the Go core's logger (outside code): writes the core's records to the app's core log
// file (CoreLog.file), one a line as "+zone date time LEVEL [connection id ms] tag: message", keeping
// those at or above the level of the config's log section (info when it names none; none when it
// is disabled).
package io.dravotia.standin;

import moe.landaro.nb4a.utils.CoreLog;

import org.json.JSONObject;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class CoreLogWriter {
    /** Levels, as indexes into LEVELS. */
    static final int INFO = 2, ERROR = 4;
    private static final List<String> LEVELS = Arrays.asList("TRACE", "DEBUG", "INFO", "WARN", "ERROR", "FATAL", "PANIC");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("xx yyyy-MM-dd HH:mm:ss");

    private final int level;

    CoreLogWriter(JSONObject config) {
        JSONObject log = config.optJSONObject("log");
        int named = log == null ? -1 : LEVELS.indexOf(log.optString("level").toUpperCase(Locale.ROOT));
        level = log != null && log.optBoolean("disabled") ? LEVELS.size() : named < 0 ? INFO : named;
    }

    void log(int level, String tag, String message) {
        write(level, "", tag, message);
    }

    /** A record of connection [id], opened at [startedNanos] (System.nanoTime). */
    void log(int level, long id, long startedNanos, String tag, String message) {
        write(level, "[" + id + " " + (System.nanoTime() - startedNanos) / 1_000_000 + "ms] ", tag, message);
    }

    private void write(int level, String connection, String tag, String message) {
        if (level < this.level) return;
        String line = TIME.format(ZonedDateTime.now()) + " " + LEVELS.get(level) + " " + connection
                + (tag.isEmpty() ? "" : tag + ": ") + message + "\n";
        synchronized (CoreLogWriter.class) {
            try (FileOutputStream out = new FileOutputStream(CoreLog.INSTANCE.getFile(), true)) {
                out.write(line.getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
            }
        }
    }
}
