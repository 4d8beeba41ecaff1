/*
 * Stand-in for miuix's compact (collapse) action bar title: a bar-high frame whose inner layout
 * holds the title text. At the top of an expanded page it is hidden (setVisible(false)) while the
 * large expand title shows. setVisibility and setVisible run through the Xposed stand-in's hooks.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.robv.android.xposed.XposedBridge;

public class CollapseTitle extends FrameLayout {
    private final LinearLayout mLayout;
    private final TextView mTitleView;

    public CollapseTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
        mLayout = new LinearLayout(context);
        mLayout.setGravity(Gravity.CENTER_VERTICAL | Gravity.START);
        mLayout.setPadding(dp(20), 0, dp(20), 0);
        mTitleView = new TextView(context);
        mTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        mTitleView.setTypeface(Typeface.DEFAULT_BOLD);
        mTitleView.setTextColor(0xFF000000);
        mLayout.addView(mTitleView);
        addView(mLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Sets the title text; the same text again changes nothing. */
    public void setTitle(CharSequence title) {
        if (!TextUtils.equals(title, mTitleView.getText())) {
            mTitleView.setText(title);
        }
    }

    public CharSequence getTitle() {
        return mTitleView.getText();
    }

    /** The layout holding the title text. */
    public LinearLayout getLayout() {
        return mLayout;
    }

    /** Shows or hides the title text alone, the frame keeps its place. */
    public void setTitleVisibility(int visibility) {
        mTitleView.setVisibility(visibility);
    }

    /** Centres the title in the bar, or puts it back at the start. */
    public void updateTitleCenter(boolean center) {
        mLayout.setGravity(Gravity.CENTER_VERTICAL | (center ? Gravity.CENTER_HORIZONTAL : Gravity.START));
    }

    /** Shown, or hidden keeping its place (as while the bar is expanded). */
    public void setVisible(boolean visible) {
        XposedBridge.invokeHooked(CollapseTitle.class, "setVisible", new Class<?>[]{boolean.class}, this,
                new Object[]{visible}, a -> {
                    setVisibility((Boolean) a[0] ? View.VISIBLE : View.INVISIBLE);
                    return null;
                });
    }

    @Override
    public void setVisibility(int visibility) {
        XposedBridge.invokeHooked(CollapseTitle.class, "setVisibility", new Class<?>[]{int.class}, this,
                new Object[]{visibility}, a -> {
                    super.setVisibility((Integer) a[0]);
                    return null;
                });
    }

    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
