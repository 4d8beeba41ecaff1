/*
 * Stand-in for the miuix action bar object a Settings sub-page gets from getSupportActionBar. It is
 * no view: it holds the bar's view (ActionBarView) and hands the title calls on to it.
 */
package miuix.appcompat.app;

import miuix.appcompat.internal.app.widget.ActionBarView;

public class ActionBar {
    private final ActionBarView mActionView;

    public ActionBar(ActionBarView actionView) {
        mActionView = actionView;
    }

    public void setTitle(CharSequence title) {
        mActionView.setTitle(title);
    }

    public CharSequence getTitle() {
        return mActionView.getTitle();
    }

    public ExpandTitle getExpandTitle() {
        return mActionView.getExpandTitle();
    }
}
