/*
 * Stand-in for Settings' preference screen: the rows of a preference page in order. Its root
 * adapter shows one view per preference and is told whenever a row is added or removed.
 */
package com.android.settingslib.miuisettings.preference;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

public class PreferenceScreen {
    private final List<Preference> mPreferences = new ArrayList<>();
    private final BaseAdapter mAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return mPreferences.size();
        }

        @Override
        public Object getItem(int position) {
            return mPreferences.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            return mPreferences.get(position).getView(parent);
        }
    };

    public int getPreferenceCount() {
        return mPreferences.size();
    }

    public Preference getPreference(int index) {
        return mPreferences.get(index);
    }

    /** The row keyed KEY, or null. */
    public Preference findPreference(CharSequence key) {
        for (Preference preference : mPreferences) {
            if (key.toString().equals(preference.getKey())) {
                return preference;
            }
        }
        return null;
    }

    public void addPreference(Preference preference) {
        mPreferences.add(preference);
        mAdapter.notifyDataSetChanged();
    }

    public void removePreference(Preference preference) {
        mPreferences.remove(preference);
        mAdapter.notifyDataSetChanged();
    }

    /** The adapter that shows the rows. */
    public ListAdapter getRootAdapter() {
        return mAdapter;
    }
}
