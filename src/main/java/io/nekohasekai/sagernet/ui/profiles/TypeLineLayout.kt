package io.nekohasekai.sagernet.ui.profiles

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.dp2px

/**
 * The row's bottom line: protocol type at the leading end, live traffic total at the trailing
 * end. The traffic block stays an independent [android.widget.TextView]; this layout only owns
 * placement. The type is measured first, the traffic text gets at most the width the type leaves
 * minus the gap, and the two are then placed at opposite ends of the line.
 */
class TypeLineLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * Both children are looked up once inflation ends, so the inflated layout must contain both
     * ids.
     */
    private lateinit var type: TextView
    private lateinit var traffic: TextView
    private val gap = dp2px(8)

    override fun onFinishInflate() {
        super.onFinishInflate()
        type = requireViewById(R.id.profile_type)
        traffic = requireViewById(R.id.traffic_text)
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        // Under an unbounded width both children measure at their natural width, and upTo ignores
        // its argument.
        val width = if (bounded) (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0) else Int.MAX_VALUE

        val free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        fun upTo(max: Int) = if (bounded) MeasureSpec.makeMeasureSpec(max.coerceAtLeast(0), MeasureSpec.AT_MOST) else free

        type.measure(upTo(width), free)
        // The type claims width first. Traffic gets what is left minus the gap, clamped at zero,
        // so a long type can squeeze traffic to nothing.
        if (traffic.visibility != GONE) traffic.measure(upTo(width - type.measuredWidth - gap), free)

        val contentWidth = type.measuredWidth + if (traffic.visibility == GONE) 0 else gap + traffic.measuredWidth
        setMeasuredDimension(
            resolveSize(paddingLeft + contentWidth + paddingRight, widthMeasureSpec),
            resolveSize(paddingTop + lineTextHeight(type, traffic) + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        val end = right - left - paddingRight
        val contentHeight = bottom - top - paddingTop - paddingBottom

        // [offset] is measured from the leading edge of the content.
        fun place(child: View, offset: Int, childTop: Int) {
            val l = when {
                rtl -> end - offset - child.measuredWidth
                else -> paddingLeft + offset
            }
            child.layout(l, childTop, l + child.measuredWidth, childTop + child.measuredHeight)
        }

        place(type, 0, paddingTop + lineTextTop(type, contentHeight, type, traffic))
        if (traffic.visibility != GONE) {
            // The offset puts traffic flush with the trailing edge. With width 300, padding 16
            // each side and traffic 60 wide, the offset is 208. That gives a left of 224 in LTR
            // and 16 in RTL.
            place(
                traffic,
                end - paddingLeft - traffic.measuredWidth,
                paddingTop + lineTextTop(traffic, contentHeight, type, traffic),
            )
        }
    }

    /**
     * This layout does not scroll, so pressed state shows at once instead of after the tap delay.
     */
    override fun shouldDelayChildPressedState() = false
}
