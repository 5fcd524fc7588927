/*
 * Receives a purchase's final outcome: request id or error code.
 */
package com.sollebex.unityhuaweipay;

public interface HMSPayProgressListener {
    void OnPaySucceeds(String purchaseId);
    void OnPayFailed(int errorCode);
}
