/*
 * Stand-in for Settings' 通用 page, the fragment the about page's 通用 entry opens: a sub-page
 * fragment with no rows of its own.
 */
package com.android.settings.personal;

import com.android.settings.SettingsPreferenceFragment;

public class OtherPersonalSettings extends SettingsPreferenceFragment {
}
