// Stand-in for the HMS SDK, which no registry serves: a query for the order of a request, signed by
// the merchant.
package com.huawei.hms.support.api.entity.pay;

public class OrderRequest {
    public String requestId;
    public String merchantId;
    public String time;
    public String sign;
}
