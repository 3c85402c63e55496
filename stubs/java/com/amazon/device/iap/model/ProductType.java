// Stand-in for Amazon In-App Purchasing's model class com.amazon.device.iap.model.ProductType (called members only).
package com.amazon.device.iap.model;

public enum ProductType {
    CONSUMABLE, ENTITLED, SUBSCRIPTION
}
