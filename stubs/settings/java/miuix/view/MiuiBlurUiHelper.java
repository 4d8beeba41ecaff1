/*
 * Stand-in for miuix's MiuiBlurUiHelper: blurs behind one view with the radius of its blur
 * params (their blend colour and mode are not drawn here). mBlurEffect is the radius the blur was last drawn with (0 while off). setBlurParams and
 * refreshBlur run through the Xposed stand-in.
 */
package miuix.view;

import android.view.View;

import de.robv.android.xposed.XposedBridge;

import miuix.core.util.MiuiBlurUtils;

public class MiuiBlurUiHelper {
    private final View mViewApplyBlur;
    private int mBlurRadius;
    private int mBlurEffect;
    private boolean mApply;

    public MiuiBlurUiHelper(View viewApplyBlur) {
        mViewApplyBlur = viewApplyBlur;
    }

    public void setBlurParams(int blendColor, int mode, int radius) {
        XposedBridge.invokeHooked(MiuiBlurUiHelper.class, "setBlurParams",
                new Class<?>[]{int.class, int.class, int.class}, this,
                new Object[]{blendColor, mode, radius}, a -> {
                    mBlurRadius = (Integer) a[2];
                    return null;
                });
    }

    /** Blur on or off; either way it is drawn anew. */
    public void setApply(boolean apply) {
        mApply = apply;
        refreshBlur();
    }

    public void refreshBlur() {
        XposedBridge.invokeHooked(MiuiBlurUiHelper.class, "refreshBlur", new Class<?>[0], this,
                new Object[0], a -> {
                    if (mApply && MiuiBlurUtils.setBackgroundBlur(mViewApplyBlur, mBlurRadius)) {
                        mBlurEffect = mBlurRadius;
                    } else {
                        MiuiBlurUtils.clearBackgroundBlur(mViewApplyBlur);
                        mBlurEffect = 0;
                    }
                    return null;
                });
    }
}
