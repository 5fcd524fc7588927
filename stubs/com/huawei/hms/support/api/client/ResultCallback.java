// Stand-in for the HMS SDK, which no registry serves: receives a call's result.
package com.huawei.hms.support.api.client;

public interface ResultCallback<R> {
    void onResult(R result);
}
