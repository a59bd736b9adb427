package io.nekohasekai.sagernet.ui.profiles;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import io.nekohasekai.sagernet.ktx.DimensKt;
import io.nekohasekai.sagernet.ktx.UtilsKt;

/**
 * A faint divider drawn below the last pinned row, separating the pinned block from the
 * rest of the list. The line is a soft 1dp stroke in textColorSecondary.
 */
public final class PinnedDivider extends RecyclerView.ItemDecoration {

    private final ProfileListAdapter adapter;
    private final Paint paint;

    private final int gap;
    private final float inset;

    public PinnedDivider(ProfileListAdapter adapter) {
        this.adapter = adapter;
        this.gap = DimensKt.dp2px(8);   // the gap below the last pinned row; the line sits inside it
        this.inset = DimensKt.dp2pxf(12);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.paint.setStyle(Paint.Style.STROKE);
        this.paint.setStrokeWidth(DimensKt.dp2pxf(1));
    }

    /**
     * True only for the row whose stable item id equals the adapter's pin edge. A pin edge of 0
     * means there is no pinned block, so no row matches.
     */
    private boolean ends(RecyclerView parent, View view) {
        long pinEdge = adapter.getPinEdge();
        if (pinEdge == 0L) return false;
        long id = parent.getChildItemId(view);
        return id == pinEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        // Only the last pinned row gets extra space, and only below it. onDraw places the line
        // inside this reserved gap, so both must use the same test.
        outRect.set(0, 0, 0, ends(parent, view) ? gap : 0);
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        // Skips walking the children when nothing is pinned.
        if (adapter.getPinEdge() == 0L) return;
        RecyclerView.LayoutManager lm = parent.getLayoutManager();
        if (lm == null) return;
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            if (!ends(parent, child)) continue;
            // Recessed divider: a soft, low-alpha secondary-text line across the card width,
            // centered in the 8dp gap below the last pinned row.
            paint.setColor(UtilsKt.getColorAttr(parent.getContext(),
                    android.R.attr.textColorSecondary));
            paint.setAlpha(96); // ~37% — present but faint, not a hard rule
            // The line sits halfway into the gap. With a decorated bottom of 400px and a 16px gap,
            // y = 392. Adding translationY keeps the line with the row while it animates.
            float y = (float) lm.getDecoratedBottom(child) - (float) gap / 2f
                      + child.getTranslationY();
            // Inset 12dp on each side so the line sits inside the card column rather than
            // spanning the full edge-to-edge width.
            canvas.drawLine(child.getLeft() + inset, y, child.getRight() - inset, y, paint);
        }
    }
}
