/*
 * Stand-in for miuix's CardItemDecoration, which draws the home list's rows as cards: a rounded
 * card behind each run of rows of one group, side margins on every row, a gap above each card and
 * the card's padding below its last row. Its dimens are the Settings package's here, as miuix's
 * resources are merged into the app on the device. getItemOffsets runs through the hooks.
 */
package miuix.recyclerview.card;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

import com.android.settings.R;

import de.robv.android.xposed.XposedBridge;

import miuix.recyclerview.widget.RecyclerView;

public class CardItemDecoration extends RecyclerView.ItemDecoration {
    int mCardMarginStart;
    int mCardMarginEnd;
    /** Space above each card. */
    int mCardMarginTop;
    /** Card drawn this far below its last row. */
    int mCardPaddingBottom;
    private final float mRadius;
    private final Paint mCardPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CardItemDecoration(Context context) {
        Resources res = context.getResources();
        mCardMarginStart = res.getDimensionPixelSize(R.dimen.miuix_recyclerview_card_group_margin_start);
        mCardMarginEnd = res.getDimensionPixelSize(R.dimen.miuix_recyclerview_card_group_margin_end);
        mCardMarginTop = res.getDimensionPixelSize(R.dimen.miuix_recyclerview_card_margin_top);
        mCardPaddingBottom = res.getDimensionPixelSize(R.dimen.miuix_recyclerview_card_padding_bottom);
        mRadius = res.getDimension(R.dimen.miuix_recyclerview_card_radius);
        mCardPaint.setColor(context.getColor(R.color.home_card));
    }

    public void setCardMarginStart(int margin) {
        mCardMarginStart = margin;
    }

    public void setCardMarginEnd(int margin) {
        mCardMarginEnd = margin;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        XposedBridge.invokeHooked(CardItemDecoration.class, "getItemOffsets",
                new Class<?>[] {Rect.class, View.class, RecyclerView.class, RecyclerView.State.class},
                this, new Object[] {outRect, view, parent, state}, a -> {
                    Rect out = (Rect) a[0];
                    int type = groupType((RecyclerView) a[2], (View) a[1]);
                    out.left = mCardMarginStart;
                    out.right = mCardMarginEnd;
                    if (type == CardGroupAdapter.GROUP_FIRST || type == CardGroupAdapter.GROUP_SINGLE) {
                        out.top = mCardMarginTop;
                    }
                    if (type == CardGroupAdapter.GROUP_LAST || type == CardGroupAdapter.GROUP_SINGLE) {
                        out.bottom = mCardPaddingBottom;
                    }
                    return null;
                });
    }

    /** One rounded card from the top of each group's first row to below its last row. */
    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        int top = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            int type = groupType(parent, row);
            if (type == CardGroupAdapter.GROUP_FIRST || type == CardGroupAdapter.GROUP_SINGLE) {
                top = row.getTop();
            }
            if (type == CardGroupAdapter.GROUP_LAST || type == CardGroupAdapter.GROUP_SINGLE) {
                canvas.drawRoundRect(row.getLeft(), top, row.getRight(),
                        row.getBottom() + mCardPaddingBottom, mRadius, mRadius, mCardPaint);
            }
        }
    }

    private static int groupType(RecyclerView parent, View row) {
        int position = parent.getChildAdapterPosition(row);
        return parent.getAdapter() instanceof CardGroupAdapter && position != RecyclerView.NO_POSITION
                ? ((CardGroupAdapter<?>) parent.getAdapter()).getItemViewGroupType(position)
                : CardGroupAdapter.GROUP_NONE;
    }
}
