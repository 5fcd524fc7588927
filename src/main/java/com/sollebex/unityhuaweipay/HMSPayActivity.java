/*
 * Bridges Unity and the Huawei Pay API for two flows. A purchase starts this activity, which
 * connects its own client and runs Pay.execute. It then reads the payment result in
 * onActivityResult, verifies its signature, reports to the progress listener and finishes. A
 * purchase check needs no activity of its own: it passes through the static CheckPaymentsQueue,
 * builds a separate static client on the caller's activity and runs Pay.check once connected. All
 * state lives in static fields, so callbacks read the product map and listeners from the most
 * recent start or check call.
 */
package com.sollebex.unityhuaweipay;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.huawei.hms.api.ConnectionResult;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.pay.HuaweiPay;
import com.huawei.hms.support.api.pay.PayResultInfo;
import com.unity3d.player.UnityPlayer;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class HMSPayActivity extends Activity implements HuaweiApiClient.ConnectionCallbacks,
        HuaweiApiClient.OnConnectionFailedListener {

    /**
     * Assigned to the newest instance in each onCreate. Nothing in this class clears it.
     */
    public static HMSPayActivity instance;
    /**
     * One queue shared by every check call, so checks never overlap.
     */
    private static CheckPaymentsQueue checkPaymentsQueue = new CheckPaymentsQueue();
    private static String TAG = "HMSPayFragment";
    /**
     * Matched in onActivityResult. It is package-visible so other code in the package can launch
     * the payment screen under the same code.
     */
    final static int REQ_CODE_PAY = 4001;
    /**
     * Used for HMS error resolution. The result arrives in onActivityResult of whichever activity
     * was passed to resolveError.
     */
    private final static int REQUEST_HMS_RESOLVE_ERROR = 1000;
    /**
     * Replaced on every unqueued check. The connection callbacks read it, so it is assigned before
     * connect is called.
     */
    private static HuaweiApiClient checkPayClient;
    private HuaweiApiClient client;
    private static HMSCheckPayListener checkPayListener;
    private static HMSPayProgressListener payProgressListener;
    private static HMSPayActivityClosedListener payActivityClosedListener;
    /**
     * Product map of the purchase or check that started last. Both Pay and the signature check
     * read it.
     */
    private static Map<String, String> _productInfo;
    private Pay pay;

    private void printLog(String text){
        Log.d("LifeCycle:",text);
    }

    /**
     * Starts the activity, then stores the listeners and the product map in static fields that the
     * activity's connection and result callbacks read later.
     */
    public static void startPurchase(Map<String, String> productInfo, HMSPayProgressListener progressListener, HMSPayActivityClosedListener activityClosedListener) {
        Activity activity = UnityPlayer.currentActivity;
        Intent myIntent = new Intent(activity, HMSPayActivity.class);
        activity.startActivity(myIntent);

        payProgressListener = progressListener;
        payActivityClosedListener = activityClosedListener;
        Log.i(TAG, "[purchased product info]");
        // Keep the private key out of the log
        Map<String, String> loggedInfo = new HashMap<>(productInfo);
        // Only the copy loses the key. _productInfo keeps it, and onActivityResult hands it to
        // Utils.
        loggedInfo.remove("privateKey");
        Log.i(TAG, loggedInfo.toString());
        _productInfo = productInfo;
    }

    /**
     * Queued entry point. The check starts now only if no other check is running.
     */
    public static void checkPurchase(Map<String, String> productInfo, HMSCheckPayListener hmsCheckPayListener) {
        Activity activity = UnityPlayer.currentActivity;
        checkPaymentsQueue.AddToQueueAndLaunchCheckWhenPossible(productInfo,hmsCheckPayListener,activity);
    }

    public static void checkPurchase(Map<String, String> productInfo, HMSCheckPayListener hmsCheckPayListener, Activity currentActivity) {
        checkPaymentsQueue.AddToQueueAndLaunchCheckWhenPossible(productInfo,hmsCheckPayListener,currentActivity);
    }

    /**
     * Skips the queue, but its result still goes through OnCheckFailed or OnCheckSucceeds, which
     * pop the queue head.
     */
    public static void checkPurchaseUnQueued(Map<String, String> productInfo, HMSCheckPayListener hmsCheckPayListener) {
        Activity activity = UnityPlayer.currentActivity;
        checkPurchaseUnQueued(productInfo,hmsCheckPayListener,activity);
    }

    /**
     * Runs one check at once. The queue calls this for each head entry.
     */
    public static void checkPurchaseUnQueued(Map<String, String> productInfo, HMSCheckPayListener hmsCheckPayListener, Activity currentActivity) {

        // Replaces the previous listener, so results go to the most recent caller.
        checkPayListener = hmsCheckPayListener;

        Log.i(TAG, "[check product info]");
        // Keep the private key out of the log
        Map<String, String> loggedInfo = new HashMap<>(productInfo);
        loggedInfo.remove("privateKey");
        Log.i(TAG, loggedInfo.toString());
        _productInfo = productInfo;

        // Checks use their own static client, separate from the activity's 'client'
        HuaweiApiClient.Builder builder = new HuaweiApiClient.Builder(currentActivity);
        builder.addApi(HuaweiPay.PAY_API);
        // Resolvable errors open the HMS resolution screen. Any other error ends the check with
        // the HMS error code and moves the queue on.
        builder.addOnConnectionFailedListener(new HuaweiApiClient.OnConnectionFailedListener() {
            @Override
            public void onConnectionFailed(ConnectionResult connectionResult) {
                Log.i(TAG, "HuaweiApiClient connection failed. Error code: " + connectionResult.getErrorCode());
                if (HuaweiApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
                    HuaweiApiAvailability.getInstance().resolveError(currentActivity, connectionResult.getErrorCode(), REQUEST_HMS_RESOLVE_ERROR);
                }
                else {
                    OnCheckFailed(connectionResult.getErrorCode());
                }
            }
        });

        builder.addConnectionCallbacks( new HuaweiApiClient.ConnectionCallbacks(){

            @Override
            public void onConnected() {
                Log.i(TAG, "HuaweiApiClient connection success");
                // Reads checkPayClient and _productInfo when the connection comes up, not when the
                // check was requested.
                Pay pay = new Pay(currentActivity,checkPayClient,_productInfo);
                pay.check();
            }

            @Override
            public void onConnectionSuspended(int i) {
                // If the host activity is closing, the check fails with the suspension reason as
                // its code. Otherwise the same client reconnects.
                if(currentActivity.isDestroyed() || currentActivity.isFinishing())
                    OnCheckFailed(i);
                else
                    checkPayClient.connect();

                Log.i(TAG, "HuaweiApiClient unexpected disconnection");
            }
        });
        checkPayClient = builder.build();
        checkPayClient.connect();
    }


    /**
     * The queue advances only through these two hooks. Each check must end in one of them, or
     * every later check waits forever.
     */
    static void OnCheckFailed(int errorCode) {
        Log.i(TAG, "OnCheckFailed: " + errorCode);
        if (checkPayListener != null) {
            checkPayListener.OnCheckFailed(errorCode);
        }
        checkPaymentsQueue.LaunchNextPurchaseCheck();
    }

    /**
     * Notifies the listener first, then starts the next queued check, which may replace
     * checkPayListener.
     */
    static void OnCheckSucceeds(String purchaseId, boolean isPurchased) {
        Log.i(TAG, "OnCheckSucceeds: " + purchaseId+ "isPurchased: " + isPurchased);
        if (checkPayListener != null) {
            checkPayListener.OnCheckSucceeds(purchaseId,isPurchased);
        }
        checkPaymentsQueue.LaunchNextPurchaseCheck();
    }

    /**
     * Sets the product map without starting a purchase or a check.
     */
    public static void setTestProductInfo(Map<String, String> productInfo) {
        _productInfo = productInfo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        printLog("onCreate Called");
        instance = this;
        // Each instance builds its own client and registers itself for both connection callbacks.
        // The purchase starts from onConnected.
        client = new HuaweiApiClient.Builder(this)
                .addApi(HuaweiPay.PAY_API)
                .addOnConnectionFailedListener(this)
                .addConnectionCallbacks(this)
                .build();
        client.connect();
    }

    @Override
    public void onConnected() {
        Log.i(TAG, "HuaweiApiClient connection success");
        // Kept in a field. The payment outcome is handled in onActivityResult under REQ_CODE_PAY.
        pay = new Pay(this, client,_productInfo);
        pay.execute();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // Fails with code 1 if the activity is closing. Otherwise it reconnects the same client.
        if(isDestroyed() || isFinishing())
            OnPurchaseFailed(1);
        else
            client.connect();
        Log.i(TAG, "HuaweiApiClient unexpected disconnection");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(TAG,"HuaweiApiClient connection failed. Error code: " +
                connectionResult.getErrorCode());
        if (HuaweiApiAvailability.getInstance().isUserResolvableError(connectionResult.getErrorCode())) {
            // Resolution returns through onActivityResult with REQUEST_HMS_RESOLVE_ERROR.
            // Unresolvable errors fail the purchase with the HMS code and finish the activity.
            HuaweiApiAvailability.getInstance().resolveError(this, connectionResult.getErrorCode(), REQUEST_HMS_RESOLVE_ERROR);
        }
        else
        {
            OnPurchaseFailed(connectionResult.getErrorCode());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent Data) {
        super.onActivityResult(requestCode, resultCode, Data);
        if (requestCode == REQ_CODE_PAY) {
            if (resultCode == RESULT_OK) {
                PayResultInfo payResultInfo = HuaweiPay.HuaweiPayApi.getPayResultInfoFromIntent(Data);
                if (payResultInfo != null) {
                    // Return code 0 is the only success path, and even then the signature must
                    // verify.
                    if (payResultInfo.getReturnCode() == 0) {
                        // Verify the result signature with Utils
                        Map<String, Object> params = new HashMap<String, Object>();
                        // These seven fields, without the signature, are what Utils.getNoSign
                        // turns into the string checked against getSign.
                        params.put("returnCode", payResultInfo.getReturnCode());
                        params.put("userName", payResultInfo.getUserName());
                        params.put("orderID",payResultInfo.getOrderID());
                        params.put("amount",payResultInfo.getAmount());
                        params.put("errMsg",payResultInfo.getErrMsg());
                        params.put("time",payResultInfo.getTime());
                        params.put("requestId",payResultInfo.getRequestId());
                        // Both keys come from the product map stored by startPurchase.
                        Utils sv = new Utils(_productInfo.get("publicKey"), _productInfo.get("privateKey"));
                        String payResult = Utils.getNoSign(params);
                        boolean verResult = sv.doCheck(payResult, payResultInfo.getSign());
                        if (verResult) {
                            Log.i(TAG, "Payment succeeds");
                        } else {
                            Log.i(TAG, "Payment result signature verification failed.");
                            // Returns so a bad signature never reaches OnPurchaseSucceeds.
                            OnPurchaseFailed(1);
                            return;
                        }
                        Log.i(TAG, "Merchant name: " + payResultInfo.getUserName());
                        Log.i(TAG, "Order number: " + payResultInfo.getOrderID());
                        Log.i(TAG, "Payment amount: " + payResultInfo.getAmount());
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");

                        // The time is only logged. A non-numeric value such as "abc" hits the
                        // catch, and the purchase still succeeds.
                        String time = payResultInfo.getTime();
                        if(time != null)
                        {
                            try
                            {
                                // The value is parsed as epoch milliseconds.
                                Date curDate = new Date(Long.valueOf(time));// transaction time
                                String str = formatter.format(curDate);
                                Log.i(TAG, "Transaction time: " + str);
                            }
                            catch(NumberFormatException ex)
                            {
                                Log.i(TAG, "Transaction decoding error time: " + time);
                            }
                        }

                        Log.i(TAG, "Merchant order number: " + payResultInfo.getRequestId());
                        // The listener receives the merchant request id, not the order number.
                        OnPurchaseSucceeds(payResultInfo.getRequestId());
                    } else if (30000 == payResultInfo.getReturnCode()) {
                        Log.i(TAG, "Payment failed. User cancels the payment" + payResultInfo.getErrMsg());
                        // Code 30000, logged as a user cancel, is passed on unchanged.
                        OnPurchaseFailed(30000);
                    } else {
                        Log.i(TAG, "Payment failed:" + payResultInfo.getErrMsg());
                        OnPurchaseFailed(payResultInfo.getReturnCode());
                    }
                } else {
                    // With no result info, resultCode 1 reports nothing. Any other code reports
                    // failure code 1.
                    if (resultCode != 1) {
                        OnPurchaseFailed(1);
                    }
                }
            }else {
                // Any result other than RESULT_OK (-1) is passed on as the error code. For
                // example, RESULT_CANCELED reports 0.
                OnPurchaseFailed(resultCode);
                Log.i(TAG, "resultCode为0, Users do not sign in. Developers can now handle the user sign-out event.");
            }
        } else if (requestCode == REQUEST_HMS_RESOLVE_ERROR) {
            if (resultCode == RESULT_OK) {
                // A missing extra reads as 0, the same as solved.
                int result = Data.getIntExtra("intent.extra.RESULT", 0);
                if (result == 0) {
                    Log.i(TAG, "Error is solved");
                    // Reconnects only when no connection is in progress or already up. Otherwise
                    // the purchase fails with code 0.
                    if (!client.isConnecting() && !client.isConnected()) {
                        client.connect();
                    }else {
                        OnPurchaseFailed(result);
                    }
                } else if (result == 13){
                    Log.i(TAG, "The solving process is canceled by the user.");
                    OnPurchaseFailed(13);

                } else if (result == 8){
                    Log.i(TAG, "Internal error occurred. Restart to solve the error.");
                    OnPurchaseFailed(8);
                } else{
                    Log.i(TAG, "Unknown return code");
                    OnPurchaseFailed(result);
                }
            } else {
                Log.i(TAG, "Error occurred when invoking solutions");
                // The activity's own result code becomes the error code here, not an HMS code.
                OnPurchaseFailed(resultCode);

            }
        }
    }

    /**
     * Finishes before notifying. onDestroy later calls OnPayActivityClosed, so a failure reaches
     * both listeners.
     */
    void OnPurchaseFailed(int errorCode) {
        Log.i(TAG, "OnPurchaseFailed: " + errorCode);
        finish();
        if (payProgressListener != null) {
            payProgressListener.OnPayFailed(errorCode);
        }
    }

    /**
     * Like OnPurchaseFailed, it finishes first, and the closed listener is notified afterwards
     * from onDestroy.
     */
    void OnPurchaseSucceeds(String purchaseId) {
        Log.i(TAG, "OnPurchaseSucceeds: " + purchaseId);
        finish();
        if (payProgressListener != null) {
            payProgressListener.OnPaySucceeds(purchaseId);
        }
    }

    /**
     * Called only from onDestroy, so it fires on every destruction, including one where no
     * purchase result was reported.
     */
    void OnPayActivityClosed() {
        Log.i(TAG, "OnPurchaseCompleted: ");
        if (payActivityClosedListener != null) {
            payActivityClosedListener.OnPayActivityClosed();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i("onStart():","Activity started");
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        Log.i("onRestart():","Activity Restarted");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i("onResume():","Activity Resumed");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.i("onPause():","Activity paused");
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.i("onStop():","Activity stopped");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        OnPayActivityClosed();
        Log.i("onDestroy():","Activity destroyed");
    }
}
