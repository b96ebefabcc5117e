/*
 * Holds one event's attribute values as Gson-mapped fields with lowercase or snake_case JSON keys.
 * The fields are filled only through setters and have no getters, so the values leave the object
 * only through serialization.
 */
package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventAttributes {

    @SerializedName("userid")
    @Expose
    private String userId;
    /**
     * the SDK key for the current app
     */
    @SerializedName("sdkkey")
    @Expose
    private String sdkkey;
    @SerializedName("familyid")
    @Expose
    private String familyid;
    @SerializedName("android_id")
    @Expose
    private String android_id;
    /**
     * Both booleans are primitives that start false, so an event whose subscription or trial
     * setter is never called still serializes these keys as false.
     */
    @SerializedName("has_active_subscription")
    @Expose
    private boolean hasActiveSubscription;
    @SerializedName("is_in_trial")
    @Expose
    private boolean isInTrial;
    @SerializedName("customevent")
    @Expose
    private String customEvent;

    @SerializedName("triggering_game")
    @Expose
    private String triggeringGame;



    public void setUserId (String userId) {
        this.userId = userId;
    }

    /**
     * Only the method name differs in case; the value lands under the "sdkkey" JSON key.
     */
    public void setSDKKey(String SDKkey) {
        this.sdkkey = SDKkey;
    }

    public void setFamilyId (String fam_id) {
        this.familyid = fam_id;
    }

    public void setAndroidId (String android_id) {
        this.android_id = android_id;
    }

    public void setHasActiveSubscription (boolean hasActiveSubscription) {
        this.hasActiveSubscription = hasActiveSubscription;
    }

    public void setInTrial (boolean is_in_trial) {
        this.isInTrial = is_in_trial;
    }

    public void setCustomEvent (String custom_event) {
        this.customEvent = custom_event;
    }

    public void setTriggeringGame(String triggeringGame) {
        this.triggeringGame = triggeringGame;
    }
}
