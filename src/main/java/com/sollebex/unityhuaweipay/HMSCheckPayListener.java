/*
 * Receives the outcome of one purchase check, or its error code.
 */
package com.sollebex.unityhuaweipay;

public interface HMSCheckPayListener {
    void OnCheckSucceeds(String purchaseId, boolean isPurchased);
    void OnCheckFailed(int errorCode);
}
