/*
 * Reports whether the package manager knows a package, returning false for a null or empty name;
 * the flag also matches packages uninstalled with their data kept.
 */
package com.fenrora.b;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppInstallChecker {
    public static boolean isAppInstalled(Context context, String packageName) {
        if (packageName == null || "".equals(packageName))
            return false;

        try {
            context.getPackageManager().getApplicationInfo(packageName,
                    PackageManager.GET_UNINSTALLED_PACKAGES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
