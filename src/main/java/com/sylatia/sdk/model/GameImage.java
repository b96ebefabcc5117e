package com.sylatia.sdk.model;

import com.google.gson.annotations.SerializedName;

/**
 * One image of the game's carousel in the purchase dialog.
 */
public class GameImage {

    /**
     * An image URL; the placeholders use the broken_image drawable's android.resource URI.
     */
    @SerializedName("imageUrl")
    String mGameImageUrl;

    public GameImage(String gameImageUrl) {
        mGameImageUrl = gameImageUrl;
    }

    public String getGameImageUrl() {
        return mGameImageUrl;
    }
}
