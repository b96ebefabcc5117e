package com.sylatia.common.retrofit.sdkapi;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds an SdkAPI for a base URL, which must end with "/".
 */
public class SdkAPIClient {

    private final String baseUrl;

    public SdkAPIClient(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public SdkAPI getClient() {
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        return retrofit.create(SdkAPI.class);
    }
}
