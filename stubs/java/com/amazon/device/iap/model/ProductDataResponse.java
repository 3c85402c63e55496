// Stand-in for Amazon In-App Purchasing's model class com.amazon.device.iap.model.ProductDataResponse (called members only).
package com.amazon.device.iap.model;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

public final class ProductDataResponse {
    public enum RequestStatus { SUCCESSFUL, FAILED, NOT_SUPPORTED }

    private final RequestStatus requestStatus;

    public ProductDataResponse(RequestId requestId, RequestStatus requestStatus) {
        this.requestStatus = requestStatus;
    }

    public RequestStatus getRequestStatus() {
        return requestStatus;
    }

    public Set<String> getUnavailableSkus() {
        return Collections.emptySet();
    }

    public Map<String, Product> getProductData() {
        return Collections.emptyMap();
    }
}
