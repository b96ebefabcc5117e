package com.sylatia.common.retrofit.sdkapi;

import com.sylatia.common.retrofit.sdkapi.model.SdkCredentials;

import retrofit2.Call;
import retrofit2.http.GET;

/**
 * The SDK backend's REST API, relative to its base URL.
 */
public interface SdkAPI {

    @GET("sdk-credentials")
    Call<SdkCredentials> getSdkCredentials();
}
