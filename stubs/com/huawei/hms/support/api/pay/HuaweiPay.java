// Stand-in for the HMS SDK, which no registry serves, and for the pay service behind it: pay()
// opens a checkout that only a payer outside stubs/ answers, and the order query knows an order as
// paid only once a test's own call has recorded it so.
package com.huawei.hms.support.api.pay;

import android.content.Intent;

import com.huawei.hms.api.Api;
import com.huawei.hms.api.HuaweiApiAvailability;
import com.huawei.hms.api.HuaweiApiClient;
import com.huawei.hms.support.api.client.PendingResult;
import com.huawei.hms.support.api.client.Status;
import com.huawei.hms.support.api.entity.pay.OrderRequest;
import com.huawei.hms.support.api.entity.pay.PayReq;

import java.util.HashSet;
import java.util.Set;

public final class HuaweiPay {
    public static final Api PAY_API = new Api();

    public static final class HuaweiPayApi {
        /** The checkout: the pay service's screen where the user pays, answering with a result. */
        public static final String ACTION_CHECKOUT = "com.huawei.hms.pay.CHECKOUT";
        public static final int STATUS_SUCCESS = 0;
        public static final int STATUS_PARAM_ERROR = 30001;
        public static final int STATUS_NOT_CONNECTED = 30004;
        public static final int STATUS_ORDER_NOT_FOUND = 30031;

        /**
         * Static and never cleared, so an order one test records stays paid for every later query
         * in the same process, whereas the real order query asks the pay service each time.
         */
        private static final Set<String> paidOrders = new HashSet<>();

        public static PendingResult<PayResult> pay(HuaweiApiClient client, PayReq request) {
            if (!client.isConnected()) {
                return new PendingResult<>(new PayResult(new Status(STATUS_NOT_CONNECTED, null)));
            }
            Intent checkout = new Intent(ACTION_CHECKOUT)
                    .setPackage(HuaweiApiAvailability.SERVICES_PACKAGE)
                    .putExtra("productName", request.productName)
                    .putExtra("productDesc", request.productDesc)
                    .putExtra("merchantId", request.merchantId)
                    .putExtra("applicationID", request.applicationID)
                    .putExtra("amount", request.amount)
                    .putExtra("requestId", request.requestId)
                    .putExtra("country", request.country)
                    .putExtra("currency", request.currency)
                    .putExtra("sdkChannel", request.sdkChannel)
                    .putExtra("urlVer", request.urlVer)
                    .putExtra("merchantName", request.merchantName)
                    .putExtra("serviceCatalog", request.serviceCatalog)
                    .putExtra("extReserved", request.extReserved)
                    .putExtra("sign", request.sign);
            return new PendingResult<>(new PayResult(new Status(STATUS_SUCCESS, checkout)));
        }

        public static PendingResult<OrderResult> getOrderDetail(HuaweiApiClient client, OrderRequest request) {
            int statusCode;
            if (!client.isConnected()) {
                statusCode = STATUS_NOT_CONNECTED;
            } else if (request.requestId == null) {
                statusCode = STATUS_PARAM_ERROR;
            } else {
                statusCode = paidOrders.contains(request.requestId) ? STATUS_SUCCESS : STATUS_ORDER_NOT_FOUND;
            }
            return new PendingResult<>(new OrderResult(new Status(statusCode, null)));
        }

        /** Reads the checkout's answer; null when the Intent carries none. */
        public static PayResultInfo getPayResultInfoFromIntent(Intent data) {
            if (data == null || !data.hasExtra("returnCode")) {
                return null;
            }
            PayResultInfo info = new PayResultInfo();
            info.returnCode = data.getIntExtra("returnCode", 0);
            info.userName = data.getStringExtra("userName");
            info.orderID = data.getStringExtra("orderID");
            info.amount = data.getStringExtra("amount");
            info.errMsg = data.getStringExtra("errMsg");
            info.time = data.getStringExtra("time");
            info.requestId = data.getStringExtra("requestId");
            info.sign = data.getStringExtra("sign");
            return info;
        }

        /** Records an order as paid, as the pay service would once it is paid: only a test's own call may. */
        public static void recordPaidOrder(String requestId) {
            paidOrders.add(requestId);
        }
    }
}
