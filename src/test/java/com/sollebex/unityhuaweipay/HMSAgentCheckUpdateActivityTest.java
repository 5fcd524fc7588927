/*
 * Builds HMSAgentCheckUpdateActivity on a device with HMS Core, then runs the stub's posted
 * connect. It expects a single checkUpdate log line naming the app's package, and the activity to
 * be finishing.
 */
package com.sollebex.unityhuaweipay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HMSAgentCheckUpdateActivityTest {

    @Test
    public void connectsThenAsksForTheUpdateCheckAndFinishes() {
        HmsCore.install();
        HMSAgentCheckUpdateActivity activity = Robolectric.buildActivity(HMSAgentCheckUpdateActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("HMSAgent");
        assertEquals(1, logs.size());
        assertEquals("checkUpdate asked for " + activity.getPackageName(), logs.get(0).msg);
        assertTrue(activity.isFinishing());
    }
}
