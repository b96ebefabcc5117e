package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * One app included in the subscription: its name and icon.
 */
public class ShazingBenefit {

    @SerializedName("name")
    String mName;

    /**
     * An image URL, or a drawable resource id written as a string.
     */
    @SerializedName("imageUrl")
    String mImageUrl;

    public ShazingBenefit(String name, String imageUrl) {
        mName = name;
        mImageUrl = imageUrl;
    }
}
