/*
 * Turns the Settings account tile into a profile card: placeFirst moves or builds the account
 * header at the top of the header list, bind attaches the card's views to an activity, and refresh
 * fills them with the signed-in name, avatar and status. Per-activity state lives in weak maps
 * keyed by the Settings activity, and the onDestroy hook also drops it. install hooks the host
 * activity so account-update callbacks and resumes trigger refresh, while bind subscribes the
 * activity to the vendor account utilities so those callbacks arrive. Static flags shared by all
 * activities track whether the signed-in account changed before a native update arrived.
 */
package io.github.torratia.settingslayout;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.widget.ImageView;
import android.widget.TextView;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.Objects;
import java.util.WeakHashMap;

final class AccountCard {
    private static final String SETTINGS = "com.android.settings";
    private static final String UTILS = "com.android.settings.accounts.XiaomiAccountUtils";
    private static final String ACCOUNT_ACTION = "android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS";
    private static final String ACCOUNT_PACKAGE = "com.xiaomi.account";

    private static final float TITLE_SP = 19f;
    private static final float SUBTITLE_SP = 13.5f;

    /**
     * Refreshes and the delayed fallback timer are posted here, so view updates run on the main
     * thread whatever thread the hooked callback runs on.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak keys let a dead activity be collected, and a Binding holds only weak view references,
     * so this map never keeps views alive.
     */
    private static final WeakHashMap<Activity, Binding> CARDS = new WeakHashMap<>();
    /**
     * Maps each activity to the account utilities object it subscribed to, used later to resume,
     * unregister or destroy that subscription.
     */
    private static final WeakHashMap<Activity, Object> SUBSCRIPTIONS = new WeakHashMap<>();
    private static final Typeface NAME_FACE = Typeface.create("sans-serif-medium", Typeface.NORMAL);
    /**
     * The utilities instance this class initialised itself; onDestroy destroys only this one, and
     * only when the closing activity is its sole listener.
     */
    private static Object ownedUtils;
    /**
     * observedAccount and lastAccountKey remember the account from the previous successful lookup;
     * when the key changes after that, awaitNativeUpdate is set so the utilities are not read
     * until a native update callback arrives.
     */
    private static boolean observedAccount;
    private static boolean awaitNativeUpdate;
    private static String lastAccountKey;

    /**
     * Clips the avatar to a circle sized by the view's smaller side, anchored at the top-left; a
     * zero-sized view gets no oval.
     */
    private static final ViewOutlineProvider CIRCLE = new ViewOutlineProvider() {
        @Override public void getOutline(View view, Outline outline) {
            int side = Math.min(view.getWidth(), view.getHeight());
            if (side > 0) outline.setOval(0, 0, side, side);
        }
    };

    /**
     * Looks up a view id by name in the Settings package; 0 means the resource is absent, which
     * callers treat as unsupported.
     */
    private static int id(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", SETTINGS);
    }

    /**
     * A header counts as the account tile only when its id field is a Number equal to the resolved
     * id; if the resource is missing (0), nothing matches, so a header with id 0 is never taken
     * for it.
     */
    static boolean isAccountTile(Context context, Object header) {
        int accountId = id(context, "mi_account_settings");
        Object id = HeaderData.field(header, "id");
        return accountId != 0 && id instanceof Number && ((Number) id).longValue() == accountId;
    }

