/*
 * Checks settings text and returns an empty string when the value passes or a message from vtr
 * when it fails. Host header and server name checks hand the text to Validation, and header text
 * is first split into tokens by parseHeaderPairs before being tested.
 */
package io.nekohasekai.sagernet.validation

import io.nekohasekai.sagernet.R

internal object CommonChecks {

    @JvmStatic
    fun hostHeader(
        value: String,
        multiple: Boolean,
    ): String = if (multiple) {
        // With multiple set, each comma-separated item is checked by hostPort with the same false
        // flag as the single case.
        Validation.eachItem(value, Validation.Split.Comma, { item ->
            Validation.hostPort(item, false)
        })
    } else {
        // A blank single value passes without calling hostPort.
        if (value.isBlank()) {
            ""
        } else {
            Validation.hostPort(value, false)
        }
    }

    @JvmStatic
    fun serverName(value: String): String {
        val host = Validation.host(value, Empty.Allowed)
        // An empty result from host ends the check with an empty string, so the port check is
        // skipped.
        if (host.isEmpty()) return ""
        // Second pass with the flag true; an empty result here gives the port message, otherwise
        // the host result is returned.
        if (Validation.hostPort(value, true).isEmpty()) {
            return vtr(R.string.validation_sni_port)
        }
        return host
    }

    @JvmStatic
    fun headerPairs(value: String): String {
        val input = value.trim()
        if (input.isEmpty()) return ""
        // A pipe anywhere fails the check before tokenizing.
        if (input.contains('|')) {
            return vtr(R.string.validation_header_pipe)
        }
        val tokens = parseHeaderPairs(input)
        // parseHeaderPairs does not flag an unclosed quote: a="b yields tokens [a, b]. The odd
        // quote count of 1 catches that case here.
        var quoteCount = 0
        input.forEach { char -> if (char == '"') quoteCount++ }
        var valid = quoteCount % 2 == 0 && tokens.isNotEmpty()
        var index = 0
        // Only even indexes, the keys, must be non-blank. For a="" the tokens are [a, ""], and
        // that passes.
        while (valid && index < tokens.size) {
            valid = tokens[index].isNotBlank()
            index += 2
        }
        return if (valid) "" else vtr(R.string.validation_header_pairs)
    }

    /**
     * Splits header text into alternating key and value tokens. Tokens are
     * separated by spaces or '='; quoted values may contain spaces. Returns an
     * empty list when the token count is odd.
     */
    @JvmStatic
    fun parseHeaderPairs(value: String): List<String> {
        val tokens = ArrayList<String>()
        val current = StringBuilder()
        var quoted = false

        // Skips empty text, so runs of spaces or '=' add no empty tokens.
        fun flush() {
            if (current.isNotEmpty()) {
                tokens.add(current.toString())
                current.setLength(0)
            }
        }

        value.forEach { char ->
            when {
                // A closing quote adds the token even when it is empty, so an empty quoted value
                // keeps its slot.
                quoted && char == '"' -> {
                    quoted = false
                    tokens.add(current.toString())
                    current.setLength(0)
                }
                quoted -> current.append(char)
                char == '"' -> {
                    quoted = true
                }
                // Outside quotes, both spaces and '=' end a token, so k=v, k v and k = v give the
                // same tokens.
                char == ' ' || char == '=' -> flush()
                else -> current.append(char)
            }
        }
        // Emits the last token, including an unterminated quoted one.
        flush()

        // For example, a b c gives three tokens, so an empty list comes back and headerPairs
        // rejects it.
        return if (tokens.size % 2 == 0) tokens else emptyList()
    }
}
