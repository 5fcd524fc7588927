// Stand-in for the HMS SDK's agent, which no registry serves: told how a connection ended.
package com.huawei.android.hms.agent.common.handler;

public interface ConnectHandler {
    void onConnect(int rst);
}
