// A small stand-in for the support library class, written for this project.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

/** The vertical list layout: finds and scrolls to positions of the attached RecyclerView. */
public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
        // Rows are laid out vertically by the RecyclerView's ListView; nothing to set up.
    }

    /** The position of the first row wholly inside the list, or NO_POSITION when none is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null) {
            return RecyclerView.NO_POSITION;
        }
        ListView list = recyclerView.list;
        int top = list.getPaddingTop();
        int bottom = list.getHeight() - list.getPaddingBottom();
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= top && child.getBottom() <= bottom) {
                return list.getFirstVisiblePosition() + i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /** Scrolls so that the row at the position is at the top of the list. */
    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            // setSelection puts the row at the top; the support class scrolls only as far as
            // needed.
            recyclerView.list.setSelection(position);
        }
    }
}
