/*
 * Project state read by Gson from the isActive and status fields; a missing isActive reads as
 * false.
 */
package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

public class ProjectStatus {

    @SerializedName("isActive")
    Boolean mIsActive;

    @SerializedName("status")
    String mStatus;

    boolean getIsActive() {
        if(mIsActive == null)
            return false;
        else
            return mIsActive;
    }

}
