package com.sylatia.common.retrofit.pinpoint;

import com.sylatia.common.retrofit.pinpoint.model.EndpointBatchRequest;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.PUT;

/**
 * Pinpoint's REST API, relative to an app's base URL (".../v1/apps/{application-id}/").
 */
public interface PinpointAPI {

    /**
     * Creates or updates a batch of endpoints.
     */
    @PUT("endpoints")
    Call<ResponseBody> updateEndpoint(@Body EndpointBatchRequest endpointBatchRequest);
}
