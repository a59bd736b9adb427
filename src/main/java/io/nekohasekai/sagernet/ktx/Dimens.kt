/*
 * Converts dp to pixels with the app's display density.
 */
package io.nekohasekai.sagernet.ktx

import android.util.TypedValue

fun dp2pxf(dp: Int): Float =
    TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), app.resources.displayMetrics)

/**
 * Adding 0.5 rounds to the nearest pixel, so 2.5f becomes 3.
 */
fun dp2px(dp: Int): Int = (dp2pxf(dp) + 0.5f).toInt()
