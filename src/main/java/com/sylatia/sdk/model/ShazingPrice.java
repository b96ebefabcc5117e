package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * The subscription's price as the backend formats it for the user's language and country.
 */
public class ShazingPrice {

    @SerializedName("price")
    String mPrice;

    public String getPrice() {
        return mPrice;
    }
}
