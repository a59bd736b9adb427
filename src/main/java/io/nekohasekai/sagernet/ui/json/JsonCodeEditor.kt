/*
 * Colours JSON in an editable field after every edit. Each pass removes all foreground colour
 * spans and rescans the whole text with one regex. Each match is coloured by which group of that
 * regex matched. The work per keystroke therefore grows with the length of the whole text, not
 * with the size of the change.
 */
package io.nekohasekai.sagernet.ui.json

import android.content.Context
import android.text.Editable
import android.text.Spanned
import android.text.TextWatcher
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatEditText
import io.nekohasekai.sagernet.R

/**
 * A text field for JSON that colours it as it is typed: keys, string values, numbers and the
 * literals true/false/null each in their own colour.
 */
class JsonCodeEditor @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : AppCompatEditText(context, attrs) {

    private val keyColor = context.getColor(R.color.json_key)
    private val stringColor = context.getColor(R.color.json_string)
    private val numberColor = context.getColor(R.color.json_number)
    private val literalColor = context.getColor(R.color.json_literal)

    init {
        setHorizontallyScrolling(true)
        addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) = highlight(s)
        })
    }

    private fun highlight(text: Editable) {
        // Spans from the previous pass are removed first, so a token whose kind changed does not
        // keep its old colour.
        text.getSpans(0, text.length, ForegroundColorSpan::class.java).forEach(text::removeSpan)
        for (match in TOKEN.findAll(text)) {
            val color = when {
                // A string followed by optional whitespace and a colon is a key. For example, in
                // {"a": "b"} the "a" gets keyColor and the "b" gets stringColor.
                match.groups[1] != null -> if (match.groups[2] != null) keyColor else stringColor
                match.groups[3] != null -> numberColor
                else -> literalColor
            }
            // For strings only group 1 is coloured, so the whitespace and colon matched by group 2
            // stay plain. IntRange.last is inclusive, hence the +1 for the exclusive span end.
            val range = match.groups[1]?.range ?: match.range
            text.setSpan(ForegroundColorSpan(color), range.first, range.last + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
    }

    companion object {
        /** 1: a string, 2: the colon that makes it a key; 3: a number; else a literal. */
        private val TOKEN = Regex(
            "(\"(?:[^\"\\\\\\n]|\\\\.)*\")(\\s*:)?|(-?\\b\\d+(?:\\.\\d+)?(?:[eE][+-]?\\d+)?\\b)|\\b(?:true|false|null)\\b",
        )
    }
}
