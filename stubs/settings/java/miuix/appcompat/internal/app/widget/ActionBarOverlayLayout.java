/*
 * Stand-in for miuix's ActionBarOverlayLayout: its first child is the content, its second the
 * action bar container laid at the top. Out of overlay mode the content starts below the bar; in
 * overlay mode it fills the layout and the bar lies over it.
 */
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ActionBarOverlayLayout extends ViewGroup {
    private boolean mOverlayMode;

    public ActionBarOverlayLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isInOverlayMode() {
        return mOverlayMode;
    }

    public void setOverlayMode(boolean overlay) {
        mOverlayMode = overlay;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        View bar = getChildAt(1);
        measureChild(bar, widthSpec, heightSpec);
        int height = MeasureSpec.getSize(heightSpec);
        int inset = mOverlayMode ? 0 : bar.getMeasuredHeight();
        getChildAt(0).measure(widthSpec, MeasureSpec.makeMeasureSpec(height - inset, MeasureSpec.EXACTLY));
        setMeasuredDimension(MeasureSpec.getSize(widthSpec), height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View content = getChildAt(0);
        View bar = getChildAt(1);
        int inset = mOverlayMode ? 0 : bar.getMeasuredHeight();
        content.layout(0, inset, r - l, inset + content.getMeasuredHeight());
        bar.layout(0, 0, r - l, bar.getMeasuredHeight());
    }
}
