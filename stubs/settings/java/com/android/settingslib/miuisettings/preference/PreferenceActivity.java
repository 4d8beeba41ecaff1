/*
 * Stand-in for settingslib's PreferenceActivity, here only for its Header: one row of the Settings
 * home list, with the fields the home list and the module read and write.
 */
package com.android.settingslib.miuisettings.preference;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

public final class PreferenceActivity {
    private PreferenceActivity() {}

    /** One home row. */
    public static final class Header {
        /** The row's resource id (R.id.wifi_settings and the like), 0 for none. */
        public long id;
        public CharSequence title;
        public int titleRes;
        /** The page the row opens, by fragment class name, or null when it opens intent. */
        public String fragment;
        public Intent intent;
        public Bundle extras;
        /** The icon: iconRes when set, else icon. */
        public int iconRes;
        public Drawable icon;
        /** Rows with the same groupId share one card. */
        public int groupId;
    }
}
