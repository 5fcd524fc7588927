// Stand-in for the HMS SDK's agent, which no registry serves: connects through a HuaweiApiClient
// stand-in, and stands for an update check that has no app market to ask here.
package com.huawei.android.hms.agent;

import android.app.Activity;
import android.util.Log;

import com.huawei.android.hms.agent.common.handler.ConnectHandler;
import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiClient;

public final class HMSAgent {
    private static final String TAG = "HMSAgent";

    /** Connects for the activity, then reports 0, or the error code when the connection fails. */
    public static void connect(Activity activity, final ConnectHandler handler) {
        new HuaweiApiClient.Builder(activity)
                .addConnectionCallbacks(new HuaweiApiClient.ConnectionCallbacks() {
                    @Override
                    public void onConnected() {
                        handler.onConnect(ConnectionResult.SUCCESS);
                    }

                    @Override
                    public void onConnectionSuspended(int cause) {
                        handler.onConnect(cause);
                    }
                })
                .addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(ConnectionResult result) {
                        handler.onConnect(result.getErrorCode());
                    }
                })
                .build()
                .connect();
    }

    /**
     * Only logs, unlike the SDK's agent, which asks the app market for an update.
     */
    public static void checkUpdate(Activity activity) {
        Log.i(TAG, "checkUpdate asked for " + activity.getPackageName());
    }
}
