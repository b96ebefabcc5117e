/*
 * Carries one endpoint for the PUT endpoints call: EndpointBatchRequest wraps a list of these as
 * its Item array for PinpointAPI.updateEndpoint. All twelve fields are set once by the
 * constructor. There are no getters or setters, so an item cannot be changed after it is built.
 * Passing null for an argument leaves that key out of the JSON.
 */
package com.sylatia.common.retrofit.pinpoint.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.sylatia.common.pinpoint.Demographic;
import com.sylatia.common.pinpoint.User;

import java.util.List;
import java.util.Map;

/**
 * One endpoint of an endpoint batch update. Gson's default settings leave out a field that is
 * null.
 */
public class EndpointBatchItem {

    @SerializedName("ChannelType")
    @Expose
    private ChannelType channelType;
    /**
     * The push token for the GCM channel.
     */
    @SerializedName("Address")
    @Expose
    private String address;
    @SerializedName("EffectiveDate")
    @Expose
    private String effectiveDate;
    @SerializedName("OptOut")
    @Expose
    private OptOutType optOut;
    @SerializedName("EndpointStatus")
    @Expose
    private String endpointStatus;
    /**
     * Location has no fields, so a non-null one is written as an empty object {}.
     */
    @SerializedName("Location")
    @Expose
    private Location location;
    @SerializedName("Demographic")
    @Expose
    private Demographic demographic;
    @SerializedName("RequestId")
    @Expose
    private String requestId;
    /**
     * Each attribute name maps to a list of values, written as for example {"k":["a","b"]}, while
     * Metrics maps each name to a single string.
     */
    @SerializedName("Attributes")
    @Expose
    private Map<String, List<String>> attributes;
    @SerializedName("Metrics")
    @Expose
    private Map<String, String> metrics;
    @SerializedName("User")
    @Expose
    private User user;
    @SerializedName("Id")
    @Expose
    private String id;

    /**
     * Arguments follow field order. Four of them (effectiveDate, endpointStatus, requestId, id)
     * are Strings, so swapping any two still compiles.
     */
    public EndpointBatchItem(ChannelType channelType, String address, String effectiveDate, OptOutType optOut,
                             String endpointStatus, Location location, Demographic demographic, String requestId,
                             Map<String, List<String>> attributes, Map<String, String> metrics, User user, String id) {
        this.channelType = channelType;
        this.address = address;
        this.effectiveDate = effectiveDate;
        this.optOut = optOut;
        this.endpointStatus = endpointStatus;
        this.location = location;
        this.demographic = demographic;
        this.requestId = requestId;
        this.attributes = attributes;
        this.metrics = metrics;
        this.user = user;
        this.id = id;
    }
}
