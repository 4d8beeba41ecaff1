/*
 * Stand-in for the Settings home activity. It shows SettingsFragment, whose list is fed by the
 * inner HeaderAdapter: one row per header with its title, icon, value text in the widget frame,
 * next-page arrow, and the card background and press layer for the row's place in its card. The
 * bind and setIcon run through the hooks, and the bind loads the card drawables through
 * ResourcesImpl.loadDrawable's hooks, as Resources.getDrawable does on the device.
 */
package com.android.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.content.res.ResourcesImpl;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.settingslib.miuisettings.preference.PreferenceActivity.Header;

import de.robv.android.xposed.XposedBridge;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import miuix.recyclerview.card.CardGroupAdapter;
import miuix.recyclerview.widget.RecyclerView;

public class MiuiSettings extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.home_title);
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SettingsFragment()).commitNow();
        }
    }

    /** Binds the home headers to rows; an inner class, so it reaches its activity. */
    public class HeaderAdapter extends CardGroupAdapter<HeaderViewHolder> {
        /** Card row background by group type (none, single, first, middle, last). */
        private final int[] mBackgrounds = {
            R.drawable.miuix_preference_item_background_middle,
            R.drawable.miuix_preference_item_background_single,
            R.drawable.miuix_preference_item_background_first,
            R.drawable.miuix_preference_item_background_middle,
            R.drawable.miuix_preference_item_background_last,
        };
        final List<Header> mHeaders;
        /** Value text per header id, shown in the row's widget frame (a count, a network name). */
        private final Map<Long, CharSequence> mValues = new HashMap<>();
        private int[] mGroupTypes = new int[0];

        public HeaderAdapter(List<Header> headers) {
            mHeaders = headers;
            updateGroupInfo();
        }

        /** Sets the value text of the header with this id; null clears it. */
        public void setHeaderValue(long headerId, CharSequence value) {
            mValues.put(headerId, value);
        }

        /** Works out each row's place in its card from the headers' groupIds. */
        public void updateGroupInfo() {
            int count = mHeaders.size();
            int[] types = new int[count];
            for (int i = 0; i < count; i++) {
                int group = mHeaders.get(i).groupId;
                boolean first = i == 0 || mHeaders.get(i - 1).groupId != group;
                boolean last = i == count - 1 || mHeaders.get(i + 1).groupId != group;
                types[i] = first && last ? GROUP_SINGLE : first ? GROUP_FIRST
                        : last ? GROUP_LAST : GROUP_MIDDLE;
            }
            mGroupTypes = types;
        }

        @Override
        public int getItemViewGroupType(int position) {
            return position < mGroupTypes.length ? mGroupTypes[position] : GROUP_NONE;
        }

        @Override
        public int getItemCount() {
            return mHeaders.size();
        }

        @Override
        public HeaderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new HeaderViewHolder(getLayoutInflater().inflate(R.layout.home_header_row, parent, false));
        }

        @Override
        public void onBindViewHolder(HeaderViewHolder holder, int position) {
            XposedBridge.invokeHooked(HeaderAdapter.class, "onBindViewHolder",
                    new Class<?>[] {HeaderViewHolder.class, int.class}, this,
                    new Object[] {holder, position}, a -> {
                        bind((HeaderViewHolder) a[0], (Integer) a[1]);
                        return null;
                    });
        }

        private void bind(HeaderViewHolder holder, int position) {
            Header header = mHeaders.get(position);
            holder.title.setText(header.title != null || header.titleRes == 0
                    ? header.title : getText(header.titleRes));
            setIcon(holder, header);
            CharSequence value = mValues.get(header.id);
            holder.value.setText(value);
            holder.value.setVisibility(TextUtils.isEmpty(value) ? View.GONE : View.VISIBLE);
            holder.arrow.setVisibility(header.fragment != null || header.intent != null
                    ? View.VISIBLE : View.GONE);
            holder.itemView.setBackground(loadDrawable(mBackgrounds[getItemViewGroupType(position)]));
            holder.itemView.setForeground(loadDrawable(R.drawable.miuix_recyclerview_card_item_press_fg_normal));
        }

        /** Shows iconRes when the header has one, else its icon drawable. */
        public void setIcon(HeaderViewHolder holder, Header header) {
            XposedBridge.invokeHooked(HeaderAdapter.class, "setIcon",
                    new Class<?>[] {HeaderViewHolder.class, Header.class}, this,
                    new Object[] {holder, header}, a -> {
                        HeaderViewHolder row = (HeaderViewHolder) a[0];
                        Header shown = (Header) a[1];
                        if (shown.iconRes != 0) row.icon.setImageResource(shown.iconRes);
                        else row.icon.setImageDrawable(shown.icon);
                        return null;
                    });
        }

        /** Resources.getDrawable, with its ResourcesImpl.loadDrawable call run through the hooks. */
        private Drawable loadDrawable(int id) {
            Resources res = getResources();
            TypedValue value = new TypedValue();
            res.getValue(id, value, true);
            return (Drawable) XposedBridge.invokeHooked(ResourcesImpl.class, "loadDrawable",
                    new Class<?>[] {Resources.class, TypedValue.class, int.class, int.class, Resources.Theme.class},
                    res.getImpl(), new Object[] {res, value, id, value.density, getTheme()},
                    a -> ((Resources) a[0]).getDrawable((Integer) a[2], (Resources.Theme) a[4]));
        }
    }

    /** The views of one home row. */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView title;
        final TextView summary;
        /** The value text inside the widget frame. */
        final TextView value;
        final View arrow;

        HeaderViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(android.R.id.icon);
            title = itemView.findViewById(android.R.id.title);
            summary = itemView.findViewById(android.R.id.summary);
            value = itemView.findViewById(R.id.value);
            arrow = itemView.findViewById(R.id.arrow_right);
        }
    }
}
