/*
 * Wraps one BatchItem so Gson writes it under the "BatchItem" key, while an endpoint string and an
 * int type ride along outside the JSON.
 */
package com.sylatia.common.pinpoint;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class BatchItemContainer {

    @SerializedName("BatchItem")
    @Expose
    private BatchItem batchItem;
    /**
     * Transient, so Gson skips it and type in both directions; only the three-argument constructor
     * sets them, and they stay null and zero otherwise.
     */
    private transient String endpoint;
    private transient int type;


    public BatchItemContainer() {

    }

    public BatchItemContainer(BatchItem batchItem, String endPoint, int type){
        this.batchItem=batchItem;
        this.type=type;
        this.endpoint=endPoint;
    }

    public BatchItem getBatchItem() {
        return batchItem;
    }

    public void setBatchItem(BatchItem batchItem) {
        this.batchItem = batchItem;
    }

    public String getEndPoint() {
        return endpoint;
    }

    public int getType() {
        return type;
    }
}
