/*
 * Stand-in for miuix's card-group adapter: an adapter that tells, for each position, where the
 * row stands in its card, so CardItemDecoration can space and draw the cards.
 */
package miuix.recyclerview.card;

import miuix.recyclerview.widget.RecyclerView;

public abstract class CardGroupAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {
    public static final int GROUP_NONE = 0;
    public static final int GROUP_SINGLE = 1;
    public static final int GROUP_FIRST = 2;
    public static final int GROUP_MIDDLE = 3;
    public static final int GROUP_LAST = 4;

    /** One of the GROUP_ values for the row at position. */
    public abstract int getItemViewGroupType(int position);
}
