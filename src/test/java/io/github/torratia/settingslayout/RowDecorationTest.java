/*
 * Home rows through the bind hooks: badges and icons, card gaps and side margins, the
 * last-row fix and uniform icons, then the badge rules: one or two digits only, a count
 * appearing late on the 通用 row, and a recycled row cleared.
 */
package io.github.torratia.settingslayout;

import static io.github.torratia.settingslayout.HomeListTest.list;
import static io.github.torratia.settingslayout.HomeListTest.openHome;
import static io.github.torratia.settingslayout.HomeListTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.ContentResolver;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.settings.MiuiSettings;
import com.android.settings.R;
import com.android.settings.SettingsFragment;

import java.util.List;

import miuix.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Every test opens the home list fresh and reads rows by title, so row views are matched to
 * headers purely by their position in the list.
 */
@RunWith(RobolectricTestRunner.class)
public class RowDecorationTest {
    /**
     * Settings written here are set before openHome() or HeaderData.refresh(), so the rows built
     * afterwards reflect them.
     */
    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    @Before
    public void load() throws Throwable {
        // Runs before every test, so no page is opened before HostExample.host() has been called.
        HostExample.host();
    }

    private static View row(Fragment home, String title) {
        // Assumes list child i shows shown(home).get(i); for a title that is not shown, indexOf
        // gives -1 and getChildAt returns null.
        return list(home).getChildAt(shown(home).indexOf(title));
    }

    private static String badge(View row) {
        View badge = row.findViewWithTag("ios_update_badge");
        // Null means the row has no badge view at all; otherwise this is the badge's text.
        return badge == null ? null : ((TextView) badge).getText().toString();
    }

    private static Drawable icon(View row) {
        return ((ImageView) row.findViewById(android.R.id.icon)).getDrawable();
    }

    private static int dp(float value) {
        // Rounded to whole pixels; at density 2.0, dp(36) is 72 and dp(3) is 6.
        return Math.round(value * RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().density);
    }

    private static boolean endsGroup(List<Object> headers, int i) {
        // True for the last header or when the next header has another groupId: with groupIds 1,
        // 1, 2, index 1 ends a group and index 0 does not.
        return i == headers.size() - 1 || !HeaderData.field(headers.get(i), "groupId")
                .equals(HeaderData.field(headers.get(i + 1), "groupId"));
    }

    /** Counts and the update row get a badge with a chevron; headset, cloud and focus icons. */
    @Test
    public void countsBecomeBadgesAndAddedRowsGetTheirIcons() {
        // Both settings are written before opening, so the list already holds the Software update
        // row and a row titled Buds 5.
        Settings.Global.putString(resolver, "miui_new_version", "OS2.0.1");
        Settings.Global.putString(resolver, "ilayout_fake_headset", "Buds 5");
        Fragment home = openHome();
        View apps = row(home, "应用设置");
        assertEquals("3", badge(apps));
        // A badged row hides both its value text and its arrow and shows a chevron view instead.
        assertEquals(View.GONE, apps.findViewById(R.id.value).getVisibility());
        assertEquals(View.GONE, apps.findViewById(R.id.arrow_right).getVisibility());
        assertNotNull(apps.findViewWithTag("ios_badge_chevron"));
        assertEquals("1", badge(row(home, "Software update")));
        assertNull(badge(row(home, "WLAN")));
        assertEquals(R.drawable.ic_headset_settings, shadowOf(icon(row(home, "Buds 5"))).getCreatedFromResId());
        assertEquals(R.drawable.ic_micloud_settings, shadowOf(icon(row(home, "Xiaomi Cloud"))).getCreatedFromResId());
        // This icon is a GradientDrawable, so it is checked by its fill colour rather than by a
        // resource id.
        assertEquals(0xFF5856D6, ((GradientDrawable) icon(row(home, "勿扰模式"))).getColor().getDefaultColor());
    }

