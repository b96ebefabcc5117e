package com.sylatia.common.retrofit.sdkapi.model;

/**
 * Temporary credentials from the SDK backend's sdk-credentials call; the field names are the JSON
 * keys. expiry is an ISO-8601 instant in UTC.
 */
public class SdkCredentials {
    public String access_key_id;
    public String secret_key;
    public String session_token;
    public String expiry;
}
