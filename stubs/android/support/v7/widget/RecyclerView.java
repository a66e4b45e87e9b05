// A small stand-in for the support library class, written for this project.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * A scrolling list of rows made by an {@link Adapter}. It holds a ListView, which creates, binds
 * and recycles the rows through the adapter. Rows keep their own click and long-click listeners.
 */
public class RecyclerView extends FrameLayout {

    public static final int NO_POSITION = -1;

    /** The list that shows the rows. */
    final ListView list;
    private Adapter<?> adapter;
    private LayoutManager layoutManager;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Rows sit in this inner ListView, not directly in this view as in the support class.
        list = new ListView(context);
        list.setDivider(null);
        addView(list, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** A size hint for the support library's own layout; the ListView measures rows itself. */
    public void setHasFixedSize(boolean hasFixedSize) {
        // Nothing to change: the ListView's size never depends on the adapter's contents.
    }

    /** Attaches the layout manager, which then reads and moves this list's position. */
    public void setLayoutManager(LayoutManager layout) {
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
        }
    }

    public void setAdapter(Adapter<?> adapter) {
        this.adapter = adapter;
        list.setAdapter(adapter == null ? null : adapter.rows);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    /** Makes a row's view holder and binds it to a position. */
    public abstract static class Adapter<VH extends ViewHolder> {

        /** The holder of each row view the list has been given. */
        private final Map<View, VH> holders = new WeakHashMap<>();

        /** The ListView's side of this adapter. */
        final BaseAdapter rows = new BaseAdapter() {
            @Override
            public int getCount() {
                return getItemCount();
            }

            @Override
            public Object getItem(int position) {
                // Rows are bound by position; there is no separate item object.
                return null;
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                VH holder = holders.get(convertView);
                if (holder == null) {
                    // viewType is always 0 here; the support class passes getItemViewType's value.
                    holder = onCreateViewHolder(parent, 0); // one kind of row
                    holders.put(holder.itemView, holder);
                }
                holder.position = position;
                onBindViewHolder(holder, position);
                return holder.itemView;
            }
        };

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebinds every visible row. */
        public final void notifyDataSetChanged() {
            rows.notifyDataSetChanged();
        }
    }

    /** A row view and the position it is bound to. */
    public abstract static class ViewHolder {

        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getAdapterPosition() {
            return position;
        }
    }

    /** Reads and moves the position of the list it is attached to. */
    public abstract static class LayoutManager {

        /** The list this manager is attached to, or null. */
        RecyclerView recyclerView;
    }
}
