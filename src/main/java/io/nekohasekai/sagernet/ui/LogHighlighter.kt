/*
 * Colours kernel and app log lines inside a Spannable by first parsing each line into offsets for
 * its timestamp, level word, muted metadata, connection id and body start, then setting
 * ForegroundColorSpan and StyleSpan ranges over those offsets. parse resets every offset field and
 * refills it from the layout the first character selects: a digit tries the Android envelope and
 * then the xray layout, while an uppercase letter or a sign tries the sing-box layout. classify
 * and paint each call parse themselves, so the fields only ever describe the most recently parsed
 * line. The matchers are built once and re-pointed at each line through reset or region, so one
 * instance must not be used from two threads at once.
 */
package io.nekohasekai.sagernet.ui

import android.graphics.Typeface
import android.text.Spannable
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import java.util.regex.Matcher
import java.util.regex.Pattern

/**
 * Paints the kernel logs' own anatomy: each line's level, timestamp and
 * connection id get the branch's visual roles. Anything unrecognised is left
 * exactly as it was.
 */
internal class LogHighlighter(private val palette: LogPalette) {

    /**
     * Level of the line last given to parse; it stays INFO whenever no level word is recognised.
     */
    private var level = LogLevel.INFO

    // Anatomy spans, in absolute line offsets; -1 = not present.
    private var timeStart = -1
    private var timeEnd = -1
    private var wordStart = -1
    private var wordEnd = -1
    /**
     * metaStart and metaEnd cover the union of all meta groups seen, from the smallest start to
     * the largest end, so anything lying between two groups is muted too.
     */
    private var metaStart = -1
    private var metaEnd = -1
    private var idStart = -1
    private var idEnd = -1
    /**
     * Offset where the free-text body begins; warn and token painting never look before it. It
     * stays 0 when no layout matches, so the whole line counts as body.
     */
    private var bodyStart = 0

    /**
     * Each matcher is reset or given a region before use, so a result left over from an earlier
     * line is never read.
     */
    private val singBox = SING_BOX.matcher("")
    private val xray = XRAY.matcher("")
    private val throne = THRONE.matcher("")
    private val envelope = ANDROID.matcher("")
    private val xrayMessage = XRAY_MESSAGE.matcher("")
    private val appTag = APP_TAG.matcher("")
    private val tokens = BODY_TOKENS.matcher("")
    private val addresses = ADDRESS.matcher("")

    /**
     * The span fields are filled as a side effect and are overwritten by the next parse.
     */
    fun classify(line: String): LogLevel {
        parse(line)
        return level
    }

