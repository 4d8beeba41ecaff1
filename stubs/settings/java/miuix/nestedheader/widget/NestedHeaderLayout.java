/*
 * Stand-in for miuix's NestedHeaderLayout around a sub-page's list. It follows the scroll of its
 * scrollable view (onScrollingProgressUpdated, updateOverBgState) and owns the blur helper of its
 * content. The header blur is off until both switches (setSupportBlur, setEnableBlur) are on and
 * applyBlur is asked for; it then uses its built-in radius. Every method the module hooks runs
 * through the Xposed stand-in.
 */
package miuix.nestedheader.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.widget.FrameLayout;

import de.robv.android.xposed.XposedBridge;

import miuix.core.util.MiuiBlurUtils;
import miuix.view.MiuiBlurUiHelper;

public class NestedHeaderLayout extends FrameLayout {
    /** The header blur radius miuix uses of its own. */
    static final int NATIVE_BLUR_RADIUS = 66;

    private final View mScrollableView;
    private final MiuiBlurUiHelper mBlurUiHelper;
    private boolean mSupportBlur = MiuiBlurUtils.isEnable();
    private boolean mEnableBlur;
    private boolean mIsShowOverBg;

    /** Holds content, whose scrolling view is scrollable. */
    public NestedHeaderLayout(Context context, View content, View scrollable) {
        super(context);
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mScrollableView = scrollable;
        mBlurUiHelper = new MiuiBlurUiHelper(content);
        scrollable.setOnScrollChangeListener((v, x, y, oldX, oldY) -> onScrollingProgressUpdated(y));
    }

    public void setSupportBlur(boolean support) {
        mSupportBlur = support;
    }

    public void setEnableBlur(boolean enable) {
        mEnableBlur = enable;
    }

    /** Turns the header blur on (when supported and enabled) or off. */
    public void applyBlur(boolean apply) {
        boolean on = apply && mSupportBlur && mEnableBlur;
        if (on) {
            mBlurUiHelper.setBlurParams(0x33FFFFFF, 0, NATIVE_BLUR_RADIUS);
        }
        mBlurUiHelper.setApply(on);
    }

    /** How far (px) the scrollable view has scrolled from its top. */
    protected void onScrollingProgressUpdated(int progress) {
        XposedBridge.invokeHooked(NestedHeaderLayout.class, "onScrollingProgressUpdated",
                new Class<?>[]{int.class}, this, new Object[]{progress}, a -> {
                    updateOverBgState((Integer) a[0] > 0);
                    return null;
                });
    }

    /** Whether the background over the header shows: while the content is scrolled. */
    protected void updateOverBgState(boolean show) {
        XposedBridge.invokeHooked(NestedHeaderLayout.class, "updateOverBgState",
                new Class<?>[]{boolean.class}, this, new Object[]{show}, a -> {
                    mIsShowOverBg = (Boolean) a[0];
                    return null;
                });
    }

    @Override
    protected void onAttachedToWindow() {
        XposedBridge.invokeHooked(NestedHeaderLayout.class, "onAttachedToWindow", new Class<?>[0], this,
                new Object[0], a -> {
                    super.onAttachedToWindow();
                    return null;
                });
    }

    @Override
    protected void onConfigurationChanged(Configuration config) {
        XposedBridge.invokeHooked(NestedHeaderLayout.class, "onConfigurationChanged",
                new Class<?>[]{Configuration.class}, this, new Object[]{config}, a -> {
                    super.onConfigurationChanged((Configuration) a[0]);
                    return null;
                });
    }
}
