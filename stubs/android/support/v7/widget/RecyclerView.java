// Stand-in for the support library's RecyclerView, which no served package provides: a vertical
// scrolling list (a ListView inside) with one row per adapter item, with only the members called.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

/**
 * A FrameLayout holding a ListView, whereas the library's RecyclerView extends ViewGroup and lays
 * out rows through its LayoutManager.
 */
public class RecyclerView extends FrameLayout {
    public static final int NO_POSITION = -1;

    final ListView listView;
    private Adapter adapter;

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        listView = new ListView(context);
        listView.setItemsCanFocus(true);
        addView(listView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A hint only: the rows are measured as they come. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        layoutManager.recyclerView = this;
    }

    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        listView.setAdapter(adapter == null ? null : adapter.bridge);
    }

    public Adapter getAdapter() {
        return adapter;
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /**
         * Returns the position of the last bind, even after notifyDataSetChanged, whereas the
         * library returns NO_POSITION until the next layout.
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final BaseAdapter bridge = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            @SuppressWarnings("unchecked")
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = convertView == null ? null : (VH) convertView.getTag();
                if (holder == null) {
                    // viewType is always 0 here; the library passes getItemViewType(position).
                    holder = onCreateViewHolder(parent, 0);
                    holder.itemView.setTag(holder);
                }
                holder.position = position;
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            bridge.notifyDataSetChanged();
        }
    }
}
