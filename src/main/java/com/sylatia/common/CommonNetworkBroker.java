package com.sylatia.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.sylatia.common.pinpoint.BatchItemContainer;
import com.sylatia.common.retrofit.pinpoint.PinpointApiClient;
import com.sylatia.common.retrofit.pinpoint.PinpointService;
import com.sylatia.common.retrofit.sdkapi.model.SdkCredentials;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Sends the SDK's requests off the main thread and hands every outcome to its CallbackNetwork on
 * the main looper. The backend's base URL is the one stored under
 * GenericPersistenceManager.KEY_ENVIRONMENT, read at each request.
 */
public class CommonNetworkBroker {

    /**
     * Base URLs of the SDK backend; any other stored URL counts as a custom environment.
     */
    public static final String ENV_PROD = "https://api.sdk-service.example/v1/";
    public static final String ENV_TEST = "https://api.test.sdk-service.example/v1/";

    private static final MediaType JSON = MediaType.get("application/json; charset=UTF-8");

    private static CommonNetworkBroker INSTANCE;

    private final OkHttpClient mClient = new OkHttpClient();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private String mSDKAccessKey;
    private String mSDKSecret;
    private String mAmzSecurityToken;

    /**
     * Replaces the instance. The context is not kept: settings are read through
     * GenericPersistenceManager, which must already be initialised.
     */
    public static void initInstance(Context inContext) {
        INSTANCE = new CommonNetworkBroker();
    }

    public static CommonNetworkBroker getInstance() {
        return INSTANCE;
    }

    public static String getUTCTimestamp(String pattern) {
        return PinpointApiClient.getUTCTimestamp(pattern);
    }

    public Environment getEnvironment() {
        String baseUrl = getBaseUrl();
        if (ENV_PROD.equals(baseUrl)) {
            return Environment.PRODUCTION;
        } else if (ENV_TEST.equals(baseUrl)) {
            return Environment.TEST;
        }
        return Environment.CUSTOM;
    }

    public void setSDKAccessKey(String inAccessKey) {
        mSDKAccessKey = inAccessKey;
    }

    public void setSDKSecret(String inSecret) {
        mSDKSecret = inSecret;
    }

    public void setAmzSecurityToken(String inToken) {
        mAmzSecurityToken = inToken;
    }

    /**
     * GETs inPath, which starts with "/", from the stored base URL, with any extra headers given.
     */
    public void sendGet(String inPath, Map<String, String> inHeaders, CallbackNetwork inCallback) {
        Request.Builder builder = new Request.Builder().url(join(getBaseUrl(), inPath));
        if (inHeaders != null) {
            for (Map.Entry<String, String> header : inHeaders.entrySet()) {
                builder.addHeader(header.getKey(), header.getValue());
            }
        }
        enqueue(mClient, builder.build(), inCallback);
    }

    /**
     * POSTs the container as JSON to its endpoint path under the Pinpoint base URL, signed with
     * the access key, secret and security token set last.
     */
    public void sendPinpointPost(BatchItemContainer inContainer, CallbackNetwork inCallback) {
        SdkCredentials credentials = new SdkCredentials();
        credentials.access_key_id = mSDKAccessKey;
        credentials.secret_key = mSDKSecret;
        credentials.session_token = mAmzSecurityToken;
        String pinpointBaseUrl = PinpointService.getInstance().getPinpointBaseUrl();

        Request request = new Request.Builder()
                .url(join(pinpointBaseUrl, inContainer.getEndPoint()))
                .post(RequestBody.create(JSON, new Gson().toJson(inContainer)))
                .build();
        enqueue(new PinpointApiClient(credentials, pinpointBaseUrl).getHttpClient(), request, inCallback);
    }

    private String getBaseUrl() {
        return GenericPersistenceManager.getInstance().getString(GenericPersistenceManager.KEY_ENVIRONMENT, ENV_PROD);
    }

    /**
     * For example, "https://host/v1/" and "/events" give "https://host/v1/events".
     */
    private static String join(String inBaseUrl, String inPath) {
        return inBaseUrl.replaceAll("/+$", "") + inPath;
    }

    private void enqueue(OkHttpClient inClient, Request inRequest, final CallbackNetwork inCallback) {
        inClient.newCall(inRequest).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                mMainHandler.post(inCallback::networkFailure);
            }

            @Override
            public void onResponse(Call call, Response response) {
                final int code = response.code();
                final String message = response.message();
                final String body;
                try (ResponseBody responseBody = response.body()) {
                    body = responseBody.string();
                } catch (IOException e) {
                    onFailure(call, e);
                    return;
                }
                mMainHandler.post(() -> {
                    if (code >= 200 && code < 300) {
                        inCallback.success(body);
                    } else if (code == 401 || code == 403) {
                        inCallback.authFailure();
                    } else if (code >= 500) {
                        inCallback.serverFailure();
                    } else {
                        inCallback.failure(code, message);
                    }
                });
            }
        });
    }
}
