/*
 * Stand-in for miuix's action-mode animation listener: told when an action mode's enter or exit
 * animation stops.
 */
package miuix.view;

public interface ActionModeAnimationListener {
    /** The animation stopped; enter is true for the enter animation, false for the exit one. */
    void onStop(boolean enter);
}
