package io.nekohasekai.sagernet.widget

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton
import io.nekohasekai.sagernet.R

/**
 * The main screen's connect button. It shows the service phase as a word on a colour:
 * "Connect" on grey while stopped, "Wait…" on orange while it connects or stops, "Stop" on green
 * while connected.
 */
class ServiceButton @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
) : ExtendedFloatingActionButton(context, attrs) {

    init {
        changeState(connected = false, busy = false)
    }

    /** [busy] while the service connects or stops (taps are ignored then); [connected] once it runs. */
    fun changeState(connected: Boolean, busy: Boolean) {
        val (text, color) = when {
            busy -> R.string.service_button_busy to R.color.material_orange_700
            connected -> R.string.service_button_stop to R.color.material_green_500
            else -> R.string.service_button_connect to R.color.service_stopped
        }
        setText(text)
        backgroundTintList = ColorStateList.valueOf(context.getColor(color))
        setTextColor(context.getColor(R.color.white))
        isEnabled = !busy
        contentDescription = getText()
    }
}
