/*
 * Puts a glass switch into the airplane row of the home list. After each HeaderAdapter bind the
 * row whose intent opens the airplane-mode settings gets one GlassToggle in its widget frame,
 * checked from the current airplane state; toggling it writes the new state. A recycled row bound
 * to another header loses the switch.
 */
package io.github.torratia.settingslayout;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.XposedHelpers;

import java.util.List;

final class AirplaneSwitch {
    /**
     * HostExample's homePage finds the switch by this same tag.
     */
    private static final String TAG = "ilayout_airplane_switch";
    private static final String ACTION = "android.settings.AIRPLANE_MODE_SETTINGS";

    private AirplaneSwitch() {}

    static void install(ClassLoader loader) {
        // findClassIfExists returns null instead of throwing, so a missing adapter only logs and
        // nothing is hooked.
        Class<?> adapter = XposedHelpers.findClassIfExists(
                "com.android.settings.MiuiSettings$HeaderAdapter", loader);
        if (adapter == null) {
            XLog.w("airplane switch: HeaderAdapter not found");
            return;
        }
        // Every overload named onBindViewHolder is hooked; the callback then keeps the calls whose
        // second argument is an Integer position.
        XposedBridge.hookAllMethods(adapter, "onBindViewHolder", new XC_MethodHook() {
            @Override
            protected void afterHookedMethod(MethodHookParam param) {
                try {
                    if (param.args.length >= 2 && param.args[1] instanceof Integer) {
                        bind(param.thisObject, param.args[0], (Integer) param.args[1]);
                    }
                } catch (Throwable t) {
                    XLog.e("airplane switch bind", t);
                }
            }
        });
    }

    private static void bind(Object adapter, Object holder, int position) {
        Object list = HeaderData.field(adapter, "mHeaders");
        Object itemValue = HeaderData.field(holder, "itemView");
        if (!(list instanceof List) || !(itemValue instanceof View)) {
            return;
        }
        ViewGroup frame = ((View) itemValue).findViewById(android.R.id.widget_frame);
        if (frame == null) {
            return;
        }
        List<?> headers = (List<?>) list;
        // A position outside the header list gives null as the header.
        Object header = position >= 0 && position < headers.size() ? headers.get(position) : null;
        View toggle = frame.findViewWithTag(TAG);
        Object intent = HeaderData.field(header, "intent");
        // A recycled row may still carry a switch from an earlier airplane bind, so every other
        // row has it removed.
        if (!(intent instanceof Intent) || !ACTION.equals(((Intent) intent).getAction())) {
            if (toggle != null) frame.removeView(toggle);
            return;
        }
        final Context ctx = frame.getContext();
        // A switch is created only once per row view and reused when the row is bound again; its
        // listener writes the new state through Airplane.set.
        if (toggle == null) {
            GlassToggle created = new GlassToggle(ctx);
            created.setTag(TAG);
            created.setOnCheckedChangeListener(new GlassToggle.OnCheckedChangeListener() {
                @Override public void onCheckedChanged(boolean checked) {
                    Airplane.set(ctx, checked);
                }
            });
            frame.addView(created);
            toggle = created;
        }
        // The widget frame is forced visible so the switch shows even when the frame was hidden.
        frame.setVisibility(View.VISIBLE);
        ((GlassToggle) toggle).setChecked(Airplane.isOn(ctx));
    }
}
