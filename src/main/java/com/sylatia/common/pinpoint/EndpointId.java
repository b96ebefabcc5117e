/*
 * Pairs an Endpoint with its Events so Gson writes them under the "Endpoint" and "Events" keys;
 * either may be given to the constructor, set later, or left null.
 */
package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * A general class used in pinpoint
 */
public class EndpointId {

    @SerializedName("Endpoint")
    @Expose
    private Endpoint endpoint;
    @SerializedName("Events")
    @Expose
    private Events events;

    public EndpointId() {

    }

    /**
     * Keeps the two references as passed, with no copy or null check.
     */
    public EndpointId(Endpoint endpoint, Events events) {
        this.endpoint = endpoint;
        this.events = events;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(Endpoint endpoint) {
        this.endpoint = endpoint;
    }

    public Events getEvents() {
        return events;
    }

    public void setEvents(Events events) {
        this.events = events;
    }
}