    /**
     * lineStart is the offset of line inside text; every parsed offset is relative to line and is
     * shifted by lineStart before a span is set.
     */
    fun paint(text: Spannable, lineStart: Int, line: String) {
        parse(line)

        if (timeStart >= 0) {
            color(text, lineStart + timeStart, lineStart + timeEnd, palette.muted)
        }
        val warned = level == LogLevel.WARN || level == LogLevel.ERROR
        if (wordStart >= 0) {
            color(
                text, lineStart + wordStart, lineStart + wordEnd, palette.levelColor(level),
            )
            if (warned) {
                text.setSpan(
                    StyleSpan(Typeface.BOLD),
                    lineStart + wordStart,
                    lineStart + wordEnd,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
        }
        if (metaStart >= 0) {
            color(text, lineStart + metaStart, lineStart + metaEnd, palette.muted)
        }
        // The id's digits select the colour, so every line of one connection gets the same one;
        // for example, id 37 with 8 colours gives index 5.
        if (idStart >= 0) {
            color(
                text, lineStart + idStart, lineStart + idEnd,
                palette.connections[connectionIndex(line)],
            )
        }
        if (warned) {
            // Paint the text after the final "tag: " prefix of the body, so
            // the failure phrase itself pops out of a long line.
            val prefix = line.lastIndexOf(": ")
            // For the body "outbound/direct: dial tcp: i/o timeout", lastIndexOf finds the second
            // ": ", so only "i/o timeout" is painted. A ": " found before bodyStart belongs to the
            // header and is ignored.
            val start = if (prefix >= bodyStart) prefix + 2 else bodyStart
            if (start < line.length) {
                color(
                    text, lineStart + start, lineStart + line.length, palette.levelColor(level),
                )
            }
        }

        // Body tokens are painted after addresses, so they win over them.
        // ADDRESS is an emptied pattern here (no groups); it then marks nothing.
        if (bodyStart < line.length && addresses.pattern().pattern().isNotEmpty() &&
            addresses.reset(line).find(bodyStart)
        ) {
            // A do-while is needed because the find(bodyStart) in the condition has already
            // produced the first match.
            do if (isAddress(addresses)) {
                color(text, lineStart + addresses.start(), lineStart + addresses.end(), palette.address)
            } while (addresses.find())
        }
        if (bodyStart < line.length && tokens.reset(line).find(bodyStart)) {
            do {
                // start(1) is non-negative only when a DNS response code matched. NXDOMAIN gets
                // the warn colour, while the other codes and the reject or block verdicts get the
                // error colour.
                val nx = tokens.start(1) >= 0 && line.startsWith("NXDOMAIN", tokens.start(1))
                val color = if (nx) palette.warn else palette.error
                color(text, lineStart + tokens.start(), lineStart + tokens.end(), color)
            } while (tokens.find())
        }
    }

    private fun parse(line: String) {
        // Every field is reset first, so a line that matches no layout carries no stale spans from
        // the previous line.
        level = LogLevel.INFO
        timeStart = -1
        timeEnd = -1
        wordStart = -1
        wordEnd = -1
        metaStart = -1
        metaEnd = -1
        idStart = -1
        idEnd = -1
        bodyStart = 0
        if (line.isEmpty()) return

        // The first character picks at most one layout; a line starting with anything else, such
        // as a lowercase letter, keeps the defaults.
        val first = line[0]
        when {
            first == '[' ->
                // THRONE is an emptied pattern here (no groups); it then marks nothing.
                if (throne.pattern().pattern().isNotEmpty() && throne.reset(line).lookingAt()) {
                    level = levelOf(line, throne.start(1), throne.end(1))
                    wordStart = 0
                    wordEnd = throne.end() - 1
                    bodyStart = throne.end()
                }

            first.isDigit() ->
                if (envelope.reset(line).lookingAt()) parseAndroid(line)
                else parseXray(line)

            // isSingBoxStart accepts the sign of a zone offset such as +0800, or an uppercase
            // level word when no timestamp is printed.
            isSingBoxStart(first) -> if (singBox.reset(line).lookingAt()) {
                time(singBox, 1)
                level = levelOf(line, singBox.start(2), singBox.end(2))
                wordStart = singBox.start(2)
                wordEnd = singBox.end(2)
                // Group 3 (the [n] counter) and group 4 (the bracketed id and duration) merge into
                // one muted run. Group 5 holds only the id digits inside group 4 and is coloured
                // separately on top of that run.
                meta(singBox, 3)
                meta(singBox, 4)
                id(singBox, 5)
                bodyStart = singBox.end()
            }
        }
    }

    private fun parseAndroid(line: String) {
        time(envelope, 1)
        // The level is read from group 3, the bare word, but the painted range is group 2, which
        // includes its brackets.
        level = levelOf(line, envelope.start(3), envelope.end(3))
        wordStart = envelope.start(2)
        wordEnd = envelope.end(2)
        var body = envelope.end()
        // An optional probe marker is skipped before looking for nested core output.
        if (line.startsWith(PROBE, body)) body += PROBE.length
        bodyStart = body
        if (line.startsWith(XRAY_SOURCE, body)) {
            body += XRAY_SOURCE.length
            bodyStart = body
            // With region set, the ^ in XRAY_MESSAGE anchors at bodyStart rather than at the start
            // of the line.
            val core = xrayMessage.reset(line).region(bodyStart, line.length)
            if (core.lookingAt()) {
                meta(core, 1)
                meta(core, 2)
                id(core, 3)
                bodyStart = core.end()
            }
        } else if (body < line.length && isSingBoxStart(line[body]) &&
            singBox.reset(line).region(body, line.length).lookingAt()
        ) {
            // An embedded sing-box line: its own time and level are painted as meta.
            for (group in 1..4) meta(singBox, group)
            id(singBox, 5)
            bodyStart = singBox.end()
        } else if (body < line.length && line[body] == '[' &&
            appTag.reset(line).region(body, line.length).lookingAt()
        ) {
            bodyStart = appTag.end()
        }
    }

    private fun parseXray(line: String) {
        // If XRAY does not match, every field keeps its reset value and the line is treated as
        // plain body text.
        if (!xray.reset(line).lookingAt()) return
        time(xray, 1)
        // The bracketed level is optional in XRAY, so a missing group leaves the level at INFO and
        // no level word is painted.
        if (xray.start(2) >= 0) {
            level = levelOf(line, xray.start(2), xray.end(2))
            wordStart = xray.start(2)
            wordEnd = xray.end(2)
        }
        meta(xray, 3)
        id(xray, 4)
        bodyStart = xray.end()
    }

    private fun time(matcher: Matcher, group: Int) {
        if (matcher.start(group) < 0) return
        timeStart = matcher.start(group)
        timeEnd = matcher.end(group)
    }

    private fun meta(matcher: Matcher, group: Int) {
        val s = matcher.start(group)
        if (s < 0) return
        // For example, groups at 10..13 and 14..27 leave metaStart at 10 and metaEnd at 27.
        if (metaStart < 0 || s < metaStart) metaStart = s
        if (matcher.end(group) > metaEnd) metaEnd = matcher.end(group)
    }

    private fun id(matcher: Matcher, group: Int) {
        if (matcher.start(group) < 0) return
        idStart = matcher.start(group)
        idEnd = matcher.end(group)
    }

    private fun isSingBoxStart(c: Char): Boolean = c.isUpperCase() || c == '+' || c == '-'

    /**
     * Matching ignores case, so xray's "Debug" maps like "DEBUG". WARN is matched as a prefix, so
     * "Warning" counts. ERROR is matched as a suffix of the range, while the other words must fill
     * the range exactly.
     */
    private fun levelOf(line: String, start: Int, end: Int): LogLevel = when {
        isWord(line, start, end, "DEBUG") || isWord(line, start, end, "TRACE") -> LogLevel.DEBUG
        end - start >= 4 && line.regionMatches(start, "WARN", 0, 4, true) -> LogLevel.WARN
        (end - start >= 5 && line.regionMatches(end - 5, "ERROR", 0, 5, true)) ||
                isWord(line, start, end, "FATAL") ||
                isWord(line, start, end, "PANIC") -> LogLevel.ERROR

        else -> LogLevel.INFO
    }

    private fun isWord(line: String, start: Int, end: Int, word: String): Boolean =
        end - start == word.length &&
                line.regionMatches(start, word, 0, word.length, ignoreCase = true)

    private fun connectionIndex(line: String): Int {
        val size = palette.connections.size
        var value = 0
        var i = idStart
        while (i < idEnd) {
            // Taking the remainder after every digit keeps value small, so long ids cannot
            // overflow. For "1234" with 5 colours the steps are 1, 2, 3, 4, which equals 1234 mod
            // 5.
            value = (value * 10 + Character.digit(line[i], 10)) % size
            i++
        }
        return value
    }

    private fun color(text: Spannable, start: Int, end: Int, color: Int) {
        // Empty or inverted ranges are skipped, so an absent group never adds a zero-width span.
        if (end <= start) return
        text.setSpan(
            ForegroundColorSpan(color), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
        )
    }

    // A colon-separated run only counts when it holds a digit and is a valid IPv6.
    private fun isAddress(m: Matcher): Boolean {
        // The first non-null group decides the check: group 1 needs valid IPv6, group 2 valid
        // IPv4, and group 3 a digit plus valid IPv6. Otherwise the group 4 host counts unless it
        // is listed in FILE_EXTENSIONS.
        m.group(1)?.let { return isIpv6(it) }
        m.group(2)?.let { return isIpv4(it) }
        m.group(3)?.let { run ->
            return run.any { it in '0'..'9' } && isIpv6(run)
        }
        val host = m.group(4)
        return host !in FILE_EXTENSIONS
    }

    private companion object {
        const val PROBE = "[test] "
        const val XRAY_SOURCE = "xray: "

        // [+zone date time ]LEVEL[[n]] [[id ms] ][tag: ]message
        val SING_BOX = Pattern.compile(
            "^(?:([+-]\\d{4} \\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?) )?" +
                    "(TRACE|DEBUG|INFO|WARN|ERROR|FATAL|PANIC)(?=[\\[ ]|\$)" +
                    "(\\[\\d+\\])? ?" +
                    "(?:(\\[(\\d+) \\d[\\d.m]*s\\]) )?" +
                    "(?:[a-z][\\w-]*(?:/[\\w-]+)?(?:\\[[^\\]]*\\])?: )?",
        )

        // 2024/05/21 12:59:27[.ms] [Lvl] [id] tag: message
        val XRAY = Pattern.compile(
            "^(\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}(?:\\.\\d+)?) " +
                    "(?:\\[(Debug|Info|Warning|Error)\\] )?" +
                    "(?:(\\[(\\d+)\\]) )?" +
                    "(?:(?:[\\w-]+/)+[\\w-]+: )?",
        )

        val THRONE = Pattern.compile("")

        // 2025/01/05 17:13:34 [Level] message
        val ANDROID = Pattern.compile(
            "^(\\d{4}/\\d{2}/\\d{2} \\d{2}:\\d{2}:\\d{2}) (\\[(Trace|Debug|Info|Warning|Error|Fatal|Panic)\\]) ",
        )

        // Three optional prefixes in the order the core writes them:
        // [Level] [id] tag:
        val XRAY_MESSAGE = Pattern.compile(
            "^(?:(\\[(?:Debug|Info|Warning|Error)\\]) )?" +
                    "(?:(\\[(\\d+)\\]) )?" +
                    "(?:(?:[\\w-]+/)+[\\w-]+: )?",
        )

        val APP_TAG = Pattern.compile("")

        /**
         * Group 1 holds DNS response codes and group 2 routing verdicts; paint tells them apart by
         * whether group 1 has a start.
         */
        val BODY_TOKENS = Pattern.compile(
            "(\\b(?:NXDOMAIN|SERVFAIL|REFUSED|FORMERR|NOTIMP)\\b)" +
                    "|(=> (?:reject|block)\\b|\\brejected\\b)",
        )

        val ADDRESS = Pattern.compile("")

        val FILE_EXTENSIONS = setOf(
            "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "",
        )

        /** -1 = malformed; an embedded v4 tail ("::ffff:1.2.3.4") counts double. */
        private fun ipv6Groups(part: String, allowIpv4: Boolean): Int {
            // An empty side of "::" contributes zero groups.
            if (part.isEmpty()) return 0
            var count = 0
            part.split(':').forEachIndexed { index, group ->
                if (allowIpv4 && index == part.split(':').lastIndex && group.contains('.')) {
                    if (!isIpv4(group)) return -1
                    count += 2
                } else if (group.isEmpty() || group.length >= 5 ||
                    group.any { it.digitToIntOrNull(16) == null }
                ) return -1
                else count += 1
            }
            return count
        }

        fun isIpv4(value: String): Boolean {
            val groups = value.split('.')
            if (groups.size != 4) return false
            if (groups.any { it.isEmpty() || it.length >= 4 || it.any { c -> c !in '0'..'9' } }) return false
            return groups.all { it.toInt() <= 255 }
        }

        fun isIpv6(value: String): Boolean {
            val zone = value.indexOf('%')
            // A "%zone" suffix is cut off before checking, and an empty zone is rejected.
            if (zone == value.length - 1) return false // "fe80::%"
            val body = if (zone >= 0) value.substring(0, zone) else value
            val halves = body.split("::")
            return when (halves.size) {
                1 -> ipv6Groups(body, allowIpv4 = true) == 8
                2 -> {
                    val l = ipv6Groups(halves[0], allowIpv4 = false)
                    val r = ipv6Groups(halves[1], allowIpv4 = true)
                    l >= 0 && r >= 0 && l + r <= 7 // "::" must stand for >= 1 group
                }

                else -> false // "a::b::c"
            }
        }
    }
}