    /** A badge needs one or two digits; a count that shows up later on 通用 is swapped in too. */
    @Test
    public void badgeOnlyForOneOrTwoDigitsAndLateCountOnGeneral() {
        Fragment home = openHome();
        MiuiSettings.HeaderAdapter adapter = (MiuiSettings.HeaderAdapter) HeaderData.field(home, "mHeaderAdapter");
        View apps = row(home, "应用设置");
        // Each case is {value, expected badge}: one or two digits become a badge, while three
        // digits, a non-digit or empty text give none.
        String[][] cases = {{"12", "12"}, {"123", null}, {"1a", null}, {"7", "7"}, {"", null}};
        for (String[] c : cases) {
            adapter.setHeaderValue(R.id.application_settings, c[0]);
            adapter.notifyDataSetChanged();
            assertEquals(c[0], c[1], badge(apps));
            // Without a badge, a non-empty value stays visible as plain text, as for 123, and an
            // empty one stays gone.
            assertEquals(c[0], c[1] == null && !c[0].isEmpty() ? View.VISIBLE : View.GONE,
                    apps.findViewById(R.id.value).getVisibility());
        }
        View general = row(home, "通用");
        assertNull(badge(general));
        TextView value = general.findViewById(R.id.value);
        // The count goes straight into the bound view, bypassing the adapter, so only the pre-draw
        // pass can notice it; idling the main looper lets work posted from that pass finish.
        value.setText("2");
        value.setVisibility(View.VISIBLE);
        general.getViewTreeObserver().dispatchOnPreDraw();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", badge(general));
        assertEquals(View.GONE, value.getVisibility());
    }

