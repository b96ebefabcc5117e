package com.sylatia.common.retrofit.pinpoint;

import com.sylatia.common.CommonNetworkBroker;
import com.sylatia.common.CommonServiceBroker;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.common.pinpoint.Demographic;
import com.sylatia.common.pinpoint.User;
import com.sylatia.common.retrofit.pinpoint.model.ChannelType;
import com.sylatia.common.retrofit.pinpoint.model.EndpointBatchItem;
import com.sylatia.common.retrofit.pinpoint.model.EndpointBatchRequest;
import com.sylatia.common.retrofit.pinpoint.model.Location;
import com.sylatia.common.retrofit.pinpoint.model.OptOutType;
import com.sylatia.common.retrofit.sdkapi.SdkAPIClient;
import com.sylatia.common.retrofit.sdkapi.model.SdkCredentials;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import java9.util.concurrent.CompletableFuture;

import okhttp3.ResponseBody;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Pinpoint API Service class
 */
public class PinpointService {

    private String pinpointBaseUrl;
    private String sdkApiBaseUrl;
    SdkCredentials sdkCredentials;

    /**
     * Created lazily on the first getInstance call. The environment is read only at that point.
     */
    private static PinpointService pinpointService;

    /**
     * Reads the stored environment, defaulting to production, and picks the SDK and Pinpoint base
     * URLs that match it. A custom environment's stored base URL serves as both.
     */
    private PinpointService() {
        String environment = GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.KEY_ENVIRONMENT, CommonNetworkBroker.ENV_PROD);
        if (environment.equals(CommonNetworkBroker.ENV_PROD)) {
            this.sdkApiBaseUrl = CommonNetworkBroker.ENV_PROD;
            this.pinpointBaseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/PROD_PINPOINT_APP_ID/";
        } else if (environment.equals(CommonNetworkBroker.ENV_TEST)) {
            this.sdkApiBaseUrl = CommonNetworkBroker.ENV_TEST;
            this.pinpointBaseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/TEST_PINPOINT_APP_ID/";
        } else {
            this.sdkApiBaseUrl = this.pinpointBaseUrl = environment;
        }
    }

    public String getPinpointBaseUrl() {
        return pinpointBaseUrl;
    }

    public static PinpointService getInstance() {
        if (pinpointService == null) {
            pinpointService = new PinpointService();
        }
        return pinpointService;
    }


    /**
     * Uses the in-memory credentials first, then the persisted ones, and completes at once if they
     * have not expired. A fresh fetch starts every time on a new single-thread executor. Because a
     * CompletableFuture completes only once, after an early completion that fetch only refreshes
     * the cache and the persisted copy. The executor is shut down once the fetch is handed on.
     */
    public CompletableFuture<SdkCredentials> getSdkCredentials() throws Exception {

        CompletableFuture<SdkCredentials> future = new CompletableFuture<>();

        if (this.sdkCredentials == null) {
            this.sdkCredentials = GenericPersistenceManager.getInstance().get(CommonServiceBroker.SDK_CREDENTIALS, SdkCredentials.class);
        }

        if (this.sdkCredentials != null) {
            // isBefore compares instants, so shifting to the default zone does not change the
            // result.
            DateTime expiry = new DateTime(this.sdkCredentials.expiry, DateTimeZone.UTC).withZone(DateTimeZone.getDefault()); // expiry is in UTC, compared in local time
            if (new DateTime().isBefore(expiry)) {
                future.complete(sdkCredentials);
            }
        }

        ExecutorService executorService = Executors.newSingleThreadExecutor();
        executorService.submit(() -> new SdkAPIClient(sdkApiBaseUrl).getClient().getSdkCredentials().enqueue(new Callback<SdkCredentials>() {

            @Override
            public void onResponse(Call<SdkCredentials> call, Response<SdkCredentials> response) {
                // Retrofit gives a null body for a non-2xx response. That null is cached,
                // persisted and returned, so callers must check for null.
                sdkCredentials = response.body();
                GenericPersistenceManager.getInstance().set(CommonServiceBroker.SDK_CREDENTIALS, sdkCredentials);
                future.complete(sdkCredentials);
            }

            @Override
            public void onFailure(Call<SdkCredentials> call, Throwable t) {
                future.completeExceptionally(t);
            }
        }));
        executorService.shutdown();

        return future;
    }

    /**
     * Register a push token
     *
     * @param pushToken the token
     * @return the response code
     */
    public CompletableFuture<String> registerPushToken(String pushToken, Demographic demographic,
                                                       Map<String, List<String>> attributes, Map<String, String> metrics,
                                                       Location location, User user, String sdkkey) {
        // Completes with the status code as text for codes 200 to 299; for example, 202 gives
        // "202". Any other status, a credential or a transport failure completes it exceptionally.
        CompletableFuture<String> future = new CompletableFuture<>();
        try {
                getSdkCredentials().thenAccept(sdkcreds -> {
                    if (sdkcreds == null) {
                        future.completeExceptionally(new IOException("Bad credentials"));
                        return;
                    }

                    // Sent as a single-item batch on the GCM channel with OptOutType.NONE.
                    EndpointBatchItem batchitem = new EndpointBatchItem(ChannelType.GCM, pushToken, null, OptOutType.NONE,
                        null, location, demographic, null, attributes, metrics, user, sdkkey);

                    EndpointBatchRequest endpointBatchRequest = new EndpointBatchRequest(Arrays.asList(
                        batchitem));
                    // Uses a new client signed with the credentials just obtained, never with the
                    // instance field.
                    new PinpointApiClient(sdkcreds, pinpointBaseUrl).getClient().updateEndpoint(endpointBatchRequest).enqueue(new Callback<ResponseBody>() {
                        @Override
                        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                            if (response.code() >= 200 && response.code() < 300) {
                                future.complete(response.code() + "");
                            } else {
                                future.completeExceptionally(new IOException("Status " + response.code()));
                            }
                        }

                        @Override
                        public void onFailure(Call<ResponseBody> call, Throwable t) {
                            future.completeExceptionally(t);
                        }
                    });
                }).exceptionally(t -> {
                    future.completeExceptionally(t);
                    return null;
                });
            }  catch (Exception e) {
            future.completeExceptionally(e);
        }

        return future;
    }

    /**
     * Checks that we have valid credentials
     * This method ensures that our credentials are not null and the current time is before their expiration date.
     * @throws Exception
     */
    private void ensureValidSdkCredentials() throws Exception {
        if (this.sdkCredentials == null) {
            this.sdkCredentials = GenericPersistenceManager.getInstance().get(CommonServiceBroker.SDK_CREDENTIALS, SdkCredentials.class);
        }

        if (this.sdkCredentials != null) {
            DateTime expiry = new DateTime(this.sdkCredentials.expiry, DateTimeZone.UTC).withZone(DateTimeZone.getDefault()); // expiry is in UTC, compared in local time
            if (new DateTime().isBefore(expiry)) {
                return;
            }
        }

        this.getSdkCredentials().thenAccept((credentials) -> {
            this.sdkCredentials = credentials;
            GenericPersistenceManager.getInstance().set(CommonServiceBroker.SDK_CREDENTIALS, this.sdkCredentials);
        });

    }
}
