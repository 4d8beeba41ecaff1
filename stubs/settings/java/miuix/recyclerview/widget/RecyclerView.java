/*
 * Stand-in for miuix's RecyclerView, the list of the Settings home page. It keeps one view holder
 * per adapter position and binds every position when the adapter is set or reports a change, so a
 * row view is reused for whichever item then sits at its position (no scrolling, no holder pool).
 * Rows are laid out one below the other, spaced by the item decorations' offsets, and the
 * decorations draw under them.
 */
package miuix.recyclerview.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    public static final int NO_POSITION = -1;

    private final List<ItemDecoration> mItemDecorations = new ArrayList<>();
    private final List<ViewHolder> mHolders = new ArrayList<>();
    private final State mState = new State();
    private Adapter<?> mAdapter;

    public RecyclerView(Context context) {
        super(context);
        setWillNotDraw(false);
    }

    public void setAdapter(Adapter<?> adapter) {
        if (mAdapter != null) mAdapter.mRecyclerView = null;
        removeAllViews();
        mHolders.clear();
        mAdapter = adapter;
        if (adapter != null) {
            adapter.mRecyclerView = this;
            dataSetChanged();
        }
    }

    public Adapter<?> getAdapter() {
        return mAdapter;
    }

    public void addItemDecoration(ItemDecoration decoration) {
        mItemDecorations.add(decoration);
        invalidateItemDecorations();
    }

    public int getItemDecorationCount() {
        return mItemDecorations.size();
    }

    public ItemDecoration getItemDecorationAt(int index) {
        return mItemDecorations.get(index);
    }

    /** Offsets are asked for again on the next layout, and the decorations redrawn. */
    public void invalidateItemDecorations() {
        requestLayout();
        invalidate();
    }

    /** The adapter position of a row view of this list, or NO_POSITION. */
    public int getChildAdapterPosition(View child) {
        for (ViewHolder holder : mHolders) {
            if (holder.itemView == child) return holder.mPosition;
        }
        return NO_POSITION;
    }

    /** Creates or drops holders to match the item count, then binds every position. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private void dataSetChanged() {
        Adapter adapter = mAdapter;
        int count = adapter.getItemCount();
        while (mHolders.size() > count) {
            removeView(mHolders.remove(mHolders.size() - 1).itemView);
        }
        while (mHolders.size() < count) {
            ViewHolder holder = adapter.onCreateViewHolder(this, 0);
            mHolders.add(holder);
            addView(holder.itemView);
        }
        for (int i = 0; i < count; i++) {
            ViewHolder holder = mHolders.get(i);
            holder.mPosition = i;
            adapter.onBindViewHolder(holder, i);
        }
        invalidateItemDecorations();
    }

    /** The sum of every decoration's offsets for one row. */
    private Rect offsets(View child) {
        Rect sum = new Rect();
        Rect one = new Rect();
        for (ItemDecoration decoration : mItemDecorations) {
            one.setEmpty();
            decoration.getItemOffsets(one, child, this, mState);
            sum.left += one.left;
            sum.top += one.top;
            sum.right += one.right;
            sum.bottom += one.bottom;
        }
        return sum;
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = MeasureSpec.getSize(widthSpec);
        int height = getPaddingTop() + getPaddingBottom();
        for (ViewHolder holder : mHolders) {
            Rect o = offsets(holder.itemView);
            int inner = Math.max(0, width - getPaddingLeft() - getPaddingRight() - o.left - o.right);
            holder.itemView.measure(MeasureSpec.makeMeasureSpec(inner, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            height += o.top + holder.itemView.getMeasuredHeight() + o.bottom;
        }
        setMeasuredDimension(width, resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (ViewHolder holder : mHolders) {
            View row = holder.itemView;
            Rect o = offsets(row);
            int left = getPaddingLeft() + o.left;
            y += o.top;
            row.layout(left, y, left + row.getMeasuredWidth(), y + row.getMeasuredHeight());
            y += row.getMeasuredHeight() + o.bottom;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (ItemDecoration decoration : mItemDecorations) decoration.onDraw(canvas, this, mState);
    }

    /** Supplies and binds the rows. */
    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView mRecyclerView;

        public abstract int getItemCount();

        /** One view type: viewType is always 0. */
        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** Rebinds every row of the list showing this adapter. */
        public final void notifyDataSetChanged() {
            if (mRecyclerView != null) mRecyclerView.dataSetChanged();
        }
    }

    /** A row view and its adapter position. */
    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = NO_POSITION;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** Adds space around rows and draws under them. */
    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
        }

        public void onDraw(Canvas canvas, RecyclerView parent, State state) {
        }
    }

    /** Layout state handed to decorations (carries nothing here). */
    public static class State {
    }
}
