/*
 * Gives grid items equal-width gaps between columns and a top gap above every row except the
 * first.
 */
package app.config;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * ItemDecoration for GridLayoutManager
 * outRect 某个元素再绘制的时候，该元素四周的“空白”大小
 * parent 该元素的父View
 * view 目标view
 */

public class GridSpacingDecoration extends RecyclerView.ItemDecoration {
    // 每行的列数
    int spanCount;
    // item之间的间距
    int spacing;

    public GridSpacingDecoration(int spanCount, int spacing) {
        this.spacing = spacing;
        this.spanCount = spanCount;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int itemPosition = parent.getChildAdapterPosition(view);
        // 目标是第一列，则不需要左边间距
        outRect.left = (itemPosition % spanCount) * spacing / spanCount;
        // 目标是最后一列，则不需要右边间距
        outRect.right = spacing - (itemPosition % spanCount + 1) * spacing / spanCount;
        // 目标是第一行，不需要上边间距
        if (itemPosition >= spanCount) {
            outRect.top = spacing;
        }
    }
}
