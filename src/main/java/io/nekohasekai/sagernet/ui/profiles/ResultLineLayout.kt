/*
 * A custom ViewGroup that arranges a progress view, a result text and an exit-IP text on one line,
 * or on two when they don't fit. Children are bound by ID in onFinishInflate, so the inflated
 * layout must contain all three. onMeasure measures them unconstrained, decides `split`, caps
 * overflowing text to the available width, and stores `firstLineHeight`. onLayout reads `split`
 * and `firstLineHeight`, so it depends on the last onMeasure pass. Offsets are counted from the
 * start edge and mirrored in RTL.
 */
package io.nekohasekai.sagernet.ui.profiles

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import io.nekohasekai.sagernet.R
import io.nekohasekai.sagernet.ktx.dp2px

/**
 * 延迟结果一行塞得下就放左、出口 IP 同行靠右；放不下就让出口 IP 自己换到第二行（右对齐）。
 * 测速图标永远在这一行最前面。
 */
class ResultLineLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ViewGroup(context, attrs) {

    /**
     * Bound in onFinishInflate, so reading these earlier throws an uninitialized-property error.
     */
    private lateinit var progress: View
    private lateinit var result: TextView
    private lateinit var exitIp: TextView

    private val gap = dp2px(8)
    private val progressGap = dp2px(6)
    private val lineGap = dp2px(2)

    // 第一行高度
    private var firstLineHeight = 0

    // true=两个文本各占一行(IP 右对齐)，false=同行。
    private var split = false

    override fun onFinishInflate() {
        super.onFinishInflate()
        progress = requireViewById(R.id.test_progress)
        result = requireViewById(R.id.profile_result)
        exitIp = requireViewById(R.id.profile_exit_ip)
    }

    /**
     * The progress gap is added only when result is also visible. If progress is GONE, the lead
     * width is 0. For example, a 24 px progress with visible result gives 24 + progressGap.
     */
    private fun leadWidth() = progress.takeIf { it.visibility != GONE }?.let {
        it.measuredWidth + if (result.visibility != GONE) progressGap else 0
    } ?: 0

    private fun endWidth() = exitIp.takeIf { it.visibility != GONE }?.measuredWidth ?: 0

    private fun startWidth() = leadWidth() + (result.takeIf { it.visibility != GONE }?.measuredWidth ?: 0)

    private fun View.heightOf() = if (visibility == GONE) 0 else measuredHeight

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // An UNSPECIFIED parent width becomes Int.MAX_VALUE. Then upTo returns the unconstrained
        // spec, so nothing is capped.
        val bounded = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
        val width = if (bounded) {
            (MeasureSpec.getSize(widthMeasureSpec) - paddingLeft - paddingRight).coerceAtLeast(0)
        } else {
            Int.MAX_VALUE
        }
        val child = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        // 先用不限宽度量一遍，拿到天然宽度才能决定要不要分行
        progress.takeIf { it.visibility != GONE }?.measure(child, child)
        result.takeIf { it.visibility != GONE }?.measure(child, child)
        exitIp.takeIf { it.visibility != GONE }?.measure(child, child)
        // 文字超出可用宽度时，限制在可用宽度内重新测量，让它换行而不是撑宽布局
        fun upTo(w: Int) = if (bounded) MeasureSpec.makeMeasureSpec(w.coerceAtLeast(0), MeasureSpec.AT_MOST) else child
        val start = startWidth()
        val end = endWidth()
        // 连同间距都塞得下才同行
        split = start > 0 && end > 0 && start + gap + end > width
        if (result.visibility != GONE && start > width) {
            // Capped at the width left after the lead, so progress plus result fit on the first
            // line.
            result.measure(upTo(width - leadWidth()), child)
        }
        if (exitIp.visibility != GONE && end > width) {
            // Only capped when the exit IP alone exceeds the full width. On its own line it may
            // use all of it.
            exitIp.measure(upTo(width), child)
        }
        val contentWidth: Int
        val contentHeight: Int
        if (split) {
            firstLineHeight = maxOf(progress.heightOf(), result.heightOf())
            // Widths are recomputed here because the remeasures above may have shrunk the texts.
            contentWidth = maxOf(startWidth(), endWidth())
            // split implies end > 0, so exitIp is visible and its height is valid.
            contentHeight = firstLineHeight + lineGap + exitIp.measuredHeight
        } else {
            firstLineHeight = maxOf(progress.heightOf(), lineTextHeight(result, exitIp))
            // The gap counts only when both sides have content, which mirrors the split test.
            contentWidth = startWidth() + endWidth() + if (start > 0 && end > 0) gap else 0
            contentHeight = firstLineHeight
        }
        setMeasuredDimension(
            resolveSize(contentWidth + paddingLeft + paddingRight, widthMeasureSpec),
            resolveSize(contentHeight + paddingTop + paddingBottom, heightMeasureSpec),
        )
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val rtl = layoutDirection == LAYOUT_DIRECTION_RTL
        // `right` and `available` are in local coordinates, inside the horizontal padding.
        val right = r - l - paddingRight
        val available = right - paddingLeft
        fun place(view: View, offset: Int, top: Int) {
            val left = if (rtl) right - offset - view.measuredWidth else paddingLeft + offset
            view.layout(left, top, left + view.measuredWidth, top + view.measuredHeight)
        }
        progress.takeIf { it.visibility != GONE }?.let {
            // Progress is centred vertically within the first line in both modes.
            place(it, 0, paddingTop + (firstLineHeight - it.measuredHeight) / 2)
        }
        if (split) {
            result.takeIf { it.visibility != GONE }?.let {
                place(it, leadWidth(), paddingTop + (firstLineHeight - it.measuredHeight) / 2)
            }
            // The offset available minus its width puts the exit IP flush with the end edge on the
            // second line.
            place(exitIp, available - exitIp.measuredWidth, paddingTop + firstLineHeight + lineGap)
        } else {
            result.takeIf { it.visibility != GONE }?.let {
                place(it, leadWidth(), paddingTop + lineTextTop(it, firstLineHeight, result, exitIp))
            }
            exitIp.takeIf { it.visibility != GONE }?.let {
                // On the shared line, the exit IP is also pushed to the end edge, leaving any
                // spare width between the two texts.
                place(it, available - it.measuredWidth, paddingTop + lineTextTop(it, firstLineHeight, result, exitIp))
            }
        }
    }

    // 子 View 的按压态不延迟
    override fun shouldDelayChildPressedState() = false
}
