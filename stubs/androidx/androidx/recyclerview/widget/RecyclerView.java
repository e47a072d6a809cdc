// Stand-in for androidx.recyclerview's RecyclerView (Google's repository is not reachable here): a horizontal row that
// creates a holder for each adapter position with the adapter's view type, binds it, and rebinds after the notify
// calls once the current main-thread work is done, as the real one does at its next layout pass.
package androidx.recyclerview.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The library's RecyclerView lays out nothing without a layout manager; this stub always shows
 * every item in one row.
 */
public class RecyclerView extends LinearLayout {
    public static final int NO_POSITION = -1;

    private final List<ViewHolder> holders = new ArrayList<>();
    private Adapter adapter;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A null adapter throws here, while the library's setAdapter accepts null to detach the
     * current one.
     */
    public void setAdapter(Adapter adapter) {
        this.adapter = adapter;
        adapter.recyclerView = this;
        removeAllViews();
        holders.clear();
        dataSetChanged();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    @SuppressWarnings("unchecked")
    private void dataSetChanged() {
        int count = adapter.getItemCount();
        for (int position = 0; position < count; position++) {
            int type = adapter.getItemViewType(position);
            ViewHolder holder = position < holders.size() ? holders.get(position) : null;
            if (holder == null || holder.itemViewType != type) {
                holder = adapter.onCreateViewHolder(this, type);
                holder.itemViewType = type;
                if (position < holders.size()) {
                    holders.set(position, holder);
                    removeViewAt(position);
                } else {
                    holders.add(holder);
                }
                addView(holder.itemView, position);
            }
            holder.position = position;
            adapter.onBindViewHolder(holder, position);
        }
        while (holders.size() > count) {
            holders.remove(count).position = NO_POSITION;
            removeViewAt(count);
        }
    }

    @SuppressWarnings("unchecked")
    private void itemChanged(int position) {
        if (position >= 0 && position < holders.size()) {
            adapter.onBindViewHolder(holders.get(position), position);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                new Handler(Looper.getMainLooper()).post(recyclerView::dataSetChanged);
            }
        }

        public final void notifyItemChanged(int position) {
            if (recyclerView != null) {
                new Handler(Looper.getMainLooper()).post(() -> recyclerView.itemChanged(position));
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;
        int itemViewType;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        public final int getBindingAdapterPosition() {
            return position;
        }
    }
}
