/*
 * A RecyclerView that hides itself and shows a separate TextView when its adapter has no items.
 * setAdapterWithEmptyView stores the text view, registers an observer on the adapter, attaches the
 * adapter and then refreshes visibility once; the observer repeats that refresh after whole-data
 * changes, insertions and removals.
 */
package xyz.ixvinor.stopmotion.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerViewEmptyView extends RecyclerView {
    /**
     * Set only through setAdapterWithEmptyView; while null, only the list's own visibility
     * changes.
     */
    private TextView emptyView;

    // Refreshes the empty state whenever the adapter's data changes
    private final AdapterDataObserver adapterObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            super.onChanged();
            updateVisibility();
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            super.onItemRangeInserted(positionStart, itemCount);
            updateVisibility();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            super.onItemRangeRemoved(positionStart, itemCount);
            updateVisibility();
        }
    };

    public RecyclerViewEmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecyclerViewEmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private final void updateVisibility() {
        // The list becomes INVISIBLE rather than GONE, so it keeps its layout space while empty,
        // whereas the empty view is removed from layout once items exist.
        setVisibility(isAdapterEmpty() ? INVISIBLE : VISIBLE);

        if (emptyView != null) {
            emptyView.setVisibility(isAdapterEmpty() ? VISIBLE : GONE);
        }
    }

    private final boolean isAdapterEmpty() {
        // A missing adapter counts as empty, as does a count of zero or less.
        return (getAdapter() == null || getAdapter().getItemCount() <= 0);
    }

    public final void setAdapterWithEmptyView(Adapter<?> adapter, TextView textView) {
        this.emptyView = textView;
        adapter.registerAdapterDataObserver(adapterObserver);
        super.setAdapter(adapter);
        // This explicit refresh applies the adapter's initial count, since no observer event fires
        // just from attaching it.
        updateVisibility();
    }
}
