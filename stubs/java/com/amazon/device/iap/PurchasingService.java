// Stand-in for Amazon In-App Purchasing's entry point (com.amazon.device.iap.PurchasingService), called members only.
// No Amazon Appstore is here, so it answers unpaid: every request gets a FAILED response, posted on the main
// thread to the registered listener; nothing is bought, no product data and no receipts are given.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;

import java.util.Set;

public final class PurchasingService {
    private static PurchasingListener listener;
    private static int lastRequest = 0;

    private PurchasingService() {
    }

    public static void registerListener(Context context, PurchasingListener purchasingListener) {
        listener = purchasingListener;
    }

    public static RequestId purchase(String sku) {
        final RequestId id = nextRequestId();
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseResponse(new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, new UserData(null), null));
            }
        });
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        final RequestId id = nextRequestId();
        answer(new Runnable() {
            public void run() {
                listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.FAILED));
            }
        });
        return id;
    }

    public static RequestId getPurchaseUpdates(boolean reset) {
        final RequestId id = nextRequestId();
        answer(new Runnable() {
            public void run() {
                listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.FAILED, new UserData(null)));
            }
        });
        return id;
    }

    public static void notifyFulfillment(String receiptId, FulfillmentResult fulfillmentResult) {
    }

    private static synchronized RequestId nextRequestId() {
        return new RequestId("stand-in-request-" + (++lastRequest));
    }

    private static void answer(final Runnable response) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    response.run();
                }
            }
        });
    }
}
