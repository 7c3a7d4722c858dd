// Stand-in for the support library's LinearLayoutManager: reads and sets the scroll position of
// the stand-in RecyclerView's vertical list.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.widget.ListView;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /** The first row shown whole, or NO_POSITION when no row is. */
    public int findFirstCompletelyVisibleItemPosition() {
        if (recyclerView == null)
            return RecyclerView.NO_POSITION;
        ListView list = recyclerView.listView;
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.getTop() >= 0 && child.getBottom() <= list.getHeight())
                return list.getFirstVisiblePosition() + i;
        }
        return RecyclerView.NO_POSITION;
    }

    /** Puts the row at the top; an index outside the list is ignored. */
    public void scrollToPosition(int position) {
        if (recyclerView != null && position >= 0 && position < recyclerView.listView.getCount())
            recyclerView.listView.setSelection(position);
    }
}