    /**
     * A row bound to another header, 通用 without a count too, loses badge and chevron and gets its
     * arrow back; the update row's view bound to a row with a count keeps no title shift.
     */
    @Test
    public void recycledRowIsRestored() {
        Settings.Global.putString(resolver, "miui_new_version", "OS2.0.1");
        Fragment home = openHome();
        // recycled is the view object at this position; after the refresh below, the same object
        // shows a different header.
        int at = shown(home).indexOf("应用设置");
        View recycled = list(home).getChildAt(at);
        View wallet = row(home, "钱包");
        MiuiSettings.HeaderAdapter adapter = (MiuiSettings.HeaderAdapter) HeaderData.field(home, "mHeaderAdapter");
        adapter.setHeaderValue(R.id.wallet_settings, "5");
        adapter.notifyDataSetChanged();
        assertEquals("5", badge(wallet));
        int u = shown(home).indexOf("Software update");
        View update = list(home).getChildAt(u);
        View titleBox = (View) update.findViewById(android.R.id.title).getParent();
        update.getViewTreeObserver().dispatchOnPreDraw();
        // The update row's title container is shifted once pre-draw has run.
        assertNotEquals(0f, titleBox.getTranslationX(), 0f);
        // the update row's view, rebound to the next row with a count, shows it with its title back
        adapter.setHeaderValue((Long) HeaderData.field(HeaderData.readHeaders(home).get(u + 1), "id"), "4");
        // Clearing the setting drops the update row on refresh, so each later header moves up one
        // position and header u+1 lands in the view at u.
        Settings.Global.putString(resolver, "miui_new_version", "");
        HeaderData.refresh(home);
        update.getViewTreeObserver().dispatchOnPreDraw();
        assertEquals("4", badge(update));
        assertEquals(0f, titleBox.getTranslationX(), 0f);
        // The view that carried the 5 badge now shows 通用, which has no count here, so its badge
        // and chevron must be gone.
        assertSame(wallet, row(home, "通用"));
        assertNull(badge(wallet));
        assertNull(wallet.findViewWithTag("ios_badge_chevron"));
        assertSame(recycled, list(home).getChildAt(at));
        assertNotEquals("应用设置", shown(home).get(at));
        assertNull(badge(recycled));
        assertNull(recycled.findViewWithTag("ios_badge_chevron"));
        // The arrow hidden for the badge is visible again on the rebound view.
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.arrow_right).getVisibility());
        // 应用设置 still gets its badge 3 in whichever view now shows it.
        assertEquals("3", badge(row(home, "应用设置")));
    }

    /** 36 dp between cards and none inside one; side margins set on SDK 37 and later only. */
    @Test
    public void cardGapsAndSideMargins() {
        Fragment home = openHome();
        ViewGroup list = list(home);
        List<Object> headers = HeaderData.readHeaders(home);
        // Item decoration 0 is read as the card decoration; its bottom padding is part of the gap
        // after a group's last row, so it is subtracted there.
        Object card = ((RecyclerView) list).getItemDecorationAt(0);
        int pad = (Integer) HeaderData.field(card, "mCardPaddingBottom");
        for (int i = 0; i + 1 < list.getChildCount(); i++) {
            // Inside a card the gap must be 0; after a card it must be dp(36) plus that padding,
            // e.g. padding 20 and gap 92 at density 2.
            int space = list.getChildAt(i + 1).getTop() - list.getChildAt(i).getBottom();
            assertEquals(endsGroup(headers, i) ? dp(36) : 0, endsGroup(headers, i) ? space - pad : space);
        }
        assertEquals(dp(10), HeaderData.field(card, "mCardMarginStart"));
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is set to 37 just for this call and restored in finally, so a failure cannot
        // leave the value behind for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 37);
        try {
            ((SettingsFragment) home).updateCardGroupMarginForSmallScreen();
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(dp(16), HeaderData.field(card, "mCardMarginStart"));
        assertEquals(dp(16), HeaderData.field(card, "mCardMarginEnd"));
    }

    /**
     * Rows ending a group must have neither card background nor press foreground, while every
     * other row has a GradientDrawable for both; the title serves as the failure message.
     */
    private static void assertCardLayersOnlyBeforeGroupEnd(Fragment home) {
        List<Object> headers = HeaderData.readHeaders(home);
        ViewGroup list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String title = shown(home).get(i);
            if (endsGroup(headers, i)) {
                assertNull(title, row.getBackground());
                assertNull(title, row.getForeground());
            } else {
                assertTrue(title, row.getBackground() instanceof GradientDrawable);
                assertTrue(title, row.getForeground() instanceof GradientDrawable);
            }
        }
    }

    /** The last row of each group has no card background or press layer, and gets them back. */
    @Test
    public void lastRowOfGroupLosesCardLayersUntilItStopsBeingLast() {
        Fragment home = openHome();
        assertCardLayersOnlyBeforeGroupEnd(home);
        // vpn holds the view object; adding the headset row and refreshing rebinds it to another
        // header.
        View vpn = row(home, "VPN");
        Settings.Global.putString(resolver, "ilayout_fake_headset", "Buds 5");
        HeaderData.refresh(home);
        assertNotEquals("VPN", ((TextView) vpn.findViewById(android.R.id.title)).getText().toString());
        // The rebound view carries a card background again, and the full check below confirms the
        // layers match the new group ends.
        assertTrue(vpn.getBackground() instanceof GradientDrawable);
        assertCardLayersOnlyBeforeGroupEnd(home);
    }

    /** 28 dp icons and text shifted 3 dp on every row but the account card. */
    @Test
    public void everyRowButAccountGetsUniformIcon() {
        Fragment home = openHome();
        List<Object> headers = HeaderData.readHeaders(home);
        ViewGroup list = list(home);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            View icon = row.findViewById(android.R.id.icon);
            float shift = row.findViewById(android.R.id.title).getTranslationX();
            // The id field holds a Long, so the int resource id is cast to long; an Integer would
            // never equal it.
            if (HeaderData.field(headers.get(i), "id").equals((long) R.id.mi_account_settings)) {
                // The account row keeps its own icon size, and its title is not shifted.
                assertNotEquals(dp(28), icon.getLayoutParams().width);
                assertEquals(0f, shift, 0f);
            } else {
                assertEquals(dp(28), icon.getLayoutParams().width);
                assertEquals(dp(28), icon.getLayoutParams().height);
                assertEquals(dp(3), icon.getTranslationX(), 0f);
                assertEquals(dp(3), shift, 0f);
            }
        }
    }
}
