/*
 * Stand-in for Settings' sub-page activity. It shows the fragment named in its intent
 * (EXTRA_SHOW_FRAGMENT, with EXTRA_SHOW_FRAGMENT_ARGUMENTS; the base sub-page fragment when none)
 * under the miuix action bar (layout sub_page_frame: action_bar_container inside an
 * ActionBarOverlayLayout), titled EXTRA_SHOW_FRAGMENT_TITLE. getSupportActionBar gives the miuix
 * action bar, an object that holds the bar's view. onResume runs through the Xposed stand-in's hooks of this class and of
 * android.app.Activity; onDestroy through those of this class.
 */
package com.android.settings;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.ViewGroup;

import de.robv.android.xposed.XposedBridge;

import miuix.appcompat.app.ActionBar;
import miuix.appcompat.internal.app.widget.ActionBarView;

public class SettingsActivity extends Activity {
    public static final String EXTRA_SHOW_FRAGMENT = ":settings:show_fragment";
    public static final String EXTRA_SHOW_FRAGMENT_TITLE = ":settings:show_fragment_title";
    public static final String EXTRA_SHOW_FRAGMENT_ARGUMENTS = ":settings:show_fragment_args";

    private ActionBarView mActionBar;
    private ActionBar mSupportActionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sub_page_frame);
        mActionBar = (ActionBarView) ((ViewGroup) findViewById(R.id.action_bar_container)).getChildAt(0);
        mSupportActionBar = new ActionBar(mActionBar);
        CharSequence title = getIntent().getCharSequenceExtra(EXTRA_SHOW_FRAGMENT_TITLE);
        if (title != null) {
            setTitle(title);
        }
        if (savedInstanceState == null) {
            String name = getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT);
            Fragment page = Fragment.instantiate(this,
                    name != null ? name : SettingsPreferenceFragment.class.getName(),
                    getIntent().getBundleExtra(EXTRA_SHOW_FRAGMENT_ARGUMENTS));
            getFragmentManager().beginTransaction().add(R.id.main_content, page).commit();
        }
    }

    /** The miuix action bar; null before onCreate. */
    public ActionBar getSupportActionBar() {
        return mSupportActionBar;
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (mActionBar != null) {
            mActionBar.setTitle(title);
        }
    }

    @Override
    protected void onResume() {
        XposedBridge.invokeHooked(SettingsActivity.class, "onResume", new Class<?>[0], this, new Object[0],
                a -> XposedBridge.invokeHooked(Activity.class, "onResume", new Class<?>[0], this, new Object[0],
                        b -> {
                            super.onResume();
                            return null;
                        }));
    }

    @Override
    protected void onDestroy() {
        XposedBridge.invokeHooked(SettingsActivity.class, "onDestroy", new Class<?>[0], this, new Object[0], a -> {
            super.onDestroy();
            return null;
        });
    }
}
