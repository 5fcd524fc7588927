// Stand-in for the HMS SDK, which no registry serves: the answer to an order query.
package com.huawei.hms.support.api.pay;

import com.huawei.hms.support.api.client.Result;
import com.huawei.hms.support.api.client.Status;

public class OrderResult extends Result {
    public OrderResult(Status status) {
        super(status);
    }
}
