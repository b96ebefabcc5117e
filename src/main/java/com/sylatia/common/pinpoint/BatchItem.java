package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * The events of one endpoint, serialized as {"EndpointId": {"Endpoint": ..., "Events": ...}}.
 */
public class BatchItem {

    @SerializedName("EndpointId")
    @Expose
    private EndpointId endpointId;

    public void setEndpointId(EndpointId endpointId) {
        this.endpointId = endpointId;
    }
}
