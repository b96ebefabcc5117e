package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The events of one batch item, serialized as {"EventId": {...}}.
 */
public class Events {

    @SerializedName("EventId")
    @Expose
    private EventId eventId;

    public void setEventId(EventId eventId) {
        this.eventId = eventId;
    }
}
