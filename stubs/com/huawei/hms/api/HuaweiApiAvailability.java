// Stand-in for the HMS SDK, which no registry serves: tells which connection errors the user can
// resolve, and opens the screen that resolves them.
package com.huawei.hms.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class HuaweiApiAvailability {
    /** The package of HMS Core, the service that clients connect to. */
    public static final String SERVICES_PACKAGE = "com.huawei.hwid";

    private static final HuaweiApiAvailability INSTANCE = new HuaweiApiAvailability();

    public static HuaweiApiAvailability getInstance() {
        return INSTANCE;
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /** Starts, for result, HMS Core's page in the app market, where the user installs or updates it. */
    public void resolveError(Activity activity, int errorCode, int requestCode) {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SERVICES_PACKAGE));
        activity.startActivityForResult(market, requestCode);
    }
}