    /**
     * Leaves one account item alone in group 0 at slot 0. It prefers an existing account tile,
     * then the cloud item whose intent opens the account sync screen (given the account id), then
     * a newly built header when the device allows it. Any exception is swallowed so the Settings
     * list still loads.
     */
    static void placeFirst(Activity activity, List<HeaderData.Item> items) {
        try {
            int accountId = id(activity, "mi_account_settings");
            if (accountId == 0) return;

            HeaderData.Item account = null;
            HeaderData.Item nativeAccount = null;
            for (HeaderData.Item item : items) {
                if (isAccountTile(activity, item.header)) {
                    account = item;
                } else if ("micloud_settings".equals(item.idName)
                        && isNativeAccountIntent(HeaderData.field(item.header, "intent"))) {
                    nativeAccount = item;
                }
            }
            if (account == null && nativeAccount != null) {
                // If the id cannot be written, the item would not be recognised as the account
                // tile later, so the method stops here.
                if (!HeaderData.setLongField(nativeAccount.header, "id", accountId)) return;
                account = nativeAccount;
            } else if (account == null) {
                account = createIfSupported(activity, accountId);
                if (account == null) return;
                items.add(account);
            }
            // When a real tile and the cloud item both exist, the cloud item is dropped so the
            // account entry appears only once.
            if (nativeAccount != null && nativeAccount != account) items.remove(nativeAccount);
            account.idName = "mi_account_settings";
            account.group = 0;
            account.slot = 0;
            // The title is literal text chosen by locale, and titleRes is zeroed so the header
            // carries only that string.
            String title = isRussian(activity) ? "Аккаунт Xiaomi" : "Xiaomi Account";
            HeaderData.setField(account.header, "title", title);
            HeaderData.setIntField(account.header, "titleRes", 0);

            // Every other item that was in group 0 moves to group 9, leaving the card alone in the
            // first group.
            for (HeaderData.Item item : items) {
                if (item != account && item.group == 0) item.group = 9;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches the account sync action aimed at the account package, either by explicit package or
     * by component; non-Intent values, including null, return false.
     */
    private static boolean isNativeAccountIntent(Object value) {
        if (!(value instanceof Intent)) return false;
        Intent intent = (Intent) value;
        return ACCOUNT_ACTION.equals(intent.getAction()) && (ACCOUNT_PACKAGE.equals(intent.getPackage())
                || intent.getComponent() != null && ACCOUNT_PACKAGE.equals(intent.getComponent().getPackageName()));
    }

    /**
     * Builds a header only for the system user without the account-modification restriction, and
     * only when every vendor check returns exactly Boolean.FALSE; a null or non-Boolean result
     * counts as not allowed. Reflection failures propagate to placeFirst, which swallows them.
     */
    private static HeaderData.Item createIfSupported(Activity activity, int accountId)
            throws ReflectiveOperationException {
        UserManager userManager = activity.getSystemService(UserManager.class);
        if (userManager == null || !userManager.isSystemUser()
                || userManager.hasUserRestriction(UserManager.DISALLOW_MODIFY_ACCOUNTS)) return null;

        Class<?> miuiUtils = Class.forName("com.android.settings.MiuiUtils", false, activity.getClassLoader());
        if (Boolean.FALSE.equals(miuiUtils.getMethod("isMaintenanceMode", Context.class).invoke(null, activity))
                && Boolean.FALSE.equals(miuiUtils.getMethod("isDeviceManaged", Context.class).invoke(null, activity))
                && Boolean.FALSE.equals(miuiUtils.getMethod("isDeviceFinanceOwner", Context.class).invoke(null, activity))
                && Boolean.FALSE.equals(miuiUtils.getMethod("notAllowRemoveXiaoMiAccount").invoke(null))) {
            Intent intent = new Intent(ACCOUNT_ACTION).setPackage(ACCOUNT_PACKAGE);
            // If no activity resolves the intent, the tile would lead nowhere, so none is created.
            if (activity.getPackageManager().resolveActivity(intent, 0) == null) return null;
            Object header = Class.forName(
                    "com.android.settingslib.miuisettings.preference.PreferenceActivity$Header",
                    false,
                    activity.getClassLoader()
            ).getDeclaredConstructor().newInstance();
            if (!HeaderData.setLongField(header, "id", accountId)
                    || !HeaderData.setField(header, "intent", intent)) return null;
            Bundle extras = new Bundle();
            extras.putString("account_type", "com.xiaomi");
            HeaderData.setField(header, "extras", extras);
            HeaderData.Item item = new HeaderData.Item();
            item.header = header;
            return item;
        }
        return null;
    }

    /**
     * Installs nothing when the host Settings activity class is absent from this loader.
     */
    static void install(ClassLoader loader) {
        Class<?> host = XposedHelpers.findClassIfExists(SETTINGS + ".MiuiSettings", loader);
        if (host == null) return;
        // A native account update refreshes with nativeChange set, which clears awaitNativeUpdate
        // and lets the name be stored in the snapshot.
        XposedBridge.hookAllMethods(host, "onXiaomiAccountUpdate", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                Activity activity = (Activity) param.thisObject;
                MAIN.post(new Runnable() {
                    @Override public void run() {
                        refresh(activity, true);
                    }
                });
            }
        });
        XposedBridge.hookAllMethods(host, "onResume", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam param) {
                Activity activity = (Activity) param.thisObject;
                // Only activities already bound to a card refresh on resume; after that their
                // subscription, if any, is resumed.
                if (!CARDS.containsKey(activity)) return;
                refresh(activity, false);
                Object utils = SUBSCRIPTIONS.get(activity);
                if (utils == null) return;
                try {
                    XposedHelpers.callMethod(utils, "resume", activity);
                } catch (Throwable ignored) {
                }
            }
        });
        XposedBridge.hookAllMethods(host, "onDestroy", new XC_MethodHook() {
            // The shared utilities are destroyed only if this class created them and the closing
            // activity is the single entry in their listener list; otherwise only this activity is
            // unregistered, so other listeners keep working.
            @Override protected void beforeHookedMethod(MethodHookParam param) {
                Activity activity = (Activity) param.thisObject;
                CARDS.remove(activity);
                Object utils = SUBSCRIPTIONS.remove(activity);
                if (utils == null) return;
                try {
                    Object listeners = HeaderData.field(utils, "mListerList");
                    if (utils == ownedUtils && listeners instanceof List
                            && ((List<?>) listeners).size() == 1 && ((List<?>) listeners).contains(activity)) {
                        ownedUtils = null;
                        XposedHelpers.callMethod(utils, "destroy", activity);
                    } else {
                        XposedHelpers.callMethod(utils, "unRegisterAccountChangeLister", activity);
                    }
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * The holder supplies the icon, title, summary and value views, and the adapter's enclosing
     * instance must be an Activity. A new Binding replaces the old one when the icon view differs,
     * meaning the row now uses other views. Account-change subscription happens once per activity,
     * only when IS_INTERNATIONAL_BUILD is true and the activity implements the listener interface.
     */
    static void bind(Object adapter, Object holder) {
        Object owner = HeaderData.field(adapter, "this$0");
        if (!(owner instanceof Activity)) return;
        Activity activity = (Activity) owner;
        Binding binding = CARDS.get(activity);
        if (binding == null || binding.icon.get() != HeaderData.field(holder, "icon")) {
            CARDS.put(activity, new Binding(holder));
        }
        refresh(activity, false);
        if (SUBSCRIPTIONS.containsKey(activity)) return;

        try {
            Class<?> build = Class.forName("miui.os.Build", false, activity.getClassLoader());
            if (!build.getField("IS_INTERNATIONAL_BUILD").getBoolean(null)) return;
            Object utils = utils(activity);
            if (utils == null) return;
            Class<?> listener = Class.forName(UTILS + "$UpdateAccountListener", false, activity.getClassLoader());
            if (!listener.isInstance(activity)) return;
            // If the utilities have no account thread yet, this class initialises them and records
            // ownership so onDestroy may destroy them; otherwise it only adds the activity as
            // another listener.
            if (HeaderData.field(utils, "mXiaomiAccountThread") == null) {
                XposedHelpers.callMethod(utils, "init", activity);
                ownedUtils = utils;
            } else {
                XposedHelpers.callMethod(utils, "registerAccountChangeLister", activity);
            }
            SUBSCRIPTIONS.put(activity, utils);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Returns the vendor utilities singleton, or null when that class is absent from the
     * activity's loader.
     */
    private static Object utils(Activity activity) {
        Class<?> utils = XposedHelpers.findClassIfExists(UTILS, activity.getClassLoader());
        return utils == null ? null : XposedHelpers.callStaticMethod(utils, "getInstance", activity);
    }

    /**
     * Checks only the first locale in the configuration's list.
     */
    private static boolean isRussian(Context context) {
        return "ru".equals(context.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    /**
     * Reads the account state and redraws the bound card; nativeChange is true only from the
     * account-update hook. It returns early for finishing activities, missing bindings or
     * collected views, so late posted runnables do nothing harmful.
     */
    private static void refresh(final Activity activity, boolean nativeChange) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final Binding binding = CARDS.get(activity);
        if (binding == null) return;

        TextView title = binding.title.get();
        TextView summary = binding.summary.get();
        ImageView icon = binding.icon.get();
        if (title == null || summary == null || icon == null) return;

        // signedIn stays null when the account lookup throws, which leaves the shared flags
        // untouched and gives an empty status line.
        Boolean signedIn = null;
        String accountName = null;
        String rawName = null;
        String key;
        try {
            Account[] accounts = AccountManager.get(activity).getAccountsByType("com.xiaomi");
            signedIn = accounts.length > 0;
            if (signedIn) {
                accountName = accounts[0].name;
                key = AccountSnapshot.key(accountName);
            } else {
                key = null;
            }
        } catch (Throwable ignored) {
            key = null;
        }
        final String accountKey = key;
        Context appContext = activity.getApplicationContext();

        if (signedIn != null) {
            // Example: one lookup sees key A and a later one sees key B, or null after sign-out.
            // Since an account was already observed and the keys differ, awaitNativeUpdate is set
            // and the utilities are skipped until the update hook runs.
            if (observedAccount && !Objects.equals(lastAccountKey, accountKey)) awaitNativeUpdate = true;
            observedAccount = true;
            lastAccountKey = accountKey;
            if (!signedIn) AccountSnapshot.clear(appContext);
        }
        if (Boolean.TRUE.equals(signedIn)) {
            // A new account key restarts the fallback timer, so the title stays empty until a name
            // is known or 2800 ms pass. The runnable checks that the same Binding and key are
            // still current, so timers from a replaced card or an earlier account do nothing.
            if (!Objects.equals(binding.accountKey, accountKey)) {
                binding.accountKey = accountKey;
                binding.fallbackAllowed = false;
                MAIN.postDelayed(new Runnable() {
                    @Override public void run() {
                        // After a grace period, let the title fall back if this account still has no name.
                        if (CARDS.get(activity) == binding && Objects.equals(binding.accountKey, accountKey)) {
                            binding.fallbackAllowed = true;
                            refresh(activity, false);
                        }
                    }
                }, 2800);
            }
            // The callback passed to select re-runs refresh for this activity.
            AccountSnapshot.select(appContext, accountKey, new Runnable() {
                @Override public void run() {
                    refresh(activity, false);
                }
            });
        } else {
            // Signed out or unknown: forgetting the key makes a later sign-in start a fresh timer.
            binding.accountKey = null;
            binding.fallbackAllowed = false;
        }
        String name = null;
        Bitmap avatar = null;
        if (Boolean.TRUE.equals(signedIn)) {
            // The native update ends the wait, so the utilities are read again within this same
            // call.
            if (nativeChange) awaitNativeUpdate = false;
            try {
                if (!awaitNativeUpdate) {
                    Object utils = utils(activity);
                    if (utils != null) {
                        Object value = XposedHelpers.callMethod(utils, "getXiaoAccountName");
                        rawName = value instanceof String ? (String) value : null;
                        name = AccountPresentation.displayName(rawName, accountName);
                        Object bitmap = XposedHelpers.callMethod(utils, "getXiaomiAccountAvatar");
                        // Recycled bitmaps are rejected because drawing one throws.
                        avatar = bitmap instanceof Bitmap && !((Bitmap) bitmap).isRecycled() ? (Bitmap) bitmap : null;
                    }
                }
            } catch (Throwable ignored) {
                avatar = null;
            }

            // Values from the utilities win; the in-memory snapshot for this key fills whichever
            // of name or avatar is still missing. The snapshot is written only on a native update
            // that produced a name.
            AccountSnapshot.Entry cached = AccountSnapshot.memory(accountKey);
            if (name == null && cached != null) name = cached.name;
            if (avatar == null && cached != null) avatar = cached.avatar;
            if (nativeChange && name != null) AccountSnapshot.remember(appContext, accountKey, name, avatar);
        }

        boolean ru = isRussian(activity);
        applyTypography(title, summary);
        // Fallback is allowed at once when there is no key, otherwise only after the timer has
        // fired.
        setTextIfChanged(title, AccountPresentation.visibleTitle(ru, signedIn, name, accountName,
                accountKey == null || binding.fallbackAllowed));

        String status;
        if (Boolean.TRUE.equals(signedIn)) {
            status = ru ? "Аккаунт Xiaomi · Xiaomi Cloud" : "Xiaomi Account · Xiaomi Cloud";
        } else if (Boolean.FALSE.equals(signedIn)) {
            status = "Xiaomi Cloud";
        } else {
            status = "";
        }
        setTextIfChanged(summary, status);
        // An empty status, from a failed lookup, hides the summary line rather than leaving a
        // blank gap.
        int statusVisibility = status.isEmpty() ? View.GONE : View.VISIBLE;
        if (summary.getVisibility() != statusVisibility) summary.setVisibility(statusVisibility);
        TextView value = binding.value.get();
        // The value view is always hidden on the card.
        if (value != null) value.setVisibility(View.GONE);

        // Forces a 56 dp square icon; layout params are reassigned only when the size differs,
        // avoiding a needless layout request.
        ViewGroup.LayoutParams params = icon.getLayoutParams();
        if (params != null) {
            int size = dp(activity, 56);
            if (params.width != size || params.height != size) {
                params.width = params.height = size;
                icon.setLayoutParams(params);
            }
        }
        icon.setOutlineProvider(CIRCLE);
        icon.setClipToOutline(true);
        icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
        icon.setVisibility(View.VISIBLE);
        icon.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (avatar != null) {
            icon.setImageBitmap(avatar);
        } else {
            // Without an avatar, the Settings drawable is used when it exists, otherwise a
            // platform icon.
            int fallback = activity.getResources().getIdentifier("ic_account_avatar", "drawable", SETTINGS);
            if (fallback != 0) icon.setImageResource(fallback);
            else icon.setImageResource(android.R.drawable.ic_menu_myplaces);
        }

        // The row grows to at least 86 dp but keeps any larger minimum it already had.
        View row = icon.getParent() instanceof View ? (View) icon.getParent() : null;
        if (row != null) row.setMinimumHeight(Math.max(row.getMinimumHeight(), dp(activity, 86)));
    }

    /**
     * Each setter runs only when the value differs, because refresh runs on every bind and resume.
     */
    private static void applyTypography(TextView title, TextView summary) {
        fixedSp(title, TITLE_SP);
        if (!NAME_FACE.equals(title.getTypeface())) title.setTypeface(NAME_FACE);
        if (title.getVisibility() != View.VISIBLE) title.setVisibility(View.VISIBLE);
        if (title.getMaxLines() != 1) title.setMaxLines(1);
        if (title.getEllipsize() != TextUtils.TruncateAt.END) title.setEllipsize(TextUtils.TruncateAt.END);

        fixedSp(summary, SUBTITLE_SP);
        if (summary.getMaxLines() != 2) summary.setMaxLines(2);
        if (summary.getEllipsize() != TextUtils.TruncateAt.END) summary.setEllipsize(TextUtils.TruncateAt.END);
    }

    /**
     * Autosizing is switched off first because it would override a fixed size, then sp is
     * converted with the current display metrics. Example: 19 sp at a scaled density of 3 is 57
     * px, applied only if the current size differs by more than 0.05 px.
     */
    private static void fixedSp(TextView text, float size) {
        if (text.getAutoSizeTextType() != TextView.AUTO_SIZE_TEXT_TYPE_NONE) {
            text.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_NONE);
        }
        float pixels = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP,
                size,
                text.getResources().getDisplayMetrics()
        );
        if (Math.abs(text.getTextSize() - pixels) > 0.05f) text.setTextSize(TypedValue.COMPLEX_UNIT_PX, pixels);
    }

    /**
     * TextUtils.equals compares character content, so an unchanged string skips setText.
     */
    private static void setTextIfChanged(TextView text, String value) {
        if (!TextUtils.equals(text.getText(), value)) text.setText(value);
    }

    /**
     * Rounds to the nearest pixel; 56 dp at density 2.75 is 154 px.
     */
    private static int dp(Context context, int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Weak references to the row's views plus per-card state: the account key the fallback timer
     * belongs to and whether the title may fall back yet.
     */
    private static final class Binding {
        final WeakReference<ImageView> icon;
        final WeakReference<TextView> title;
        final WeakReference<TextView> summary;
        final WeakReference<TextView> value;
        String accountKey;
        boolean fallbackAllowed;

        /**
         * Null fields give empty references, which refresh treats as an unbound card.
         */
        Binding(Object holder) {
            this.icon = new WeakReference<>((ImageView) HeaderData.field(holder, "icon"));
            this.title = new WeakReference<>((TextView) HeaderData.field(holder, "title"));
            this.summary = new WeakReference<>((TextView) HeaderData.field(holder, "summary"));
            this.value = new WeakReference<>((TextView) HeaderData.field(holder, "value"));
        }
    }
}
