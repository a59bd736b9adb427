/*
 * Parses JSON by recursive descent. parseValue makes a Parser over the text, reads one value and
 * then allows only whitespace after it. value dispatches on the current character to obj, array,
 * string, literal or number, and each of these moves the shared pos cursor past what it consumed.
 * Nested calls carry a depth, and each error throws JsonParseException with the current pos as its
 * offset. parseObject and parseObjectOrNull both build on parseValue.
 */
package io.nekohasekai.sagernet.outbound.json

/** Parses JSON text (RFC 8259) into [JsonObject]/[JsonArray] values. */
object JsonInput {

    /**
     * The offset is also appended to the message, as in "expected a key at 12".
     */
    class JsonParseException(message: String, val offset: Int) : IllegalArgumentException("$message at $offset")

    /** Throws [JsonParseException] when the text is not one JSON object. */
    @JvmStatic
    fun parseObject(text: String): JsonObject =
        parseValue(text) as? JsonObject ?: throw JsonParseException("not a JSON object", 0)

    @JvmStatic
    fun parseObjectOrNull(text: String): JsonObject? = try {
        /**
         * This also gives null for valid JSON that is not an object, such as "[1]".
         */
        parseValue(text) as? JsonObject
    } catch (e: JsonParseException) {
        null
    }

    /** Throws [JsonParseException] when the text is not one JSON value. */
    @JvmStatic
    fun parseValue(text: String): Any? {
        val p = Parser(text)
        p.skipSpace()
        val value = p.value(0)
        p.skipSpace()
        // For example "{} x": obj leaves pos at 2, skipSpace moves it to 3, and since the text
        // length is 4 it fails with "unexpected text at 3".
        if (p.pos != text.length) p.fail("unexpected text")
        return value
    }

    private class Parser(val s: String) {
        var pos = 0

        fun fail(message: String): Nothing = throw JsonParseException(message, pos)

        fun skipSpace() {
            // Only these four characters count as JSON whitespace.
            while (pos < s.length && (s[pos] == ' ' || s[pos] == '\t' || s[pos] == '\n' || s[pos] == '\r')) pos++
        }

        fun value(depth: Int): Any? {
            // The top value is at depth 0, and each object or array adds one, so deeply nested
            // input fails with an exception instead of recursing without bound.
            if (depth > 512) fail("nesting too deep")
            if (pos >= s.length) fail("unexpected end")
            return when (val c = s[pos]) {
                '{' -> obj(depth)
                '[' -> array(depth)
                '"' -> string()
                't' -> literal("true", true)
                'f' -> literal("false", false)
                'n' -> literal("null", JsonNull)
                else -> if (c == '-' || c in '0'..'9') number() else fail("unexpected character")
            }
        }

        fun literal(word: String, value: Any): Any {
            // Only the prefix is checked, so in "trueX" the X fails later in the caller; null is
            // returned as JsonNull, not as a Kotlin null.
            if (!s.startsWith(word, pos)) fail("unexpected character")
            pos += word.length
            return value
        }

        fun obj(depth: Int): JsonObject {
            val result = JsonObject()
            pos++
            skipSpace()
            // An empty object is handled before the loop, so "{,}" fails, and a trailing comma as
            // in {"a":1,} fails with "expected a key".
            if (pos < s.length && s[pos] == '}') {
                pos++
                return result
            }
            while (true) {
                skipSpace()
                if (pos >= s.length || s[pos] != '"') fail("expected a key")
                val key = string()
                skipSpace()
                if (pos >= s.length || s[pos] != ':') fail("expected ':'")
                pos++
                skipSpace()
                // For a duplicate key the later value replaces the earlier one, but the
                // LinkedHashMap keeps the key's first position.
                result[key] = value(depth + 1)
                skipSpace()
                if (pos >= s.length) fail("unexpected end")
                // pos is advanced before the check, so the error branch steps back to report the
                // offending character's offset.
                when (s[pos++]) {
                    ',' -> continue
                    '}' -> return result
                    else -> {
                        pos--
                        fail("expected ',' or '}'")
                    }
                }
            }
        }

        fun array(depth: Int): JsonArray {
            val result = JsonArray()
            pos++
            skipSpace()
            if (pos < s.length && s[pos] == ']') {
                pos++
                return result
            }
            while (true) {
                skipSpace()
                // A trailing comma as in "[1,]" reaches value at ']', which fails with "unexpected
                // character".
                result.add(value(depth + 1))
                skipSpace()
                if (pos >= s.length) fail("unexpected end")
                when (s[pos++]) {
                    ',' -> continue
                    ']' -> return result
                    else -> {
                        pos--
                        fail("expected ',' or ']'")
                    }
                }
            }
        }

        fun string(): String {
            // This skips the opening quote, which the caller has already matched.
            pos++
            val out = StringBuilder()
            while (true) {
                if (pos >= s.length) fail("unterminated string")
                val c = s[pos++]
                when {
                    c == '"' -> return out.toString()
                    c == '\\' -> {
                        if (pos >= s.length) fail("unterminated string")
                        when (val e = s[pos++]) {
                            '"' -> out.append('"')
                            '\\' -> out.append('\\')
                            '/' -> out.append('/')
                            'b' -> out.append('\b')
                            'f' -> out.append('\u000C')
                            'n' -> out.append('\n')
                            'r' -> out.append('\r')
                            't' -> out.append('\t')
                            'u' -> {
                                if (pos + 4 > s.length) fail("bad escape")
                                val code = s.substring(pos, pos + 4).toIntOrNull(16) ?: fail("bad escape")
                                out.append(code.toChar())
                                pos += 4
                            }
                            else -> {
                                pos--
                                fail("bad escape '$e'")
                            }
                        }
                    }
                    // Raw characters below space must be escaped, so one fails at its own offset.
                    c < ' ' -> {
                        pos--
                        fail("control character in string")
                    }
                    else -> out.append(c)
                }
            }
        }

        fun number(): Any {
            val start = pos
            if (s[pos] == '-') pos++
            if (pos >= s.length) fail("bad number")
            // A leading zero takes a single digit, so "[01]" stops after 0 and the array then
            // fails with "expected ',' or ']'".
            if (s[pos] == '0') pos++
            else if (s[pos] in '1'..'9') while (pos < s.length && s[pos] in '0'..'9') pos++
            else fail("bad number")
            var integral = true
            if (pos < s.length && s[pos] == '.') {
                integral = false
                pos++
                if (pos >= s.length || s[pos] !in '0'..'9') fail("bad number")
                while (pos < s.length && s[pos] in '0'..'9') pos++
            }
            if (pos < s.length && (s[pos] == 'e' || s[pos] == 'E')) {
                integral = false
                pos++
                if (pos < s.length && (s[pos] == '+' || s[pos] == '-')) pos++
                if (pos >= s.length || s[pos] !in '0'..'9') fail("bad number")
                while (pos < s.length && s[pos] in '0'..'9') pos++
            }
            val text = s.substring(start, pos)
            // Integral text that fits a Long stays a Long, while "9223372036854775808" overflows
            // and becomes a Double, as do "1.0" and "1e2".
            if (integral) text.toLongOrNull()?.let { return it }
            return text.toDouble()
        }
    }
}
