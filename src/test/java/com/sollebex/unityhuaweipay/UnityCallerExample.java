package com.sollebex.unityhuaweipay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * What a Unity game does with the plug-in: a purchase that the user backs out of, then two purchase checks.
 * Run with: mvn -q test -Dtest=UnityCallerExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityCallerExample {

    @Test
    public void run() throws Exception {
        // Android: a device with HMS Core, and the game's running activity
        HmsCore.install();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();

        // Unity: the player sets its activity; the script buys, then asks about two orders
        UnityPlayer.currentActivity = game;
        // New keys on each run. Signing and verifying only need the pair to match.
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Map<String, String> productInfo = new HashMap<>();
        productInfo.put("productName", "100 Gems");
        productInfo.put("merchantId", "890086000102");
        // No sdkChannel is given, so the request's default value is sent and signed.
        productInfo.put("amount", "0.99");
        productInfo.put("requestId", "order-1");
        productInfo.put("publicKey", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        productInfo.put("privateKey", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
        HMSPayActivity.startPurchase(productInfo, new HMSPayProgressListener() {
            @Override
            public void OnPaySucceeds(String purchaseId) {
                System.out.println("OnPaySucceeds " + purchaseId);
            }

            @Override
            public void OnPayFailed(int errorCode) {
                System.out.println("OnPayFailed " + errorCode);
            }
        }, new HMSPayActivityClosedListener() {
            @Override
            public void OnPayActivityClosed() {
                System.out.println("OnPayActivityClosed");
            }
        });

        // Android: starts the pay activity; the user backs out of the checkout, and the activity closes
        Intent started = shadowOf(game).getNextStartedActivity();
        ActivityController<HMSPayActivity> pay = Robolectric.buildActivity(HMSPayActivity.class, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        Intent checkout = shadowOf(pay.get()).getNextStartedActivityForResult().intent;
        // Backing out gives RESULT_CANCELED with no data, which prints OnPayFailed 0. Destroying
        // the activity then prints OnPayActivityClosed.
        shadowOf(pay.get()).receiveResult(checkout, Activity.RESULT_CANCELED, null);
        pay.destroy();

        // Unity: two checks, answered in queue order
        HMSCheckPayListener checkListener = new HMSCheckPayListener() {
            @Override
            public void OnCheckSucceeds(String purchaseId, boolean isPurchased) {
                System.out.println("OnCheckSucceeds " + purchaseId + " isPurchased=" + isPurchased);
            }

            @Override
            public void OnCheckFailed(int errorCode) {
                System.out.println("OnCheckFailed " + errorCode);
            }
        };
        HMSPayActivity.checkPurchase(productInfo, checkListener);
        // A copy, so the first order's map keeps its own requestId while it waits in the queue.
        Map<String, String> secondOrder = new HashMap<>(productInfo);
        secondOrder.put("requestId", "order-2");
        // Neither order was recorded as paid, so both are expected to print isPurchased=false.
        HMSPayActivity.checkPurchase(secondOrder, checkListener);
        // One idle answers both checks, because each check starts only after the previous one has
        // answered.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
