/*
 * Stand-in for Settings' sub-page fragment base. Its view is a NestedHeaderLayout (field
 * mNestedHeaderLayout) around a FrameLayout that holds the list: a ScrollView whose rows come from
 * the page's adapter and are laid anew whenever the adapter changes. A subclass supplies its rows
 * by overriding onCreateAdapter; the base page shows the titles given in its arguments (ARG_ROWS).
 * onViewCreated and onResume run through the Xposed stand-in's hooks of this class.
 */
package com.android.settings;

import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;

import de.robv.android.xposed.XposedBridge;

import miuix.nestedheader.widget.NestedHeaderLayout;

public class SettingsPreferenceFragment extends Fragment {
    /** String array argument: the row titles of the base page. */
    public static final String ARG_ROWS = "rows";

    private NestedHeaderLayout mNestedHeaderLayout;
    private ScrollView mList;
    private LinearLayout mRows;
    private ListAdapter mAdapter;

    /** The page's rows; override to supply a page's own. */
    protected ListAdapter onCreateAdapter(Context context) {
        String[] rows = getArguments() == null ? null : getArguments().getStringArray(ARG_ROWS);
        return new ArrayAdapter<>(context, android.R.layout.simple_list_item_1,
                rows == null ? new String[0] : rows);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        mRows = new LinearLayout(context);
        mRows.setOrientation(LinearLayout.VERTICAL);
        mList = new ScrollView(context);
        mList.addView(mRows);
        FrameLayout frame = new FrameLayout(context);
        frame.addView(mList, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mNestedHeaderLayout = new NestedHeaderLayout(context, frame, mList);
        mAdapter = onCreateAdapter(context);
        mAdapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                layRows();
            }
        });
        layRows();
        return mNestedHeaderLayout;
    }

    /** Lays one row per adapter item. */
    private void layRows() {
        mRows.removeAllViews();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            View row = mAdapter.getView(i, null, mRows);
            row.setBackgroundColor(row.getContext().getColor(R.color.sub_page_rows));
            mRows.addView(row);
        }
    }

    /** The scrolling list, inside a FrameLayout. */
    public ScrollView getListView() {
        return mList;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        XposedBridge.invokeHooked(SettingsPreferenceFragment.class, "onViewCreated",
                new Class<?>[]{View.class, Bundle.class}, this, new Object[]{view, savedInstanceState}, a -> {
                    super.onViewCreated((View) a[0], (Bundle) a[1]);
                    return null;
                });
    }

    @Override
    public void onResume() {
        XposedBridge.invokeHooked(SettingsPreferenceFragment.class, "onResume", new Class<?>[0], this,
                new Object[0], a -> {
                    super.onResume();
                    return null;
                });
    }
}
