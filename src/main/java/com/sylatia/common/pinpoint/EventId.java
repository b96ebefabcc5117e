/*
 * Models one event for Gson: type, client SDK version, timestamp text and Metrics under their JSON
 * keys, plus an EventAttributes object. The attributes object is created with the instance and
 * never replaced, and its values are written only through the forwarding setters here. As a
 * result, every EventId carries an "Attributes" object, even when no attribute setter was called.
 */
package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class EventId {

    @SerializedName("EventType")
    @Expose
    private String eventType;
    @SerializedName("ClientSdkVersion")
    @Expose
    private String clientSdkVersion;
    @SerializedName("Timestamp")
    @Expose
    private String timestamp;
    @SerializedName("Metrics")
    @Expose
    private Metrics metrics;

    /**
     * The field initializer runs for both constructors, so the forwarding setters below never meet
     * a null attributes object.
     */
    @SerializedName("Attributes")
    @Expose
    private EventAttributes attributes = new EventAttributes();


    public EventId() {

    }

    /**
     * Leaves attributes at its empty default; attribute values must come afterwards through the
     * setters.
     */
    public EventId(String eventType, String clientSdkVersion, String timestamp, Metrics metrics) {

        this.eventType = eventType;
        this.clientSdkVersion = clientSdkVersion;
        this.timestamp = timestamp;
        this.metrics = metrics;
    }

    public String getEventType() {
        return eventType;
    }

    public void setEventType(String eventType) {
        this.eventType = eventType;
    }

    public String getClientSdkVersion() {
        return clientSdkVersion;
    }

    public void setClientSdkVersion(String clientSdkVersion) {
        this.clientSdkVersion = clientSdkVersion;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public Metrics getMetrics() {
        return metrics;
    }

    public void setMetrics(Metrics metrics) {
        this.metrics = metrics;
    }

    /**
     * This and each setter below write straight into the shared attributes object; calling one
     * twice keeps only the later value.
     */
    public void setUserId (String userId) {
        attributes.setUserId(userId);
    }

    public void setSDKKey(String SDKkey) {
        attributes.setSDKKey(SDKkey);
    }

    public void setFamilyId (String fam_id) {
        attributes.setFamilyId(fam_id);
    }

    public void setAndroidId (String android_id) {
        attributes.setAndroidId(android_id);
    }

    public void setHasActiveSubscription (boolean hasActiveSubscription) {
        attributes.setHasActiveSubscription(hasActiveSubscription);
    }

    public void setInTrial (boolean is_in_trial) {
        attributes.setInTrial(is_in_trial);
    }

    public void setCustomEvent (String custom_event) {
        attributes.setCustomEvent(custom_event);
    }

    public void setTriggeringGame (String game) {
        attributes.setTriggeringGame(game);
    }
}
