/*
 * The account card through the hooks: the account row first and alone, the sign-in prompt,
 * the signed-in card from the account utilities, the snapshot a restart shows, the unsubscribe on
 * destroy. Then the rules AccountCard rests on: where the row comes from (the real tile, the cloud
 * item, a built header the vendor checks allow), the pending-name title and its 2.8 s fallback,
 * and a changed account waiting for the native update.
 */
package io.github.torratia.settingslayout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.settings.MiuiSettings;
import com.android.settings.R;
import com.android.settings.accounts.XiaomiAccountUtils;
import com.android.settingslib.miuisettings.preference.PreferenceActivity.Header;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AccountCardTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void load() throws Throwable {
        HostExample.host();
    }

    /** Opens the home page and lets the account utilities answer. */
    static ActivityController<MiuiSettings> open() {
        ActivityController<MiuiSettings> controller = Robolectric.buildActivity(MiuiSettings.class).setup();
        HostExample.accountAnswer(controller.get());
        return controller;
    }

    /** The home fragment, without running posted work (the utilities' answer stays queued). */
    static Fragment fragment(Activity home) {
        return home.getFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The first row of the home list. */
    static View card(Activity home) {
        return HomeListTest.list(fragment(home)).getChildAt(0);
    }

    static String text(Activity home, int id) {
        return ((TextView) card(home).findViewById(id)).getText().toString();
    }

    static List<Object> headers(Activity home) {
        return HeaderData.readHeaders(fragment(home));
    }

    static Object groupId(Activity home, int index) {
        return HeaderData.field(headers(home).get(index), "groupId");
    }

    /** The header carrying the account row's id, or null. */
    static Header accountHeader(Activity home) {
        for (Object header : headers(home)) {
            if (((Header) header).id == R.id.mi_account_settings) return (Header) header;
        }
        return null;
    }

    /** The account card from the start, signing in while the page is paused. */
    @Test
    public void cardShowsTheAccountAndTheSnapshotAfterARestart() throws Exception {
        ActivityController<MiuiSettings> controller = open();
        MiuiSettings home = controller.get();
        assertEquals("Sign in to Xiaomi Account", text(home, android.R.id.title));
        assertEquals("Xiaomi Cloud", text(home, android.R.id.summary));
        assertEquals(101, groupId(home, 0));
        assertNotEquals(101, groupId(home, 1));

        File file = new File(app.getFilesDir(), "avatar.png");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Account ann = HostExample.signIn("3301", "Ann Lee", file);
        controller.pause().resume();
        HostExample.accountAnswer(home);
        XiaomiAccountUtils utils = XiaomiAccountUtils.getInstance(home);
        ImageView avatar = card(home).findViewById(android.R.id.icon);
        assertEquals("Ann Lee", text(home, android.R.id.title));
        assertEquals("Xiaomi Account · Xiaomi Cloud", text(home, android.R.id.summary));
        assertSame(utils.getXiaomiAccountAvatar(), ((BitmapDrawable) avatar.getDrawable()).getBitmap());
        assertEquals(Math.round(56 * app.getResources().getDisplayMetrics().density), avatar.getLayoutParams().width);
        assertTrue(avatar.getClipToOutline());
        assertEquals(View.GONE, card(home).findViewById(R.id.value).getVisibility());

        controller.pause().stop().destroy();
        assertFalse(((List<?>) HeaderData.field(utils, "mListerList")).contains(home));
        assertNull(HeaderData.field(utils, "mXiaomiAccountThread"));

        // A new process (another snapshot slot bound in memory), whose utilities answer without
        // the nickname: the card shows the saved one.
        File saved = new File(app.getCacheDir(), "ios_xiaomi_profile_v1");
        for (int i = 0; i < 200 && !saved.exists(); i++) Thread.sleep(10);
        AccountSnapshot.select(app, "other", () -> { });
        AccountManager.get(app).setUserData(ann, "acc_user_name", null);
        MiuiSettings again = open().get();
        for (int i = 0; i < 200 && text(again, android.R.id.title).isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Ann Lee", text(again, android.R.id.title));
        assertNull(XiaomiAccountUtils.getInstance(again).getXiaoAccountName());
    }

    /** The cloud item that opens the account screen is dropped beside a real tile, else taken. */
    @Test
    public void cloudItemIsTakenOnlyWithoutATile() {
        ActivityController<MiuiSettings> controller = open();
        MiuiSettings home = controller.get();
        Header tile = accountHeader(home);
        Header cloud = cloudItem();
        headers(home).add(cloud);
        controller.pause().resume();
        assertFalse(headers(home).contains(cloud));
        assertSame(tile, headers(home).get(0));

        headers(home).remove(tile);
        headers(home).add(cloud);
        controller.pause().resume();
        assertSame(cloud, headers(home).get(0));
        assertEquals(R.id.mi_account_settings, cloud.id);
        assertEquals("Sign in to Xiaomi Account", text(home, android.R.id.title));
    }

    private static Header cloudItem() {
        Header cloud = new Header();
        cloud.id = R.id.micloud_settings;
        cloud.title = "小米云服务";
        cloud.intent = new Intent("android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS").setPackage("com.xiaomi.account");
        return cloud;
    }

    /** Without any account row one is built, unless a vendor check (maintenance mode) refuses. */
    @Test
    public void noRowIsBuiltWhenAVendorCheckRefuses() {
        ActivityController<MiuiSettings> controller = open();
        MiuiSettings home = controller.get();
        headers(home).remove(accountHeader(home));
        Settings.Global.putInt(app.getContentResolver(), "maintenance_mode", 1);
        controller.pause().resume();
        assertNull(accountHeader(home));
        assertNotEquals(101, groupId(home, 0));

        Settings.Global.putInt(app.getContentResolver(), "maintenance_mode", 0);
        HeaderData.refresh(fragment(home));
        Header built = accountHeader(home);
        assertSame(built, headers(home).get(0));
        assertEquals("com.xiaomi.account", built.intent.getPackage());
        assertEquals("com.xiaomi", built.extras.getString("account_type"));
        assertEquals("Sign in to Xiaomi Account", text(home, android.R.id.title));
    }

    /** Signed in without a nickname: no title until 2.8 s after the bind, then the generic one. */
    @Test
    public void titleWaitsForANameThenFallsBackAfter2800Ms() {
        HostExample.signIn("4402", null, null);
        long bound = SystemClock.uptimeMillis();
        MiuiSettings home = open().get();
        assertEquals("", text(home, android.R.id.title));
        assertEquals("Xiaomi Account · Xiaomi Cloud", text(home, android.R.id.summary));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(bound + 2799 - SystemClock.uptimeMillis()));
        assertEquals("", text(home, android.R.id.title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals("Xiaomi Account", text(home, android.R.id.title));
    }

    /**
     * Another account signed in while paused: the resume shows neither the old nickname the
     * utilities still hold nor anything else until their native update names the new one.
     */
    @Test
    public void aChangedAccountWaitsForTheNativeUpdate() {
        Account ann = HostExample.signIn("5503", "Ann", null);
        ActivityController<MiuiSettings> controller = open();
        MiuiSettings home = controller.get();
        assertEquals("Ann", text(home, android.R.id.title));

        AccountManager.get(app).removeAccountExplicitly(ann);
        HostExample.signIn("5504", "Bob", null);
        controller.pause().resume();
        assertEquals("Ann", XiaomiAccountUtils.getInstance(home).getXiaoAccountName());
        assertEquals("", text(home, android.R.id.title));
        HostExample.accountAnswer(home);
        assertEquals("Bob", text(home, android.R.id.title));
    }
}
