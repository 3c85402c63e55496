// Stand-in for Amazon In-App Purchasing's model class com.amazon.device.iap.model.RequestId (called members only).
package com.amazon.device.iap.model;

public final class RequestId {
    private final String id;

    public RequestId(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return id;
    }
}
