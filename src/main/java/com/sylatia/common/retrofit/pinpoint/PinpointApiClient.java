/*
 * getClient builds a Retrofit PinpointAPI on the OkHttp client from getHttpClient. For each
 * outgoing request, that client's interceptor takes one UTC timestamp and adds the host, date,
 * session-token and Authorization headers. getAuthorizationHeader hashes a canonical form of the
 * request and signs it with a key from getSignatureKey. The interceptor reads sdkCredentials when
 * each request is sent, so the field must be non-null by then.
 */
package com.sylatia.common.retrofit.pinpoint;

import android.annotation.SuppressLint;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sylatia.common.CommonServiceBroker;
import com.sylatia.common.GenericPersistenceManager;
import com.sylatia.common.retrofit.sdkapi.model.SdkCredentials;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.logging.HttpLoggingInterceptor;

import okio.Buffer;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Builds a PinpointAPI in which every request is signed with AWS Signature Version 4 from
 * sdkCredentials. The no-argument constructor takes the persisted credentials.
 */
public class PinpointApiClient {

    /**
     * The no-argument constructor keeps this default and the two-argument one replaces it;
     * Retrofit's builder requires the base URL to end with a slash.
     */
    private String baseUrl = "https://pinpoint.eu-central-1.amazonaws.com/v1/apps/TEST_PINPOINT_APP_ID/";
    private SdkCredentials sdkCredentials;
    private PinpointAPI pinpointAPI;

    public PinpointApiClient() {
        this.sdkCredentials = GenericPersistenceManager.getInstance().get(CommonServiceBroker.SDK_CREDENTIALS, SdkCredentials.class);
    }

    public PinpointApiClient(SdkCredentials sdkCredentials, String baseUrl) {
        this.sdkCredentials = sdkCredentials;
        this.baseUrl = baseUrl;
    }

    /**
     * Each call builds a new lenient Gson, OkHttp client and Retrofit instance and overwrites
     * pinpointAPI; the lenient Gson tolerates loosely formed JSON in responses.
     */
    public PinpointAPI getClient() {

        Gson gson = new GsonBuilder()
                .setLenient()
                .create();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(this.baseUrl)
                .client(getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(gson))
                .build();

        this.pinpointAPI = retrofit.create(PinpointAPI.class);

        return pinpointAPI;
    }

    /**
     * The OkHttp client that signs every request it sends; getClient's Retrofit instance uses it.
     */
    public OkHttpClient getHttpClient() {
        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        // BODY logs full request and response bodies. Interceptors run in the order added, so the
        // logger sees each request before the signing headers are attached.
        logging.setLevel(HttpLoggingInterceptor.Level.BODY);
        return new OkHttpClient.Builder().addInterceptor(logging).
                addInterceptor(chain -> {

                    // A single timestamp per request feeds both the x-amz-date header and the
                    // signature, so the two match to the second.
                    String utc_timestamp = getUTCTimestamp("yyyyMMdd'T'HHmmss'Z'");

                    // The signature is computed from the unmodified request; the header lines it
                    // covers are rebuilt as text in getAuthorizationHeader, not read from this
                    // builder.
                    Request request = chain.request().newBuilder()

                        .addHeader("host", chain.request().url().host())
                        .addHeader("x-amz-date", utc_timestamp )
                        .addHeader("X-Amz-Security-Token", sdkCredentials.session_token)
                        .addHeader("Authorization", getAuthorizationHeader(chain.request(), sdkCredentials, utc_timestamp))
                        .build();
                    return chain.proceed(request);
                }).
                build();
    }

