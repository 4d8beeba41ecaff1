/*
 * The start. Does the host's part under Robolectric: installs the module as its own package,
 * registers the apps the module looks for, reads assets/xposed_init and calls that class for
 * com.android.settings as the Xposed framework does. Then it opens the stand-in Settings pages and
 * the module's own screen, prints what each page shows and writes a PNG of each under
 * target/example/.
 */
package io.github.torratia.settingslayout;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Fragment;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.settings.MiuiSettings;
import com.android.settings.MiuiWirelessSettings;
import com.android.settings.SettingsActivity;
import com.android.settings.SettingsPreferenceFragment;
import com.android.settings.accounts.XiaomiAccountUtils;
import com.android.settings.device.MiuiMyDeviceSettings;
import com.android.settingslib.miuisettings.preference.Preference;
import com.android.settingslib.miuisettings.preference.PreferenceScreen;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XposedHelpers;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import miuix.core.util.MiuiBlurUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    static final String MODULE_PKG = "io.github.torratia.settingslayout";

    /** The host's part: the module package, the other apps, and the framework's load call. */
    public static void host() throws Throwable {
        // The shadowed package manager lets the test install packages and add activities or
        // services directly, with no APK behind them.
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        // The module's package info gets a source dir of target/module.ap_, made absolute against
        // the working directory, so any code that reads the module's sourceDir is pointed at that
        // file.
        PackageInfo module = new PackageInfo();
        module.packageName = MODULE_PKG;
        module.applicationInfo = new ApplicationInfo();
        module.applicationInfo.packageName = MODULE_PKG;
        module.applicationInfo.sourceDir = new File("target/module.ap_").getAbsolutePath();
        // publicSourceDir is given the same path, so either field leads to the same file.
        module.applicationInfo.publicSourceDir = module.applicationInfo.sourceDir;
        pm.installPackage(module);
        // Each call gives the shadowed package manager one activity component; those with an
        // action also get a matching intent filter, so an implicit intent for that action resolves
        // to the component.
        registerApp(pm, "com.android.camera", "com.android.camera.CameraPreferenceActivity", null);
        registerApp(pm, "com.android.quicksearchbox",
                "com.android.quicksearchbox.preferences.SearchSettingsPreferenceActivity", null);
        registerApp(pm, "com.android.updater", "com.android.updater.MainActivity", null);
        registerApp(pm, "com.miui.cloudservice", "com.miui.cloudservice.ui.MiCloudMainActivity",
                "com.xiaomi.action.MICLOUD_MAIN");
        registerApp(pm, "com.milink.service", "com.milink.service.MirrorSettingsActivity",
                "miui.intent.action.MIRROR_SETTING");
        registerApp(pm, "com.xiaomi.account", "com.xiaomi.account.ui.AccountSettingsActivity",
                "android.settings.XIAOMI_ACCOUNT_SYNC_SETTINGS");
        // Settings itself is registered too, so an intent for the zen-mode settings action
        // resolves to its zen-mode activity.
        registerApp(pm, "com.android.settings", "com.android.settings.Settings$ZenModeSettingsActivity",
                "android.settings.ZEN_MODE_SETTINGS");

        // The load call comes last, after every package above is registered, so any package or
        // intent lookup made while the hook installs already sees them.
        load("com.android.settings");
    }

    /** The framework's load call: the class named in assets/xposed_init, called for one package. */
    static void load(String pkg) throws Throwable {
        // The path is relative to the working directory. The whole file, trimmed, is taken as one
        // class name, so a trailing newline does no harm.
        String entry = new String(Files.readAllBytes(Paths.get("src/main/assets/xposed_init"))).trim();
        // Only packageName and classLoader are filled in; the other fields of the parameter keep
        // their defaults.
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = pkg;
        // The application's class loader serves both as the parameter's loader and as the loader
        // for the entry class, so the module and the Settings classes it hooks come from one
        // loader.
        param.classLoader = RuntimeEnvironment.getApplication().getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(entry, true, param.classLoader)
                .getDeclaredConstructor().newInstance()).handleLoadPackage(param);
    }

    /** Registers an activity; with an action, an intent filter for it too. */
    static void registerApp(ShadowPackageManager pm, String pkg, String cls, String action) {
        ComponentName component = new ComponentName(pkg, cls);
        // If the component is already present it is not added a second time.
        pm.addActivityIfNotPresent(component);
        if (action != null) {
            IntentFilter filter = new IntentFilter(action);
            // The DEFAULT category is required for an activity to match an implicit intent in
            // startActivity or resolveActivity, so without it these actions would not resolve.
            filter.addCategory("android.intent.category.DEFAULT");
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** Draws the activity's window into target/example/NAME.png. */
    static void snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        // The decor view's current size is used, so the activity must already be laid out.
        // Bitmap.createBitmap throws IllegalArgumentException on a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // Drawing the decor view onto a canvas backed by the bitmap produces real pixels only
        // because the class runs in NATIVE graphics mode.
        root.draw(new Canvas(bitmap));
        File out = new File("target/example/" + name + ".png");
        // This creates target/example when it is missing; the boolean result is ignored.
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out);
    }

    /**
     * This runs before every test. Robolectric gives each test a fresh application, so the
     * install, the registrations and the module's load call have to be repeated each time.
     */
    @Before
    public void load() throws Throwable {
        host();
    }

    @Test
    public void moduleScreen() throws Exception {
        // The module screen is built as a new activity twice and its buttons are printed both
        // times; module.png is written only for the first opening.
        for (int open = 1; open <= 2; open++) {
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            System.out.println("== module screen, opened " + (open == 1 ? "first" : "again"));
            printButtons(screen.getWindow().getDecorView());
            if (open == 1) snapshot(screen, "module");
        }
    }

    /**
     * A depth-first walk that prints every Button's text in child order; ViewGroups are descended
     * into.
     */
    private static void printButtons(View view) {
        if (view instanceof Button) System.out.println("  button: " + ((Button) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printButtons(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * Opens a sub-page activity titled TITLE whose base fragment shows ROWS, resumed and shown, with its
     * posted work run (the module's late top-bar passes included).
     */
    static <T extends SettingsActivity> ActivityController<T> openSubPage(Class<T> page, String title,
                                                                          String... rows) {
        // The row titles go into an arguments bundle under ARG_ROWS, and that bundle rides in the
        // intent as the fragment-arguments extra beside the title.
        Bundle args = new Bundle();
        args.putStringArray(SettingsPreferenceFragment.ARG_ROWS, rows);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), page)
                .putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT_TITLE, title)
                .putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT_ARGUMENTS, args);
        // setup() takes the activity through create, start, post-create, resume and visible.
        ActivityController<T> controller = Robolectric.buildActivity(page, intent).setup();
        // The main looper is paused under Robolectric. idleFor advances its clock by four seconds
        // and runs every task that falls due in that span, so delayed passes posted up to 4 s
        // ahead have run before the controller is returned.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return controller;
    }

    /** A private static field of a class, read for printing and checks. */
    static Object staticField(Class<?> cls, String name) throws Exception {
        // getDeclaredField finds only fields declared on cls itself, not inherited ones, and
        // throws NoSuchFieldException otherwise. get(null) works only because the field is static.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void subPage() throws Exception {
        // Ten row titles under one page title; each title becomes one row of the base fragment.
        SettingsActivity page = openSubPage(SettingsActivity.class, "通用", "关于本机", "软件更新",
                "语言与输入法", "日期和时间", "车载", "隔空投送", "备份与恢复", "字体", "键盘", "重置").get();
        // The base fragment is the one in the main_content container.
        SettingsPreferenceFragment fragment = (SettingsPreferenceFragment) page.getFragmentManager()
                .findFragmentById(com.android.settings.R.id.main_content);
        View list = fragment.getListView();
        ViewGroup bar = page.findViewById(com.android.settings.R.id.action_bar_container);
        System.out.println("== sub-page " + page.getTitle());
        // The intro card is looked for by tag among the list's siblings, under the list's parent.
        ViewGroup card = ((ViewGroup) list.getParent()).findViewWithTag("ios_intro_card");
        // Children 1 and 2 of the card are read as its two text lines; child 0 is not printed.
        System.out.println("intro card: " + (card == null ? "none" : ((TextView) card.getChildAt(1)).getText()
                + " / " + ((TextView) card.getChildAt(2)).getText() + " (" + card.getHeight() + " px high)"));
        View compact = (View) UiTweaks.findOfType(page.getSupportActionBar(), "CollapseTitle", 4);
        System.out.println("compact title: " + UiTweaks.call(compact, "getTitle") + ", visible "
                + (compact.getVisibility() == View.VISIBLE) + "; expand title visible "
                + (page.getSupportActionBar().getExpandTitle().getVisibility() == View.VISIBLE));
        View overlay = bar.findViewWithTag("ios_title_overlay");
        System.out.println("overlay title: " + (overlay == null ? "none" : ((TextView) overlay).getText()));
        // Integer.toHexString drops leading zeros, so an ARGB of 0x0AFFFFFF prints as affffff. The
        // cast throws ClassCastException if the bar's background is not a ColorDrawable.
        System.out.println("top bar: colour #" + Integer.toHexString(((ColorDrawable) bar.getBackground()).getColor())
                + ", " + bar.getHeight() + " px high, overlay mode " + UiTweaks.call(bar.getParent(), "isInOverlayMode")
                + ", blur " + ((Map<?, ?>) staticField(MiuiBlurUtils.class, "BLURRED")).get(bar) + " px");
        // Two reflective reads in a row: first the fragment's mNestedHeaderLayout, then that
        // object's mBlurUiHelper.
        Object helper = HeaderData.field(HeaderData.field(fragment, "mNestedHeaderLayout"), "mBlurUiHelper");
        System.out.println("header blur: radius " + HeaderData.field(helper, "mBlurRadius") + ", drawn with "
                + HeaderData.field(helper, "mBlurEffect"));
        // The list's own top padding and the first row's top padding are printed side by side.
        System.out.println("list padding: " + list.getPaddingTop() + " px (card), rows "
                + ((ViewGroup) list).getChildAt(0).getPaddingTop() + " px (bar)");
        // The divider is printed once at the top, before any scrolling, as the baseline for the
        // check after the scroll.
        System.out.println("divider at the top: " + divider(bar));
        // Scrolls 400 px, then lets one second of posted work run before the divider and the
        // card's translation are read again.
        scroll(list, 400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        System.out.println("scrolled 400 px: divider " + divider(bar) + ", card moved " + card.getTranslationY());
        // Scrolling back to 0 before the snapshot makes subpage.png show the page at its top.
        scroll(list, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        snapshot(page, "subpage");
    }

    /**
     * Scrolls the list to Y and tells the window's scroll listeners, as a drawn frame would (this
     * host draws no frames to a surface).
     */
    static void scroll(View list, int y) {
        list.scrollTo(0, y);
        // dispatchOnScrollChanged is not public API, so XposedHelpers.callMethod looks it up by
        // name through reflection. Without this call no OnScrollChangedListener would hear of the
        // scroll.
        XposedHelpers.callMethod(list.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** The top bar's divider line: its bounds, empty when hidden. */
    static String divider(View bar) throws Exception {
        // UiTweaks's DIVIDERS map is keyed by the bar's parent, not the bar. The result is "none"
        // with no entry, "hidden" when the bounds are empty, and otherwise "shown" followed by the
        // bounds in Rect's toString form, such as Rect(0, 100 - 720, 102).
        Drawable line = (Drawable) ((Map<?, ?>) staticField(UiTweaks.class, "DIVIDERS")).get(bar.getParent());
        return line == null ? "none" : line.getBounds().isEmpty() ? "hidden" : "shown " + line.getBounds();
    }

    /** Opens a sub-page activity titled TITLE showing the fragment PAGE, resumed and shown. */
    static ActivityController<SettingsActivity> openPage(Class<? extends Fragment> page, String title) {
        // The fragment is chosen by its class name in EXTRA_SHOW_FRAGMENT; unlike openSubPage, no
        // arguments bundle is sent.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class)
                .putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT, page.getName())
                .putExtra(SettingsActivity.EXTRA_SHOW_FRAGMENT_TITLE, title);
        ActivityController<SettingsActivity> controller =
                Robolectric.buildActivity(SettingsActivity.class, intent).setup();
        // Same four-second idle as openSubPage, so delayed work has run before the page is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        return controller;
    }

    /** The fragment a sub-page activity shows. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(Activity page) {
        // The cast is unchecked. The caller's T decides the type, and a mismatch shows up as
        // ClassCastException where the caller uses the result.
        return (T) page.getFragmentManager().findFragmentById(com.android.settings.R.id.main_content);
    }

    /** Prints the page's rows: class, title, key, layout and the fragment a row opens. */
    static void printRows(Activity page, PreferenceScreen screen) {
        System.out.println("== " + page.getTitle() + ": " + screen.getPreferenceCount() + " rows");
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            Preference row = screen.getPreference(i);
            // getResourceEntryName throws Resources.NotFoundException when a row's layout id is
            // not a known resource.
            System.out.println("  " + row.getClass().getSimpleName() + " " + row.getTitle() + " [key " + row.getKey()
                    + ", layout " + page.getResources().getResourceEntryName(row.getLayoutResource())
                    + (row.getFragment() == null ? "" : ", opens " + row.getFragment()) + "]");
        }
    }

    /** Taps the row titled TITLE on the sub-page PAGE; returns the intent the tap started, or null. */
    static Intent tapRow(Activity page, String title) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches any view whose text contains the title, ignoring case, so a
        // row whose title includes TITLE can match too. get(0) takes the first match in traversal
        // order and throws if there is none.
        HostExample.<SettingsPreferenceFragment>shown(page).getListView()
                .findViewsWithText(found, title, View.FIND_VIEWS_WITH_TEXT);
        ((View) found.get(0).getParent()).performClick();
        // getNextStartedActivity returns the oldest started intent not yet taken and removes it
        // from the queue; it returns null when nothing was started.
        return shadowOf(page).getNextStartedActivity();
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void wirelessPage() throws Exception {
        // The wireless page is opened with its fragment class and its title.
        SettingsActivity page = openPage(MiuiWirelessSettings.class, "连接与共享").get();
        // Its rows are read from the shown fragment's preference screen.
        printRows(page, HostExample.<MiuiWirelessSettings>shown(page).getPreferenceScreen());
        snapshot(page, "wireless");
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void aboutPage() throws Exception {
        ActivityController<SettingsActivity> controller = openPage(MiuiMyDeviceSettings.class, "我的设备");
        // Pausing and resuming again means onResume has run twice before the rows are printed.
        controller.pause().resume();
        SettingsActivity page = controller.get();
        System.out.println("(resumed twice)");
        printRows(page, HostExample.<MiuiMyDeviceSettings>shown(page).getPreferenceScreen());
        System.out.println("intro card: "
                + (page.getWindow().getDecorView().findViewWithTag("ios_intro_card") == null ? "none" : "shown"));
        snapshot(page, "about");
        // Tapping the row returns the intent the tap started, or null when it started none.
        Intent opened = tapRow(page, "通用");
        if (opened == null) {
            System.out.println("tapped 通用: nothing opened");
            return;
        }
        // The host starts the sub-page the tap asked for.
        SettingsActivity general = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        System.out.println("tapped 通用: opened " + opened.getComponent().getShortClassName() + " showing "
                + shown(general).getClass().getName() + ", titled " + general.getTitle() + ", intro card "
                + (general.getWindow().getDecorView().findViewWithTag("ios_intro_card") == null ? "none" : "shown"));
    }

    /** The home page: every row in order with its group, title, badge and widget; home.png. */
    @Test
    @Config(qualifiers = "w360dp-h2200dp")
    public void homePage() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Device state the home cards show: a pending system update and a connected headset (the
        // module's fake-headset setting).
        Settings.Global.putString(app.getContentResolver(), "miui_new_version", "OS2.0.208.0");
        Settings.Global.putString(app.getContentResolver(), "ilayout_fake_headset", "AirPods Pro");
        Activity home = Robolectric.buildActivity(com.android.settings.MiuiSettings.class).setup().get();
        // idle() runs only the tasks already due; unlike idleFor it does not advance the clock.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== home");
        printHome(home);
        snapshot(home, "home");
        // A finger tap on the airplane switch: the row's GlassToggle and the global flag both turn on.
        View toggle = home.getWindow().getDecorView().findViewWithTag("ilayout_airplane_switch");
        // A DOWN followed by an UP at the toggle's centre makes one finger tap. The coordinates
        // are in the toggle's own space because the events go straight to it.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The arguments are down time, event time, action, x, y and meta state; both times are
            // 0.
            MotionEvent event = MotionEvent.obtain(0, 0, action, toggle.getWidth() / 2f, toggle.getHeight() / 2f, 0);
            toggle.dispatchTouchEvent(event);
            event.recycle();
        }
        // The airplane setting is read with a default of 0. get(0) takes the first broadcast sent
        // and throws if none was sent.
        System.out.println("tapped the airplane switch: switch " + (((GlassToggle) toggle).isChecked() ? "on" : "off")
                + ", airplane_mode_on " + Settings.Global.getInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0)
                + ", broadcast " + shadowOf((android.app.Application) app).getBroadcastIntents().get(0).getAction());
    }

    /** Prints the home rows: position, group, title, badge, value or switch, and where a card ends. */
    static void printHome(Activity home) {
        // The home fragment sits in the android.R.id.content container.
        Object fragment = home.getFragmentManager().findFragmentById(android.R.id.content);
        ViewGroup list = (ViewGroup) HeaderData.field(fragment, "mListView");
        // Child i is paired with header i, which holds only while the list's first attached child
        // shows the first header.
        List<Object> headers = HeaderData.readHeaders(fragment);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // %2d pads the position to two places: position 3, group 2 and title T give " 3  group
            // 2  T".
            StringBuilder line = new StringBuilder(String.format("%2d  group %d  %s", i,
                    (Integer) HeaderData.field(headers.get(i), "groupId"),
                    ((TextView) row.findViewById(android.R.id.title)).getText()));
            ViewGroup frame = row.findViewById(android.R.id.widget_frame);
            for (int c = 0; c < frame.getChildCount(); c++) {
                View widget = frame.getChildAt(c);
                // Widgets that are not VISIBLE are skipped, so a switch the binder hides is not
                // printed.
                if (widget.getVisibility() != View.VISIBLE) continue;
                // The badge is tested before the TextView branch because it is itself a TextView;
                // the other order would print it as a value.
                if ("ios_update_badge".equals(widget.getTag())) {
                    line.append("  badge ").append(((TextView) widget).getText());
                } else if (widget instanceof TextView) {
                    line.append("  value ").append(((TextView) widget).getText());
                } else if (widget instanceof GlassToggle) {
                    line.append("  switch ").append(((GlassToggle) widget).isChecked() ? "on" : "off");
                } else {
                    line.append("  widget ").append(widget.getClass().getSimpleName());
                }
            }
            // A row without a background is reported as the end of a card.
            if (row.getBackground() == null) line.append("  [card end]");
            System.out.println(line);
        }
    }

    /**
     * The home rows before and 350 ms after a headset output connects (an A2DP output whose Bluetooth
     * device is named Buds 5 Pro): the headset watcher refreshes the list and the card appears;
     * headset.png.
     */
    @Test
    @Config(qualifiers = "w360dp-h2200dp")
    public void headset() throws Exception {
        Activity home = Robolectric.buildActivity(com.android.settings.MiuiSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== home, no headset");
        printHome(home);
        String address = "AC:80:0A:12:34:56";
        // The remote device at this address is given the name Buds 5 Pro.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)).setName("Buds 5 Pro");
        AudioDeviceInfo buds = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP).build();
        // Setting the port's mAddress reflectively gives the audio output the same address as the
        // Bluetooth device above, so a lookup by address finds that name.
        HeaderData.setField(buds.getPort(), "mAddress", address);
        // The true argument also tells the registered audio device callbacks about the new output.
        shadowOf(home.getSystemService(AudioManager.class)).addOutputDevice(buds, true);
        // Advancing 350 ms runs whatever the connection posted within that time before the rows
        // are printed again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        System.out.println("== home, 350 ms after a headset output connected");
        printHome(home);
        snapshot(home, "headset");
    }

    /**
     * Signs in a Xiaomi account (type com.xiaomi) named ID, with the nickname and picture file in
     * the user data the account utilities read; a null one is left out.
     */
    static Account signIn(String id, String nickname, File picture) {
        Bundle data = new Bundle();
        // The user-data keys are skipped for null arguments, so a null nickname or picture leaves
        // its key out entirely.
        if (nickname != null) data.putString("acc_user_name", nickname);
        if (picture != null) data.putString("acc_avatar_file_name", picture.getAbsolutePath());
        Account account = new Account(id, "com.xiaomi");
        // The account is added with no password.
        AccountManager.get(RuntimeEnvironment.getApplication()).addAccountExplicitly(account, null, data);
        return account;
    }

    /**
     * Lets the account utilities answer: their thread reads the account, then the main thread
     * takes the answer and tells the home page (onXiaomiAccountUpdate).
     */
    static void accountAnswer(Activity home) {
        // The utilities' worker thread is read reflectively from the field mXiaomiAccountThread.
        Object thread = HeaderData.field(XiaomiAccountUtils.getInstance(home), "mXiaomiAccountThread");
        // The order matters. The worker's looper is drained first so that the account read runs
        // and posts its answer, then the main looper delivers it; the other way round, the main
        // looper would run before the answer was posted.
        shadowOf(((HandlerThread) thread).getLooper()).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The account card of the home page, signed in with a nickname and a picture; account.png. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void accountCard() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // A 160×160 bitmap filled with one colour is written to the files dir as the account
        // picture.
        Bitmap picture = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xFF5E35B1);
        File file = new File(app.getFilesDir(), "avatar.png");
        try (OutputStream stream = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        // The account is signed in before the home page is built.
        signIn("1234567890", "Ann Lee", file);
        Activity home = Robolectric.buildActivity(MiuiSettings.class).setup().get();
        accountAnswer(home);
        Object fragment = home.getFragmentManager().findFragmentById(android.R.id.content);
        ViewGroup list = (ViewGroup) HeaderData.field(fragment, "mListView");
        List<Object> headers = HeaderData.readHeaders(fragment);
        // The account card is the first row of the home list.
        View card = list.getChildAt(0);
        ImageView avatar = card.findViewById(android.R.id.icon);
        Bitmap shown = ((BitmapDrawable) avatar.getDrawable()).getBitmap();
        System.out.println("== account card (signed in as 1234567890, nickname Ann Lee)");
        System.out.println("title: " + ((TextView) card.findViewById(android.R.id.title)).getText());
        System.out.println("status: " + ((TextView) card.findViewById(android.R.id.summary)).getText());
        // Width in dp is width in px over the density, rounded: 120 px at xhdpi (density 2.0)
        // gives 60 dp.
        System.out.println("avatar: " + avatar.getLayoutParams().width + "x" + avatar.getLayoutParams().height
                + " px (" + Math.round(avatar.getLayoutParams().width / app.getResources().getDisplayMetrics().density)
                + " dp), round " + avatar.getClipToOutline() + ", picture " + shown.getWidth() + "x"
                + shown.getHeight() + " from the account utilities " + (shown == XiaomiAccountUtils.getInstance(home)
                .getXiaomiAccountAvatar()));
        System.out.println("value view shown: "
                + (card.findViewById(com.android.settings.R.id.value).getVisibility() == View.VISIBLE));
        System.out.println("group " + HeaderData.field(headers.get(0), "groupId") + ", next row group "
                + HeaderData.field(headers.get(1), "groupId") + "; row " + card.getHeight() + " px high");
        File saved = new File(app.getCacheDir(), "ios_xiaomi_profile_v1");
        // No looper step is needed here; the loop waits real time for the cache file, at most 200
        // × 10 ms = 2 s, and goes on whether or not the file appeared.
        for (int i = 0; i < 200 && !saved.exists(); i++) Thread.sleep(10);
        System.out.println("snapshot saved: " + saved.exists());
        snapshot(home, "account");
    }

    /** Registers an on-device speech recognition service, so that SpeechRecognizer finds one. */
    static void registerRecognizer() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName service = new ComponentName("com.android.speech", "com.android.speech.OnDeviceRecognizer");
        // A service with an intent filter for RecognitionService.SERVICE_INTERFACE is what a query
        // for recognition services finds.
        pm.addServiceIfNotPresent(service);
        pm.addIntentFilterForService(service, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
    }

    /** The docked search bar on a page, or null. */
    static ViewGroup searchBar(Activity page) {
        // The bar is found by tag under the content view; null when absent.
        return page.findViewById(android.R.id.content).findViewWithTag("ios_bottom_search");
    }

    /** The search bar's mic: the last control on the bar. */
    static View mic(ViewGroup bar) {
        // The bar's last child is taken as the controls group, and its last child as the mic; a
        // cast error follows if the last child is not a ViewGroup.
        ViewGroup controls = (ViewGroup) bar.getChildAt(bar.getChildCount() - 1);
        return controls.getChildAt(controls.getChildCount() - 1);
    }

    /** The recogniser the mic started hears TEXT. */
    static void hear(String text) {
        Bundle results = new Bundle();
        // The result bundle carries a single recognition candidate, TEXT.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        // The latest recogniser is the one created by the mic tap; triggerOnResults hands the
        // bundle to its listener.
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }

    /** The home search: the bar tapped, the search cancelled, then a dictation; search.png. */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void search() throws Exception {
        // The recogniser must be registered before the home page is built.
        registerRecognizer();
        Activity home = Robolectric.buildActivity(com.android.settings.MiuiSettings.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Object fragment = home.getFragmentManager().findFragmentById(android.R.id.content);
        ViewGroup bar = searchBar(home);
        System.out.println("== home search");
        printSearch("opened", fragment, bar);
        // Each step is followed by a one-second idle, so the posted reactions have run before the
        // state is printed.
        bar.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        printSearch("bar tapped, 1 s later", fragment, bar);
        // The search is cancelled through the search_cancel view.
        home.findViewById(com.android.settings.R.id.search_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        printSearch("search cancelled", fragment, bar);
        mic(bar).performClick();
        hear("WLAN");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        printSearch("mic tapped, heard \"WLAN\"", fragment, bar);
        snapshot(home, "search");
    }

    private static void printSearch(String step, Object fragment, View bar) {
        View anchor = (View) HeaderData.field(fragment, "mAnchorView");
        // mSearchInput is null when no search is in progress, which prints as "not searching".
        EditText field = (EditText) HeaderData.field(fragment, "mSearchInput");
        System.out.println(step + ": bar " + (bar.getVisibility() == View.VISIBLE ? "shown" : "hidden")
                + " (" + bar.getWidth() + "x" + bar.getHeight() + " px), search box "
                + (anchor.getVisibility() == View.VISIBLE ? "shown" : "hidden") + ", "
                + (field == null ? "not searching" : "searching, field \"" + field.getText() + "\"")
                + ", list padded " + ((View) HeaderData.field(fragment, "mListView")).getPaddingBottom()
                + " px below");
    }
}
