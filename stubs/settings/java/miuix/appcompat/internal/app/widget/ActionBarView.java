/*
 * Stand-in for the miuix action bar a Settings sub-page gets from getSupportActionBar: a vertical
 * bar holding the compact title (hidden while expanded) above the large expand title. Its title
 * shows in the expand title; the compact title keeps the text it is given.
 */
package miuix.appcompat.internal.app.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import miuix.appcompat.app.CollapseTitle;
import miuix.appcompat.app.ExpandTitle;

public class ActionBarView extends LinearLayout {
    private CollapseTitle mCollapseTitle;
    private ExpandTitle mExpandTitle;
    private CharSequence mTitle;

    public ActionBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCollapseTitle = (CollapseTitle) getChildAt(0);
        mExpandTitle = (ExpandTitle) getChildAt(1);
        mCollapseTitle.setVisible(false);
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        mExpandTitle.setTitle(title);
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public ExpandTitle getExpandTitle() {
        return mExpandTitle;
    }
}
