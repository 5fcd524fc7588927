/*
 * Tests the queued and unqueued purchase checks of HMSPayActivity against the HMS stubs. Answers
 * reach a listener that records them in order, and each check that starts is counted by its
 * "[check product info]" log line. The main looper is idled so that the stub's posted connection
 * and order results run, and those in turn start the next queued check.
 */
package com.sollebex.unityhuaweipay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.huawei.hms.support.api.pay.HuaweiPay;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CheckPurchaseTest {

    /**
     * Static and filled only when null, so all tests share one generated RSA key.
     */
    private static String privateKey;

    private final List<String> answers = new ArrayList<>();
    private final HMSCheckPayListener listener = new HMSCheckPayListener() {
        @Override
        public void OnCheckSucceeds(String purchaseId, boolean isPurchased) {
            answers.add(purchaseId + " " + isPurchased);
        }

        @Override
        public void OnCheckFailed(int errorCode) {
            answers.add("failed " + errorCode);
        }
    };

    @Before
    public void setUp() throws Exception {
        if (privateKey == null) {
            KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            privateKey = Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded());
        }
        HmsCore.install();
        UnityPlayer.currentActivity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void queuedChecksAnswerInTurn() {
        // The assertions below expect the query for paid-1 to answer as paid.
        HuaweiPay.HuaweiPayApi.recordPaidOrder("paid-1");
        HMSPayActivity.checkPurchase(product("paid-1"), listener);
        HMSPayActivity.checkPurchase(product("unpaid-1"), listener);
        // Only the first check has started; the second waits in the queue until the first answers.
        assertEquals(1, checksStarted());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[paid-1 true, unpaid-1 false]", answers.toString());
        // By now the second check has started too, after the first one's answer.
        assertEquals(2, checksStarted());
    }

    @Test
    public void unqueuedCheckWithNothingQueuedEndsWithoutThrowing() {
        HMSPayActivity.checkPurchaseUnQueued(product("unpaid-2"), listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[unpaid-2 false]", answers.toString());
    }

    @Test
    public void errorAnswerEndsInOnCheckFailedAndStartsTheNextCheck() {
        // A null requestId is expected to end in STATUS_PARAM_ERROR through OnCheckFailed, and the
        // queue still goes on to unpaid-3.
        HMSPayActivity.checkPurchase(product(null), listener);
        HMSPayActivity.checkPurchase(product("unpaid-3"), listener);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("[failed " + HuaweiPay.HuaweiPayApi.STATUS_PARAM_ERROR + ", unpaid-3 false]", answers.toString());
    }

    private static int checksStarted() {
        int started = 0;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("HMSPayFragment")) {
            if (item.msg.equals("[check product info]")) {
                started++;
            }
        }
        return started;
    }

    /**
     * Only requestId and privateKey are given, so the signed text holds just requestId and time.
     */
    private static Map<String, String> product(String requestId) {
        Map<String, String> productInfo = new HashMap<>();
        productInfo.put("requestId", requestId);
        productInfo.put("privateKey", privateKey);
        return productInfo;
    }
}
