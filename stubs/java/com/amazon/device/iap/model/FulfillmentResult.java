// Stand-in for Amazon In-App Purchasing's model class com.amazon.device.iap.model.FulfillmentResult (called members only).
package com.amazon.device.iap.model;

public enum FulfillmentResult {
    FULFILLED, UNAVAILABLE
}
