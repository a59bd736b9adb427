package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.style.ReplacementSpan
import android.util.LruCache
import io.nekohasekai.sagernet.R
import kotlin.math.roundToInt

/**
 * The brand icons of the service table. Each gets an optional status badge in the bottom-right corner.
 */
object ServiceIcons {

    enum class State {
        PLAIN,

        /** Bright, with a check */
        ACCESS,

        /** Bright, with a dash */
        PARTIAL,

        /** Washed out, with a cross */
        NO_ACCESS,

        /** Washed out, without a badge */
        UNKNOWN,
    }

    /**
     * The limit counts entries, not bytes. The same Bitmap instance goes to every caller with an
     * equal key, so callers must not draw into it or recycle it.
     */
    private val cache = LruCache<String, Bitmap>(256)

    /**
     * Draws the badge into a 24×24 coordinate space, clearing a ring around the disc so it
     * stands apart from the icon beneath.
     */
    private fun badge(canvas: Canvas, scale: Float, state: State, color: Int) {
        canvas.save()
        canvas.scale(scale, scale)
        val discPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        // CLEAR at radius 5.7 punches a transparent ring 1.1 units wide around the 4.6 disc drawn
        // next. This only shows because the target bitmap has an alpha channel.
        discPaint.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        canvas.drawCircle(19f, 19f, 5.7f, discPaint)
        // The transfer mode must be reset first, or the disc fill would clear pixels too.
        discPaint.xfermode = null
        discPaint.color = color
        canvas.drawCircle(19f, 19f, 4.6f, discPaint)
        val glyphPaint = Paint(Paint.ANTI_ALIAS_FLAG)
        glyphPaint.color = Color.WHITE
        glyphPaint.style = Paint.Style.STROKE
        glyphPaint.strokeWidth = 1.6f
        glyphPaint.strokeCap = Paint.Cap.ROUND
        glyphPaint.strokeJoin = Paint.Join.ROUND
        when (state) {
            State.ACCESS -> {
                val path = Path()
                path.moveTo(16.6f, 19.2f)
                path.lineTo(18.2f, 20.8f)
                path.lineTo(21.2f, 17.6f)
                canvas.drawPath(path, glyphPaint)
            }

            State.PARTIAL -> canvas.drawLine(16.6f, 19f, 21.4f, 19f, glyphPaint)
            else -> {
                canvas.drawLine(17.2f, 17.2f, 20.8f, 20.8f, glyphPaint)
                canvas.drawLine(20.8f, 17.2f, 17.2f, 20.8f, glyphPaint)
            }
        }
        // Undoes the scale, so later drawing on the canvas is back in pixels.
        canvas.restore()
    }

    /**
     * The drawn glyph for an id, or 0 when there is none, so the caller falls back to [tile].
     */
    private fun glyph(id: String): Int = when (id) {
        "chatgpt" -> R.drawable.ic_service_chatgpt
        "gemini" -> R.drawable.ic_service_gemini
        "claude" -> R.drawable.ic_service_claude
        "copilot" -> R.drawable.ic_service_copilot
        "netflix" -> R.drawable.ic_service_netflix
        "youtube_premium" -> R.drawable.ic_service_youtube_premium
        "prime_video" -> R.drawable.ic_service_prime_video
        "tiktok" -> R.drawable.ic_service_tiktok
        "spotify" -> R.drawable.ic_service_spotify
        "steam" -> R.drawable.ic_service_steam
        "wikipedia" -> R.drawable.ic_service_wikipedia
        "google_search" -> R.drawable.ic_service_google_search
        else -> 0
    }

