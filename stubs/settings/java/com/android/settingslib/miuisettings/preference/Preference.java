/*
 * Stand-in for Settings' preference (one row of a preference page): its title, key, the fragment
 * it opens, its layout and widget layout. getView inflates the layout, puts the title in
 * android:id/title and the widget layout into android:id/widget_frame; a tap on a row with a
 * fragment opens that fragment, titled as the row, in a new sub-page (SettingsActivity).
 */
package com.android.settingslib.miuisettings.preference;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.settings.R;
import com.android.settings.SettingsActivity;

public class Preference {
    private final Context mContext;
    private CharSequence mTitle;
    private String mKey;
    private String mFragment;
    private int mLayoutResId = R.layout.page_row;
    private int mWidgetLayoutResId;

    public Preference(Context context) {
        mContext = context;
    }

    public CharSequence getTitle() {
        return mTitle;
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
    }

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    /** The class name of the fragment the row opens; null for none. */
    public String getFragment() {
        return mFragment;
    }

    public void setFragment(String fragment) {
        mFragment = fragment;
    }

    public int getLayoutResource() {
        return mLayoutResId;
    }

    public void setLayoutResource(int layoutResId) {
        mLayoutResId = layoutResId;
    }

    /** The layout shown in the row's widget frame; 0 for none. */
    public int getWidgetLayoutResource() {
        return mWidgetLayoutResId;
    }

    public void setWidgetLayoutResource(int widgetLayoutResId) {
        mWidgetLayoutResId = widgetLayoutResId;
    }

    /** The row's view under PARENT. */
    public View getView(ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View row = inflater.inflate(mLayoutResId, parent, false);
        ((TextView) row.findViewById(android.R.id.title)).setText(mTitle);
        ViewGroup frame = row.findViewById(android.R.id.widget_frame);
        if (frame != null && mWidgetLayoutResId != 0) {
            inflater.inflate(mWidgetLayoutResId, frame);
        }
        if (mFragment != null) {
            row.setOnClickListener(v -> mContext.startActivity(new Intent(mContext, SettingsActivity.class)
                    .putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, mFragment)
                    .putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT_TITLE, mTitle)));
        }
        return row;
    }
}
