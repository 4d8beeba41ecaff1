/*
 * TEMPORARY stand-in placeholder for Settings' home fragment, so that Hook.install (which stops
 * when this class is missing) reaches the sub-page modules on this branch. Issue 3 writes the real
 * stand-in; on merge, take that file and drop this one.
 */
package com.android.settings;

public class SettingsFragment extends android.app.Fragment {
}
