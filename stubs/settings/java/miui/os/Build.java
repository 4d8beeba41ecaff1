/*
 * Stand-in for the vendor build flags, here only IS_INTERNATIONAL_BUILD. The stand-in Settings is
 * a global build: the one where the home activity listens to the Xiaomi account utilities.
 */
package miui.os;

public final class Build {
    /** True on builds for markets outside mainland China. */
    public static final boolean IS_INTERNATIONAL_BUILD = true;

    private Build() {}
}
