/*
 * Stand-in for miuix's search action mode, the mode the Settings home search runs in. start asks
 * the callback to create the mode and fades its view (the search row) in; finish tells the callback
 * the mode is destroyed, fades the view out and takes it off the page. The animation listeners
 * hear onStop when either fade ends.
 */
package miuix.view;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class SearchActionMode {
    private static final int ANIM_MS = 300;

    /** Creates and destroys the mode. */
    public interface Callback {
        /** Sets the mode's view; false keeps the mode from starting. */
        boolean onCreateActionMode(SearchActionMode mode);

        void onDestroyActionMode(SearchActionMode mode);
    }

    private final Callback mCallback;
    private final List<ActionModeAnimationListener> mListeners = new ArrayList<>();
    private View mView;

    public SearchActionMode(Callback callback) {
        mCallback = callback;
    }

    public void addAnimationListener(ActionModeAnimationListener listener) {
        mListeners.add(listener);
    }

    public void setCustomView(View view) {
        mView = view;
    }

    /** Creates the mode through the callback and plays the enter animation; false if declined. */
    public boolean start() {
        if (!mCallback.onCreateActionMode(this)) return false;
        animate(true);
        return true;
    }

    public void finish() {
        mCallback.onDestroyActionMode(this);
        animate(false);
    }

    private void animate(boolean enter) {
        mView.setAlpha(enter ? 0f : 1f);
        mView.animate().alpha(enter ? 1f : 0f).setDuration(ANIM_MS).withEndAction(() -> {
            if (!enter) ((ViewGroup) mView.getParent()).removeView(mView);
            for (ActionModeAnimationListener listener : new ArrayList<>(mListeners)) listener.onStop(enter);
        }).start();
    }
}
