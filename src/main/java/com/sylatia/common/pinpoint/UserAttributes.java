/*
 * Holds user attributes that Gson writes as single-element lists. Each setter replaces its list
 * with a new one that holds only the given value.
 */
package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

class UserAttributes {

    /** the SDK key for the current app */
    @SerializedName("sdkkey")
    @Expose
    private List<String> sdkkey;

    @SerializedName("has_active_subscription")
    @Expose
    private List<Boolean> hasActiveSubscription;
    @SerializedName("is_in_trial")
    @Expose
    private List<Boolean> isInTrial;

    public void setSDKKey(String SDKkey) {

        // A fresh list on each call means two calls leave one element, the latest, not two; lists
        // whose setter was never called stay null.
        this.sdkkey = new ArrayList<>();
        sdkkey.add(SDKkey);
    }

    public void setHasActiveSubscription (boolean hasActiveSubscription) {
        this.hasActiveSubscription = new ArrayList<>();
        this.hasActiveSubscription.add(hasActiveSubscription);
    }

    public void setInTrial (boolean is_in_trial) {
        this.isInTrial = new ArrayList<>();
        isInTrial.add(is_in_trial);
    }
}
