/*
 * Drives whole purchases: a fake game activity calls HMSPayActivity.startPurchase, and the test
 * builds the pay activity from the intent that was started. It then reads the checkout intent that
 * the stub's Status starts and feeds a checkout answer back. The progress and closed listeners
 * record their calls in order. All tests share one RSA pair, and the merchant's Utils is built
 * from the same pair, so signatures made on either side verify on the other.
 */
package com.sollebex.unityhuaweipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    /**
     * Static and made only when null, so the slow key generation runs once.
     */
    private static KeyPair keys;
    private final List<String> calls = new ArrayList<>();
    private Activity game;

    @Before
    public void setUp() throws Exception {
        if (keys == null) {
            keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        }
        HmsCore.install();
        game = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = game;
    }

    @Test
    public void paidCheckoutEndsInOnPaySucceedsThenClosed() throws Exception {
        ActivityController<HMSPayActivity> pay = startPurchase("order-1");
        // This is the resolution intent that Pay starts with REQ_CODE_PAY once the stub's pay call
        // succeeds.
        ShadowActivity.IntentForResult checkout = shadowOf(pay.get()).getNextStartedActivityForResult();
        assertEquals(HMSPayActivity.REQ_CODE_PAY, checkout.requestCode);
        Bundle request = checkout.intent.getExtras();
        Map<String, Object> asked = new HashMap<>();
        for (String key : request.keySet()) {
            asked.put(key, request.get(key));
        }
        assertEquals("order-1", asked.get("requestId"));
        // Rebuilding the map from the extras and running getNoSign gives back the text that Pay
        // signed, because getNoSign skips the sign extra. doCheck then proves the request was
        // signed with the merchant key.
        assertTrue(merchant().doCheck(Utils.getNoSign(asked), request.getString("sign")));

        // The answer's extras, other than sign, sorted and joined as getNoSign would join them,
        // then signed with the private key.
        String paid = "amount=1.00&orderID=H-77&requestId=order-1&returnCode=0&time=1700000000000&userName=shop";
        Intent answer = new Intent().putExtra("returnCode", 0).putExtra("userName", "shop")
                .putExtra("orderID", "H-77").putExtra("amount", "1.00").putExtra("time", "1700000000000")
                .putExtra("requestId", "order-1").putExtra("sign", sign(paid));
        shadowOf(pay.get()).receiveResult(checkout.intent, Activity.RESULT_OK, answer);
        pay.destroy();

        // The test expects the success first, then OnPayActivityClosed once destroy has run.
        assertEquals("[succeeds order-1, closed]", calls.toString());
    }

    @Test
    public void failedCheckoutsEndInOnPayFailedWithTheirCode() throws Exception {
        // returnCode 0 is sent, but the signature covers returnCode=1 and lacks orderID and the
        // other fields. The test expects this answer to be refused with code 1.
        Intent forged = new Intent().putExtra("returnCode", 0).putExtra("requestId", "order-2")
                .putExtra("amount", "1.00").putExtra("sign", sign("amount=1.00&requestId=order-2&returnCode=1"));
        // The test expects an unsigned non-zero returnCode to pass through unchanged as 30000.
        Intent cancelled = new Intent().putExtra("returnCode", 30000).putExtra("requestId", "order-2");
        answerCheckout(Activity.RESULT_OK, forged);
        answerCheckout(Activity.RESULT_OK, cancelled);
        // A cancelled result with no data is expected to give code 0.
        answerCheckout(Activity.RESULT_CANCELED, null);

        assertEquals("[failed 1, failed 30000, failed 0]", calls.toString());
    }

    @Test
    public void missingHmsCoreStartsTheResolveScreen() {
        // Without com.huawei.hwid the stub's connect fails with SERVICE_MISSING, which
        // isUserResolvableError accepts.
        shadowOf(game.getPackageManager()).removePackage("com.huawei.hwid");
        ActivityController<HMSPayActivity> pay = startPurchase("order-3");

        // The resolve screen is expected under request code 1000, and no listener is called.
        assertEquals(1000, shadowOf(pay.get()).getNextStartedActivityForResult().requestCode);
        assertTrue(calls.isEmpty());
    }

    /**
     * Each call starts a fresh pay activity for order-2, answers its checkout, and expects the
     * activity to be finishing.
     */
    private void answerCheckout(int resultCode, Intent answer) {
        ActivityController<HMSPayActivity> pay = startPurchase("order-2");
        Intent checkout = shadowOf(pay.get()).getNextStartedActivityForResult().intent;
        shadowOf(pay.get()).receiveResult(checkout, resultCode, answer);
        assertTrue(pay.get().isFinishing());
    }

    private ActivityController<HMSPayActivity> startPurchase(String requestId) {
        Map<String, String> productInfo = new HashMap<>();
        productInfo.put("productName", "Gems");
        productInfo.put("merchantId", "890086000102");
        productInfo.put("amount", "1.00");
        productInfo.put("requestId", requestId);
        // Given as text, so Pay's sdkChannel parse branch runs.
        productInfo.put("sdkChannel", "1");
        productInfo.put("publicKey", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
        productInfo.put("privateKey", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));
        HMSPayActivity.startPurchase(productInfo, new HMSPayProgressListener() {
            @Override
            public void OnPaySucceeds(String purchaseId) {
                calls.add("succeeds " + purchaseId);
            }

            @Override
            public void OnPayFailed(int errorCode) {
                calls.add("failed " + errorCode);
            }
        }, new HMSPayActivityClosedListener() {
            @Override
            public void OnPayActivityClosed() {
                calls.add("closed");
            }
        });
        Intent started = shadowOf(game).getNextStartedActivity();
        ActivityController<HMSPayActivity> pay = Robolectric.buildActivity(HMSPayActivity.class, started).setup();
        // Idling runs the stub's connect and its pay result, which leaves the checkout started.
        shadowOf(Looper.getMainLooper()).idle();
        return pay;
    }

    /**
     * Mirrors Utils.sign: SHA256withRSA over UTF-8 text, Base64 with NO_WRAP, signed with the
     * pair's private key directly.
     */
    private static String sign(String text) throws Exception {
        Signature signer = Signature.getInstance("SHA256withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(text.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
    }

    private static Utils merchant() {
        return new Utils(Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP),
                Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP));
    }
}
