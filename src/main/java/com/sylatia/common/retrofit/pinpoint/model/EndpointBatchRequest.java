/*
 * Wraps the endpoint items as the body's single Item array, keeping the list it is given rather
 * than a copy.
 */
package com.sylatia.common.retrofit.pinpoint.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Body of an endpoint batch update: {"Item": [...]}.
 */
public class EndpointBatchRequest {

    @SerializedName("Item")
    @Expose
    private List<EndpointBatchItem> item;

    public EndpointBatchRequest(List<EndpointBatchItem> item) {
        this.item = item;
    }
}
