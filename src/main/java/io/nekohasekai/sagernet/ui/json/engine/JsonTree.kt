/*
 * Parses JSON text into a tree of typed values, each with its source span. One recursive reader
 * advances a single cursor over the string. Any syntax error throws inside the reader, and parse
 * turns it into a null root. Text left after the first value also gives a null root. Object keys
 * are checked for shape but not kept, so only member values appear in the tree.
 */
package io.nekohasekai.sagernet.ui.json.engine

/** Where a value stands in the source text: [offset] to [end] (exclusive). */
class JsonSpan(val offset: Int, val end: Int)

enum class JsonType { Object, Array, String, Number, Bool, Null }

/** A node of the tree: [elements] for an array, [members] (the member values) for an object. */
class JsonValue(
    val type: JsonType,
    val span: JsonSpan,
    val elements: List<JsonValue>? = null,
    val members: List<JsonValue>? = null,
)

/**
 * A lenient JSON tree with source spans: number tokens are taken as written (a '+' sign or
 * leading zeros included), so a caller can look at how each value was spelled. [root] is null
 * when the text is not one JSON value.
 */
class JsonTree private constructor(val root: JsonValue?) {

    companion object {
        @JvmStatic
        fun parse(text: String): JsonTree = JsonTree(
            try {
                Reader(text).let { r ->
                    r.space()
                    val v = r.value()
                    r.space()
                    // Trailing non-whitespace, as in "1 2", leaves pos short of the end and gives
                    // a null root.
                    if (r.pos == text.length) v else null
                }
            } catch (e: IllegalArgumentException) {
                null
            },
        )
    }

    private class Reader(val s: String) {
        var pos = 0

        fun fail(): Nothing = throw IllegalArgumentException("bad JSON at $pos")

        fun space() {
            while (pos < s.length && s[pos].isWhitespace()) pos++
        }

        fun value(): JsonValue {
            if (pos >= s.length) fail()
            val start = pos
            return when (s[pos]) {
                '{' -> {
                    pos++
                    val members = ArrayList<JsonValue>()
                    space()
                    // An empty object closes at once. Otherwise each pass reads one "key": value
                    // pair and then needs ',' or '}'.
                    if (pos < s.length && s[pos] == '}') pos++ else while (true) {
                        space()
                        if (pos >= s.length || s[pos] != '"') fail()
                        string()
                        space()
                        if (pos >= s.length || s[pos] != ':') fail()
                        pos++
                        space()
                        members.add(value())
                        space()
                        if (pos >= s.length) fail()
                        // pos is advanced before the check, so s[pos - 1] is the separator just
                        // read. A trailing comma, as in {"a":1,}, fails on the next pass because
                        // '}' is not '"'.
                        if (s[pos++] == '}') break else if (s[pos - 1] != ',') fail()
                    }
                    JsonValue(JsonType.Object, JsonSpan(start, pos), members = members)
                }
                '[' -> {
                    pos++
                    val elements = ArrayList<JsonValue>()
                    space()
                    if (pos < s.length && s[pos] == ']') pos++ else while (true) {
                        space()
                        elements.add(value())
                        space()
                        if (pos >= s.length) fail()
                        // In an array a trailing comma, as in [1,], fails inside value(): the bare
                        // word read at ']' is empty and matches no type.
                        if (s[pos++] == ']') break else if (s[pos - 1] != ',') fail()
                    }
                    JsonValue(JsonType.Array, JsonSpan(start, pos), elements = elements)
                }
                '"' -> {
                    string()
                    JsonValue(JsonType.String, JsonSpan(start, pos))
                }
                else -> {
                    // Bare tokens run over letters, digits and the characters + - . and are then
                    // classified. This is why spellings such as "+1" or "007" pass as numbers. An
                    // empty word, met at a stray ',' or '}', fails.
                    while (pos < s.length && (s[pos].isLetterOrDigit() || s[pos] in "+-.")) pos++
                    val word = s.substring(start, pos)
                    val type = when {
                        word == "true" || word == "false" -> JsonType.Bool
                        word == "null" -> JsonType.Null
                        word.toDoubleOrNull() != null -> JsonType.Number
                        else -> fail()
                    }
                    JsonValue(type, JsonSpan(start, pos))
                }
            }
        }

        fun string() {
            pos++
            while (pos < s.length && s[pos] != '"') pos += if (s[pos] == '\\') 2 else 1
            if (pos >= s.length) fail()
            pos++
        }
    }
}
