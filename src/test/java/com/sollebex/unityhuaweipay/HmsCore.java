package com.sollebex.unityhuaweipay;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;

import com.huawei.hms.api.HuaweiApiAvailability;

import org.robolectric.RuntimeEnvironment;

/** Gives the test device HMS Core, installed and enabled, as on a Huawei phone. */
final class HmsCore {
    /**
     * The client connects only when this package is found and enabled. Removing it gives
     * SERVICE_MISSING.
     */
    static void install() {
        PackageInfo hmsCore = new PackageInfo();
        hmsCore.packageName = HuaweiApiAvailability.SERVICES_PACKAGE;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(hmsCore);
    }
}
