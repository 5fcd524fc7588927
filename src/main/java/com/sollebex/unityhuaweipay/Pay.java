/*
 * Turns the string map that the pay activity hands over into a signed HMS pay call: execute builds
 * a PayReq for a purchase, and check builds an OrderRequest for a status query. Both copy the
 * chosen fields into a second map, let Utils.getNoSign sort them into key=value text, sign that
 * text with privateKey, and send the request through HuaweiPay.HuaweiPayApi on the given client.
 * Results arrive later in a ResultCallback. execute reports to the HMSPayActivity instance, while
 * check reports through HMSPayActivity's static methods.
 */
package com.sollebex.unityhuaweipay;

import android.app.Activity;
import android.content.IntentSender;
import android.util.Log;

import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.ResultCallback;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.OrderRequest;
import com.huawei.hms.support.api.entity.pay.PayReq;
import com.huawei.hms.support.api.pay.HuaweiPay;
import com.huawei.hms.support.api.pay.OrderResult;
import com.huawei.hms.support.api.pay.PayResult;

import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends productInfo's pay request, or its order query, to HMS pay, signed with the merchant's private key.
 */
public class Pay {

    private static final String TAG = "HMSPay";
    // The pay service's status codes that Pay tells apart
    private static final int STATUS_SUCCESS = 0;
    /**
     * check reports this code as a finished check with isPurchased false, not as a failure.
     */
    private static final int STATUS_ORDER_NOT_FOUND = 30031;
    // The failure code that HMSPayActivity gives where the service has none
    private static final int FAILED = 1;
    /**
     * Only these keys, plus sdkChannel, go into the signed text. A field set on the PayReq but
     * left out here would be sent unsigned. Keys missing from productInfo go in as null, and
     * getNoSign drops them.
     */
    private static final String[] PAY_REQUEST_KEYS = {"productName", "productDesc", "merchantId", "applicationID",
            "amount", "requestId", "country", "currency", "urlVer", "merchantName", "serviceCatalog", "extReserved"};

    private final Activity activity;
    private final HuaweiApiClient client;
    private final Map<String, String> productInfo;
    private final Utils utils;

    public Pay(Activity activity, HuaweiApiClient client, Map<String, String> productInfo) {
        this.activity = activity;
        this.client = client;
        this.productInfo = productInfo;
        this.utils = new Utils(productInfo.get("publicKey"), productInfo.get("privateKey"));
    }

    /** Asks for the payment; the checkout's answer reaches the pay activity's onActivityResult. */
    public void execute() {
        // execute needs the activity to be an HMSPayActivity, or this cast throws before any
        // request is built.
        final HMSPayActivity payActivity = (HMSPayActivity) activity;
        PayReq request = new PayReq();
        request.productName = productInfo.get("productName");
        request.productDesc = productInfo.get("productDesc");
        request.merchantId = productInfo.get("merchantId");
        request.applicationID = productInfo.get("applicationID");
        request.amount = productInfo.get("amount");
        request.requestId = productInfo.get("requestId");
        request.country = productInfo.get("country");
        request.currency = productInfo.get("currency");
        // sdkChannel is parsed only when given. Text that is not a number throws
        // NumberFormatException here, and it is not caught.
        if (productInfo.containsKey("sdkChannel")) {
            request.sdkChannel = Integer.parseInt(productInfo.get("sdkChannel"));
        }
        request.urlVer = productInfo.get("urlVer");
        request.merchantName = productInfo.get("merchantName");
        request.serviceCatalog = productInfo.get("serviceCatalog");
        request.extReserved = productInfo.get("extReserved");

        Map<String, Object> params = new HashMap<String, Object>();
        for (String key : PAY_REQUEST_KEYS) {
            params.put(key, productInfo.get(key));
        }
        // This takes the request's own sdkChannel value, so the signed text matches what is sent
        // even when productInfo has no sdkChannel.
        params.put("sdkChannel", request.sdkChannel);
        try {
            // With PurchaseTest's productInfo the signed text is
            // "amount=1.00&merchantId=890086000102&productName=Gems&requestId=order-1&sdkChannel=1".
            request.sign = utils.sign(Utils.getNoSign(params));
        } catch (GeneralSecurityException e) {
            Log.i(TAG, "Pay request signing failed: " + e);
            payActivity.OnPurchaseFailed(FAILED);
            return;
        }

        // execute returns at once; the answer comes on this callback.
        HuaweiPay.HuaweiPayApi.pay(client, request).setResultCallback(new ResultCallback<PayResult>() {
            @Override
            public void onResult(PayResult result) {
                Status status = result.getStatus();
                if (status.getStatusCode() != STATUS_SUCCESS) {
                    // A refused request passes the service's own code through to OnPurchaseFailed.
                    payActivity.OnPurchaseFailed(status.getStatusCode());
                    return;
                }
                try {
                    // The status carries the checkout screen. REQ_CODE_PAY lets the pay activity's
                    // onActivityResult know the checkout's answer.
                    status.startResolutionForResult(payActivity, HMSPayActivity.REQ_CODE_PAY);
                } catch (IntentSender.SendIntentException e) {
                    Log.i(TAG, "Checkout could not be started: " + e);
                    payActivity.OnPurchaseFailed(FAILED);
                }
            }
        });
    }

    /** Asks whether the order of productInfo's requestId was paid; the answer reaches OnCheckSucceeds or OnCheckFailed. */
    public void check() {
        final String requestId = productInfo.get("requestId");
        String merchantId = productInfo.get("merchantId");
        // The same time string goes into both the request and the signed text; if they differed,
        // the signature would not match.
        String time = String.valueOf(System.currentTimeMillis());
        OrderRequest request = new OrderRequest();
        request.requestId = requestId;
        request.merchantId = merchantId;
        request.time = time;
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("requestId", requestId);
        params.put("merchantId", merchantId);
        // With CheckPurchaseTest's product, merchantId is null and is dropped, giving
        // "requestId=paid-1&time=" followed by the millis.
        params.put("time", time);
        try {
            request.sign = utils.sign(Utils.getNoSign(params));
        } catch (GeneralSecurityException e) {
            Log.i(TAG, "Order request signing failed: " + e);
            HMSPayActivity.OnCheckFailed(FAILED);
            return;
        }

        HuaweiPay.HuaweiPayApi.getOrderDetail(client, request).setResultCallback(new ResultCallback<OrderResult>() {
            @Override
            public void onResult(OrderResult result) {
                int statusCode = result.getStatus().getStatusCode();
                if (statusCode == STATUS_SUCCESS) {
                    HMSPayActivity.OnCheckSucceeds(requestId, true);
                } else if (statusCode == STATUS_ORDER_NOT_FOUND) {
                    HMSPayActivity.OnCheckSucceeds(requestId, false);
                } else {
                    HMSPayActivity.OnCheckFailed(statusCode);
                }
            }
        });
    }
}
