/*
 * Pairs a Demographic with a User for an event batch item; both start null and stay so until their
 * setters run.
 */
package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The device an event comes from, serialized as {"Demographic": ..., "User": ...}.
 */
public class Endpoint {

    @SerializedName("Demographic")
    @Expose
    private Demographic demographic;
    @SerializedName("User")
    @Expose
    private User user;

    public void setDemographic(Demographic demographic) {
        this.demographic = demographic;
    }

    public void setUser(User user) {
        this.user = user;
    }
}
