// Stand-in for the HMS SDK, which no registry serves: what a call answers, with its status.
package com.huawei.hms.support.api.client;

public class Result {
    private final Status status;

    public Result(Status status) {
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
