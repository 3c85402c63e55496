// Stand-in for Amazon In-App Purchasing's model class com.amazon.device.iap.model.UserData (called members only).
package com.amazon.device.iap.model;

public final class UserData {
    private final String userId;

    public UserData(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }
}
