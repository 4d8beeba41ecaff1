/*
 * The start. Does the host's part under Robolectric: installs the module as its own package,
 * registers the apps the module looks for, reads assets/xposed_init and calls that class for
 * com.android.settings as the Xposed framework does. Then it opens the stand-in Settings pages and
 * the module's own screen, prints what each page shows and writes a PNG of each under
 * target/example/.
 */
package io.github.torratia.settingslayout;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HostExample {
    static final String MODULE_PKG = "io.github.torratia.settingslayout";

    /** The host's part: the module package, the other apps, and the framework's load call. */
    public static void host() throws Throwable {
        Context app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        PackageInfo module = new PackageInfo();
        module.packageName = MODULE_PKG;
        module.applicationInfo = new ApplicationInfo();
        module.applicationInfo.packageName = MODULE_PKG;
        module.applicationInfo.sourceDir = new File("target/module.ap_").getAbsolutePath();
        module.applicationInfo.publicSourceDir = module.applicationInfo.sourceDir;
        pm.installPackage(module);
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
        registerApp(pm, "com.android.settings", "com.android.settings.Settings$ZenModeSettingsActivity",
                "android.settings.ZEN_MODE_SETTINGS");

        String entry = new String(Files.readAllBytes(Paths.get("src/main/assets/xposed_init"))).trim();
        XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
        param.packageName = "com.android.settings";
        param.classLoader = app.getClassLoader();
        ((IXposedHookLoadPackage) Class.forName(entry, true, param.classLoader)
                .getDeclaredConstructor().newInstance()).handleLoadPackage(param);
    }

    /** Registers an activity; with an action, an intent filter for it too. */
    static void registerApp(ShadowPackageManager pm, String pkg, String cls, String action) {
        ComponentName component = new ComponentName(pkg, cls);
        pm.addActivityIfNotPresent(component);
        if (action != null) {
            IntentFilter filter = new IntentFilter(action);
            filter.addCategory("android.intent.category.DEFAULT");
            pm.addIntentFilterForActivity(component, filter);
        }
    }

    /** Draws the activity's window into target/example/NAME.png. */
    static void snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File out = new File("target/example/" + name + ".png");
        out.getParentFile().mkdirs();
        try (OutputStream stream = new FileOutputStream(out)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        System.out.println("wrote " + out);
    }

    @Before
    public void load() throws Throwable {
        host();
    }

    @Test
    public void moduleScreen() throws Exception {
        Activity screen = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        System.out.println("== module screen");
        System.out.println("module string: " + NativeStyle.label(screen, R.string.row_airplane));
        snapshot(screen, "module");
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
        shadowOf(Looper.getMainLooper()).idle();
        Object fragment = home.getFragmentManager().findFragmentById(android.R.id.content);
        ViewGroup list = (ViewGroup) HeaderData.field(fragment, "mListView");
        List<Object> headers = HeaderData.readHeaders(fragment);
        System.out.println("== home");
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            StringBuilder line = new StringBuilder(String.format("%2d  group %d  %s", i,
                    (Integer) HeaderData.field(headers.get(i), "groupId"),
                    ((TextView) row.findViewById(android.R.id.title)).getText()));
            ViewGroup frame = row.findViewById(android.R.id.widget_frame);
            for (int c = 0; c < frame.getChildCount(); c++) {
                View widget = frame.getChildAt(c);
                if (widget.getVisibility() != View.VISIBLE) continue;
                if ("ios_update_badge".equals(widget.getTag())) {
                    line.append("  badge ").append(((TextView) widget).getText());
                } else if (widget instanceof TextView) {
                    line.append("  value ").append(((TextView) widget).getText());
                } else {
                    line.append("  widget ").append(widget.getClass().getSimpleName())
                            .append(Airplane.isOn(home) ? " (on)" : " (off)");
                }
            }
            if (row.getBackground() == null) line.append("  [card end]");
            System.out.println(line);
        }
        snapshot(home, "home");
    }
}
