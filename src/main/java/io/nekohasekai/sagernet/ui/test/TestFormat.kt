package io.nekohasekai.sagernet.ui.test

import android.content.Context
import android.util.TypedValue
import io.nekohasekai.sagernet.database.ProxyEntity
import java.util.Locale

/** Colours and names shared by the test results' views. */
object TestFormat {

    /** The latency scale's colour for [ms], as the profile rows use it. */
    fun latencyColor(ms: Int): Int = ProxyEntity.latencyColor(ms)

    /** The theme's colour [attr], or [default] when the theme has none. */
    fun themeColor(context: Context, attr: Int, default: Int): Int {
        val value = TypedValue()
        if (!context.theme.resolveAttribute(attr, value, true)) return default
        return if (value.resourceId != 0) context.getColor(value.resourceId) else value.data
    }

    /** The country's name in the user's language, or the code when there is none. */
    fun countryName(code: String): String =
        runCatching { Locale.Builder().setRegion(code.uppercase()).build().displayCountry }
            .getOrNull().orEmpty().ifEmpty { code }
}
