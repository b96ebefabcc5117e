/*
 * Holds an endpoint's device details as plain strings, used both by Endpoint and by
 * EndpointBatchItem. Each setter only stores its value, with no check or conversion, and a field
 * never set stays null.
 */
package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * Device details of an endpoint, under Pinpoint's demographic keys.
 */
public class Demographic {

    @SerializedName("Make")
    @Expose
    private String make;
    @SerializedName("Model")
    @Expose
    private String model;
    @SerializedName("ModelVersion")
    @Expose
    private String modelVersion;
    @SerializedName("Timezone")
    @Expose
    private String timezone;
    @SerializedName("Locale")
    @Expose
    private String locale;
    @SerializedName("AppVersion")
    @Expose
    private String appVersion;
    @SerializedName("Platform")
    @Expose
    private String platform;
    @SerializedName("PlatformVersion")
    @Expose
    private String platformVersion;

    public void setMake(String make) {
        this.make = make;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public void setModelVersion(String modelVersion) {
        this.modelVersion = modelVersion;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setLocale(String locale) {
        this.locale = locale;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public void setPlatformVersion(String platformVersion) {
        this.platformVersion = platformVersion;
    }
}