    /** First letters of the first two words, or the first two of a single word, for the icon tile. */
    private fun initials(name: String): String {
        // Letters and digits are taken per code point, so surrogate pairs stay whole.
        val words = name.trim().split(Regex("\\s+")).map { word ->
            val points = ArrayList<String>()
            var index = 0
            while (index < word.length) {
                val codePoint = word.codePointAt(index)
                val count = Character.charCount(codePoint)
                if (Character.isLetterOrDigit(codePoint)) points.add(word.substring(index, index + count))
                index += count
            }
            points
        }.filter { it.isNotEmpty() }
        return when {
            // A name with no letters or digits yields "", and tile() then draws the square alone.
            words.isEmpty() -> ""
            // Each entry is a whole code point, so "Prime Video" gives "PV" and a single word like
            // "Steam" gives "ST".
            words.size > 1 -> ("" + words[0][0] + words[1][0])
            else -> words[0].take(2).joinToString("")
        }.uppercase()
    }

    /**
     * Filled rounded square carrying the brand's initials.
     */
    private fun tile(canvas: Canvas, size: Float, name: String, color: Int) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        paint.color = color
        val radius = size * 5f / 24f
        canvas.drawRoundRect(0f, 0f, size, size, radius, radius, paint)

        val letters = initials(name)
        if (letters.isEmpty()) return
        paint.color = Color.WHITE
        paint.typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        // The size only sets the outline's precision, because the path is rescaled to the tile
        // below.
        paint.textSize = 48f
        val path = Path()
        paint.getTextPath(letters, 0, letters.length, 0f, 0f, path)
        val bounds = RectF()
        path.computeBounds(bounds, true)
        // Glyphs with no ink give empty bounds, and the scale below would divide by zero.
        if (bounds.isEmpty) return
        // Fit the letters within 72% of the width and 42% of the height, centred in the tile.
        val scale = minOf(size * 0.72f / bounds.width(), size * 0.42f / bounds.height())
        // The order matters: centre the path on the origin, scale it, then move it to the tile
        // centre.
        val matrix = Matrix()
        matrix.setTranslate(-bounds.centerX(), -bounds.centerY())
        matrix.postScale(scale, scale)
        matrix.postTranslate(size / 2f, size / 2f)
        path.transform(matrix)
        canvas.drawPath(path, paint)
    }

    /**
     * Tile colours, picked by a hash of the tile text.
     */
    private val TILE_COLORS = intArrayOf(
        0xFF5B7FD6.toInt(),
        0xFF2E9C8F.toInt(),
        0xFF4C9A4F.toInt(),
        0xFFC9892B.toInt(),
        0xFFD9674E.toInt(),
        0xFFC9578A.toInt(),
        0xFF8A63C9.toInt(),
        0xFF3794B8.toInt(),
    )

    // FNV-1a over the UTF-16 units of the name.
    private fun tileColor(name: String): Int {
        var hash = 0x811C9DC5.toInt()
        // Int overflow wraps, which gives the 32-bit FNV multiply.
        for (char in name) hash = (hash xor char.code) * 0x01000193
        // Masking to unsigned keeps the index non-negative, since % on a negative Int is negative.
        // The same name always gets the same colour.
        return TILE_COLORS[((hash.toLong() and 0xFFFFFFFFL) % TILE_COLORS.size).toInt()]
    }

    /** Renders the service icon with its status badge; results are cached. */
    fun bitmap(context: Context, brand: String, name: String, state: State, sizePx: Int): Bitmap {
        // createBitmap throws on zero or negative sizes.
        val size = sizePx.coerceAtLeast(1)
        val textColor = TestFormat.themeColor(context, android.R.attr.textColorPrimary, Color.BLACK)
        val secondaryColor = TestFormat.themeColor(context, android.R.attr.textColorSecondary, Color.GRAY)
        val glyphRes = glyph(brand)
        // The name only affects the tile fallback, so it joins the key only then.
        val brandKey = if (glyphRes == 0) name else ""
        // The brand length separates brand from name, so brand "ab" with name "c" and brand "a"
        // with name "bc" get different keys. Theme colours are in the key so a theme change
        // renders anew.
        val key = "$state/$size/$textColor/$secondaryColor/${brand.length}/$brand$brandKey"
        cache[key]?.let { return it }
        val output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(output)
        // The badge is drawn in a 24-unit design space. At 48 px a unit is 2 px.
        val unit = size / 24f
        val active = state != State.NO_ACCESS && state != State.UNKNOWN
        // Badged and muted states shrink the body from 24 to 20.2 units. At 48 px that is 40.4 px.
        val bodySide = (if (state == State.PLAIN) 24f else 20.2f) * unit

        // mutate() keeps setTint from leaking into other users of the same resource.
        val drawable = if (glyphRes != 0) context.getDrawable(glyphRes)?.mutate() else null
        if (drawable != null) {
            // Muted states tint the glyph to the secondary text colour.
            if (!active) drawable.setTint(secondaryColor)
            drawable.setBounds(0, 0, bodySide.roundToInt(), bodySide.roundToInt())
            drawable.draw(canvas)
        } else {
            // Without a glyph, fall back to an initials tile.
            val tileText = name.trim().ifEmpty { brand }
            tile(canvas, bodySide, tileText, if (active) tileColor(tileText) else secondaryColor)
        }
        when (state) {
            // Badge colours reuse the latency colour scale.
            State.ACCESS -> badge(canvas, unit, state, TestFormat.latencyColor(1))

            State.NO_ACCESS -> badge(canvas, unit, state, TestFormat.latencyColor(301))

            State.PARTIAL -> badge(canvas, unit, state, TestFormat.latencyColor(101))

            State.PLAIN, State.UNKNOWN -> Unit
        }
        cache.put(key, output)
        return output
    }

    /**
     * Bounds use sizePx as given. IconSpan sizes and places itself from these bounds.
     */
    fun drawable(context: Context, brand: String, name: String, state: State, sizePx: Int): Drawable =
        BitmapDrawable(context.resources, bitmap(context, brand, name, state, sizePx)).apply {
            setBounds(0, 0, sizePx, sizePx)
        }

    /**
     * Failed, unknown and unrecognised statuses all map to UNKNOWN, which gets no badge.
     * Restricted is shown like blocked.
     */
    fun stateOf(status: String): State = when (status) {
        ServiceResults.STATUS_AVAILABLE -> State.ACCESS
        ServiceResults.STATUS_PARTIAL -> State.PARTIAL
        ServiceResults.STATUS_BLOCKED, ServiceResults.STATUS_RESTRICTED -> State.NO_ACCESS
        else -> State.UNKNOWN
    }

    /**
     * Replaces a character with [drawable], centred on the text's midline and followed by
     * [gapPx] of space. [getSize] grows the line metrics when the image is taller than the text.
     */
    class IconSpan(private val drawable: Drawable, private val gapPx: Int) : ReplacementSpan() {

        override fun getSize(
            paint: Paint,
            text: CharSequence,
            start: Int,
            end: Int,
            metrics: Paint.FontMetricsInt?,
        ): Int {
            val height = drawable.bounds.height()
            if (metrics != null) {
                val current = paint.fontMetricsInt
                // Split the shortfall between ascent and descent so the image fits the line.
                val deficit = maxOf(0, height - (current.descent - current.ascent))
                metrics.ascent = current.ascent - deficit / 2
                metrics.descent = current.descent + (deficit - deficit / 2)
                // Top and bottom are kept at least as wide as the new ascent and descent.
                metrics.top = minOf(current.top, metrics.ascent)
                metrics.bottom = maxOf(current.bottom, metrics.descent)
            }
            // The gap is reserved width only. draw() leaves it empty.
            return drawable.bounds.width() + gapPx
        }

        override fun draw(
            canvas: Canvas,
            text: CharSequence,
            start: Int,
            end: Int,
            x: Float,
            top: Int,
            y: Int,
            bottom: Int,
            paint: Paint,
        ) {
            // Centre the image on the midpoint between the font's ascent and descent.
            val current = paint.fontMetricsInt
            // Ascent is negative, so with ascent -30 and descent 8 the midline is y - 11.
            val midline = y + (current.ascent + current.descent) / 2f
            canvas.save()
            canvas.translate(x, midline - drawable.bounds.height() / 2f)
            drawable.draw(canvas)
            canvas.restore()
        }
    }
}
