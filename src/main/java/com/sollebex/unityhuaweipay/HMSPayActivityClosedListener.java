/*
 * Told when the payment activity is destroyed, for any reason.
 */
package com.sollebex.unityhuaweipay;

public interface HMSPayActivityClosedListener {
    void OnPayActivityClosed();
}
