package com.sollebex.unityhuaweipay;

import android.app.Activity;
import android.os.Bundle;

import com.huawei.android.hms.agent.HMSAgent;
import com.huawei.android.hms.agent.common.handler.ConnectHandler;

/**
 * 检查更新的activity
 */
public class HMSAgentCheckUpdateActivity extends Activity implements ConnectHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 1. connect service.
        HMSAgent.connect(this, this);
    }

    // 2. callback after calling connect.
    @Override
    public void onConnect(int rst) {
        // 3. after connecting to the service, call the check update api.
        HMSAgent.checkUpdate(this);
        // rst is never examined, so the update check runs and the activity closes whatever the
        // connect result.
        finish();
    }
}
