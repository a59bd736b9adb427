/*
 * Inflates the stats layout into itself and updates its text views through three setters.
 * changeState(false) blanks the speeds and exit country as well as the status. A caller therefore
 * has to set them again after the next connect.
 */
package io.nekohasekai.sagernet.widget

import android.content.Context
import android.text.format.Formatter
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.databinding.LayoutStatsBarContentBinding

/**
 * The main screen's bottom bar: connection status, exit country and the current up/down speed
 * (layout_stats_bar_content).
 */
class StatsBar @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : FrameLayout(context, attrs) {

    /**
     * attachToParent is true, so the inflated content becomes a child of this FrameLayout.
     */
    val binding = LayoutStatsBarContentBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        setBackgroundColor(context.getColor(R.color.stats_bar_background))
        listOf(binding.status, binding.exitCountry, binding.tx, binding.rx).forEach {
            it.setTextColor(context.getColor(R.color.white))
        }
    }

    /** Shows the rates in bytes per second; the speeds are blank while not connected. */
    fun updateSpeed(txRate: Long, rxRate: Long) {
        // formatFileSize turns the raw byte count into a size with a unit, and the string resource
        // adds the direction label around it.
        binding.tx.text = context.getString(R.string.stats_speed_tx, Formatter.formatFileSize(context, txRate))
        binding.rx.text = context.getString(R.string.stats_speed_rx, Formatter.formatFileSize(context, rxRate))
    }

    fun changeState(connected: Boolean) {
        binding.status.setText(if (connected) R.string.stats_connected else R.string.stats_not_connected)
        if (!connected) {
            binding.tx.text = ""
            binding.rx.text = ""
            binding.exitCountry.text = ""
        }
    }

    fun setExitCountry(text: CharSequence?) {
        // A null country clears the field rather than leaving the previous text.
        binding.exitCountry.text = text ?: ""
    }
}
