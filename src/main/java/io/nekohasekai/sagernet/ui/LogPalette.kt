package io.nekohasekai.sagernet.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.TextView
import com.google.android.material.color.MaterialColors
import kotlin.math.roundToInt

/**
 * Colors for the log text, and the rules that keep them legible.
 *
 * The palette only knows the color of the surface the text will be drawn on
 * and the view's own text color, both as ints. Which view on the screen wears
 * the colors it hands out is decided by the caller.
 *
 * Contrast is forced last, both for the levels and for the connections: they
 * keep their hue and get as much lightness as the background needs.
 */
internal class LogPalette(
    surface: Int,
    foreground: Int,
) {
    val muted: Int

    val info: Int

    val warn: Int

    val error: Int

    /** Addresses (IPs, hosts) in a line's body. */
    val address: Int

    /** One color per connection, sixteen hues spread evenly around the wheel. */
    val connections: IntArray

    init {
        // Forced opaque, since luminance and blending read only the RGB channels and ignore alpha.
        val background = surface or OPAQUE
        // The text color as it actually shows: its alpha laid over the surface.
        val text = blend(foreground or OPAQUE, background, (foreground ushr 24) / 255.0)
        // Text at 62% over the background, then pushed to at least 4:1 contrast.
        muted = separate(blend(text, background, 0.62), background, 4.0)
        info = separate(calm(INFO, text, 0.38), background, 4.0)
        // Warnings get a lower minimum (3:1) than info (4:1) and errors (4.5:1), and the same 0.55
        // saturation cap as errors.
        warn = separate(calm(WARNING, text, 0.55), background, 3.0)
        error = separate(calm(DANGER, text, 0.55), background, 4.5)
        address = separate(calm(ADDRESS, text, 0.38), background, 4.0)
        // A dark background gets light connection hues and a light one gets darker hues, so
        // `separate` usually has little left to do.
        val connectionLightness = if (lightness(background) < 0.5) 0.66 else 0.42
        // Hues step by 360 / 16 = 22.5 degrees, so connection 4 sits at 90.
        connections = IntArray(CONNECTION_COLORS) { i ->
            separate(fromHsl(360.0 * i / CONNECTION_COLORS, 0.5, connectionLightness), background, 4.0)
        }
    }

    fun levelColor(level: LogLevel) = when (level) {
        LogLevel.DEBUG -> muted
        LogLevel.INFO -> info
        LogLevel.WARN -> warn
        LogLevel.ERROR -> error
    }

    companion object {
        private const val INFO = 0xFF3299FF.toInt()

        private const val WARNING = 0xFFE09B1A.toInt()

        private const val DANGER = 0xFFC62828.toInt()

        private const val ADDRESS = 0xFF2E9E6B.toInt()

        private const val CONNECTION_COLORS = 16

        private const val OPAQUE = 0xFF000000.toInt()

        fun of(view: TextView) = LogPalette(surfaceBehind(view), view.currentTextColor)

        /**
         * The opaque surface a view ends up on, walking up through whatever is
         * translucent or has no background of its own. Falls back to the theme's
         * background color when no view on the way has one.
         */
        private fun surfaceBehind(view: View): Int {
            var current: View? = view
            while (current != null) {
                val background = current.background
                // Only a fully opaque ColorDrawable ends the walk; translucent colors and other
                // drawables such as images or gradients are looked through.
                if (background is ColorDrawable && background.color ushr 24 == 0xFF) return background.color
                current = current.parent as? View
            }

            // White is used when the theme does not resolve `colorBackground`.
            return MaterialColors.getColor(view.context, android.R.attr.colorBackground, Color.WHITE)
        }

        /**
         * The WCAG contrast ratio.
         */
        private fun contrast(a: Int, b: Int): Double {
            val luminanceA = luminance(a)
            val luminanceB = luminance(b)

            // The result ranges from 1 (same luminance) to 21: white against black gives (1 +
            // 0.05) / (0 + 0.05).
            return (Math.max(luminanceA, luminanceB) + 0.05) / (Math.min(luminanceA, luminanceB) + 0.05)
        }

        private fun luminance(c: Int): Double {
            fun lin(ch: Int): Double {
                val v = ch / 255.0

                // sRGB channel linearisation, with 0.03928 as the threshold between the linear and
                // power segments.
                return if (v <= 0.03928) v / 12.92 else Math.pow((v + 0.055) / 1.055, 2.4)
            }

            // The weights sum to 1, so white has a luminance of 1.0 and black 0.0.
            return 0.2126 * lin(red(c)) + 0.7152 * lin(green(c)) + 0.0722 * lin(blue(c))
        }

        /**
         * Steps the lightness away from the background, keeping hue and
         * saturation, until the contrast reaches [minimum] or the lightness runs
         * out of room.
         */
        private fun separate(c: Int, background: Int, minimum: Double): Int {
            if (contrast(c, background) >= minimum) return c

            val hsl = toHsl(c)
            // Greys keep hue -1 so that `fromHsl` rebuilds them as grey.
            val hue = if (hsl[H] < 0) -1.0 else (hsl[H] * 100).roundToInt() / 100.0 % 360.0
            val saturation = (hsl[S] * 255).roundToInt() / 255.0
            // Lightness is held as 0..255, so each step of 10 is about 4%.
            var lightness = (hsl[L] * 255).roundToInt()
            // On a bright background the color darkens, and on a dark one it lightens.
            val direction = if (luminance(background) > 0.5) -10 else 10
            var candidate = c

            repeat(24) {
                val next = (lightness + direction).coerceIn(0, 255)
                // Lightness is pinned at 0 or 255, so the last candidate is returned even if it is
                // short of the minimum.
                if (next == lightness) return candidate

                lightness = next
                candidate = fromHsl(hue, saturation, next / 255.0)
                if (contrast(candidate, background) >= minimum) return candidate
            }

            // After 24 steps the result can still fall below the minimum.
            return candidate
        }

        /**
         * Caps the saturation at [amount], then mixes a fifth of [text] in.
         */
        private fun calm(color: Int, text: Int, amount: Double): Int {
            val hsl = toHsl(color)
            // Saturation is only ever lowered, never raised.
            val softened = fromHsl(hsl[H], hsl[S].coerceAtMost(amount), hsl[L])

            // The result is 80% softened color and 20% text.
            return blend(softened, text, 0.8)
        }

        private fun hslChannel(p: Double, q: Double, t: Double): Double {
            // One wrap is enough because callers pass a hue in [0, 1) shifted by at most a third.
            val v = if (t < 0) t + 1 else if (t > 1) t - 1 else t

            return when {
                6 * v < 1 -> p + (q - p) * 6 * v
                2 * v < 1 -> q
                3 * v < 2 -> p + (q - p) * (2.0 / 3.0 - v) * 6
                else -> p
            }
        }

        private fun fromHsl(h: Double, s: Double, l: Double): Int {
            // Zero saturation, or the -1 grey hue, gives R = G = B = l.
            if (s == 0.0 || h < 0) return rgb(l * 255, l * 255, l * 255)

            val q = if (l < 0.5) l * (1 + s) else l + s - l * s
            val p = 2 * l - q
            val hue = h / 360

            return rgb(
                255 * hslChannel(p, q, hue + 1.0 / 3.0),
                255 * hslChannel(p, q, hue),
                255 * hslChannel(p, q, hue - 1.0 / 3.0),
            )
        }

        private const val H = 0

        private const val S = 1

        private const val L = 2

        /** Hue is -1 for greys. */
        private fun toHsl(c: Int): DoubleArray {
            val r = red(c) / 255.0
            val g = green(c) / 255.0
            val b = blue(c) / 255.0
            val max = Math.max(r, Math.max(g, b))
            val min = Math.min(r, Math.min(g, b))
            val delta = max - min
            val l = (max + min) / 2.0
            // With no chroma the hue is undefined and is flagged as -1.
            if (delta == 0.0) return doubleArrayOf(-1.0, 0.0, l)

            // For the red sector this can come out negative when blue exceeds green, which is
            // corrected when returning.
            val hue = 60 * when (max) {
                r -> (g - b) / delta
                g -> (b - r) / delta + 2
                else -> (r - g) / delta + 4
            }
            val s = delta / (if (l < 0.5) max + min else 2 - (max + min))

            return doubleArrayOf(if (hue < 0) hue + 360 else hue, s, l)
        }

        private fun lightness(c: Int): Double {
            val max = Math.max(red(c), Math.max(green(c), blue(c)))
            val min = Math.min(red(c), Math.min(green(c), blue(c)))

            // (max + min) / 2 / 255. Pure red gives (255 + 0) / 510 = 0.5.
            return (max + min) / 510.0
        }

        /**
         * Rounding and clamping keep floating-point overshoot from spilling into a neighbouring
         * channel.
         */
        private fun channel(v: Double): Int = v.roundToInt().coerceIn(0, 255)

        private fun rgb(r: Double, g: Double, b: Double) = OPAQUE or (channel(r) shl 16) or (channel(g) shl 8) or channel(b)

        /**
         * Alpha bits are masked off.
         */
        private fun red(c: Int) = c shr 16 and 0xFF

        private fun green(c: Int) = c shr 8 and 0xFF

        private fun blue(c: Int) = c and 0xFF

        /**
         * [t] is how much of [a] stays.
         */
        private fun blend(a: Int, b: Int, t: Double): Int {
            val keep = 1 - t

            return rgb(
                red(a) * t + red(b) * keep,
                green(a) * t + green(b) * keep,
                blue(a) * t + blue(b) * keep,
            )
        }
    }
}
