/*
 * Stand-in for Settings' preference category: a header row (layout page_category) between the
 * rows of a preference page.
 */
package com.android.settingslib.miuisettings.preference;

import android.content.Context;

import com.android.settings.R;

public class PreferenceCategory extends Preference {
    public PreferenceCategory(Context context) {
        super(context);
        setLayoutResource(R.layout.page_category);
    }
}
