// Stand-in for the HMS SDK, which no registry serves: the checkout's answer, signed by the pay service.
package com.huawei.hms.support.api.pay;

public class PayResultInfo {
    int returnCode;
    String userName;
    String orderID;
    String amount;
    String errMsg;
    String time;
    String requestId;
    String sign;

    public int getReturnCode() {
        return returnCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getOrderID() {
        return orderID;
    }

    public String getAmount() {
        return amount;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public String getTime() {
        return time;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getSign() {
        return sign;
    }
}
