/*
 * Stand-in for miuix's large expand title, shown below the action bar's top row while the page is
 * scrolled to its top.
 */
package miuix.appcompat.app;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class ExpandTitle extends TextView {
    public ExpandTitle(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setTitle(CharSequence title) {
        setText(title);
    }

    public CharSequence getTitle() {
        return getText();
    }

    public void setVisible(boolean visible) {
        setVisibility(visible ? VISIBLE : GONE);
    }
}
