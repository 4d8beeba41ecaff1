/*
 * Stand-in for the Xposed API: what the framework hands the entry class for a loaded package.
 */
package de.robv.android.xposed.callbacks;

public final class XC_LoadPackage {
    private XC_LoadPackage() {}

    public static final class LoadPackageParam {
        public String packageName;
        public ClassLoader classLoader;
    }
}