    private String getAuthorizationHeader(Request request, SdkCredentials sdkCreds, String headerDate) {
        String date_stamp = getUTCTimestamp("yyyyMMdd");
        String region = "eu-central-1";
        String service = "mobiletargeting";
        // The scope is datestamp/region/service/aws4_request; with region and service fixed,
        // signatures fit only the eu-central-1 mobiletargeting endpoint.
        String credentialScope = date_stamp + '/' + region +
                '/' + service + '/' + "aws4_request";
        String signedHeaders = "content-type;host;x-amz-date";
        String payloadHash = getSHA256Hash(bodyToString(request.body()));

        // The string to sign is the algorithm, timestamp, scope and the hex SHA-256 of the
        // canonical request. In that request, the path is the URL with scheme and host stripped,
        // the blank line after it is an empty query string, and the content-type line is fixed
        // text.
        String signable = "AWS4-HMAC-SHA256\n"
                + headerDate + "\n"
                + credentialScope + "\n"
                + getSHA256Hash
                (request.method() + "\n"
                        + request.url().toString().replace("https://", "").replace("http://", "").replace(request.url().host(), "") + "\n"
                        + "\n"
                        + "content-type:application/json; charset=UTF-8\n"
                        + "host:" + request.url().host() + "\n"
                        + "x-amz-date:" + headerDate + "\n"
                        + "\n"
                        + signedHeaders + "\n"
                        + payloadHash);   //body
        byte[] signatureKey = new byte[0];
        try {
            signatureKey = getSignatureKey(sdkCreds.secret_key, date_stamp, region, service);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String signature_string = null;
        try {
            signature_string = bytesToHex(HmacSHA256(signable, signatureKey));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // For example, "Credential=KEYID/<datestamp>/eu-central-1/mobiletargeting/aws4_request".
        // SignedHeaders repeats the list used in the canonical request.
        String authorizationHeader = "AWS4-HMAC-SHA256 "
                + "Credential=" + sdkCreds.access_key_id + "/"
                + credentialScope + ", "
                + "SignedHeaders=" + signedHeaders + ", "
                + "Signature=" + signature_string;

        return authorizationHeader;
    }

    static byte[] HmacSHA256(String data, byte[] key) throws Exception {
        String algorithm = "HmacSHA256";
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Chains four HMACs: "AWS4" plus the secret keys the date stamp, and each result keys the next
     * of region, service and "aws4_request".
     */
    static byte[] getSignatureKey(String key, String dateStamp, String regionName, String serviceName) throws Exception {
        byte[] kDate = HmacSHA256(dateStamp, ("AWS4" + key).getBytes(StandardCharsets.UTF_8));
        byte[] kRegion = HmacSHA256(regionName, kDate);
        byte[] kService = HmacSHA256(serviceName, kRegion);
        byte[] kSigning = HmacSHA256("aws4_request", kService);
        return kSigning;
    }

    /**
     * Gives 64 lowercase hex characters; on any exception it prints the trace and returns null.
     */
    private static String getSHA256Hash(String data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(data.getBytes(StandardCharsets.UTF_8));
            return bytesToHex(hash); // make it printable
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }


    private static final char[] hexArray = "0123456789abcdef".toCharArray();

    /**
     * Each byte becomes two hex digits, high nibble first; the 0xFF mask maps negative bytes to 0
     * to 255, so byte -1 gives 255, written "ff".
     */
    public static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * A null body becomes the empty string, which is then hashed like any payload; otherwise the
     * body is written into a buffer and read back as UTF-8.
     */
    private String bodyToString(final RequestBody body) {
        try {
            final Buffer buffer = new Buffer();
            if (body != null)
                body.writeTo(buffer);
            else
                return "";
            return buffer.readUtf8();
        } catch (final IOException e) {
            return "did not work";
        }
    }

    /**
     * Formats the current instant in UTC; each call builds its own SimpleDateFormat, so concurrent
     * requests never share one.
     */
    public static String getUTCTimestamp(String pattern) {
        //format "yyyyMMdd'T'HHmmss'Z'"
        @SuppressLint({"SimpleDateFormat", "LocalSuppress"}) SimpleDateFormat simpleDateFormat = new SimpleDateFormat(pattern);
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("utc"));
        Date currentTime = new Date();
        return simpleDateFormat.format(currentTime);
    }

}
