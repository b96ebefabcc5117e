/*
 * Builds analytics events from device details and values supplied by subclasses, then sends them
 * one at a time to an events endpoint. registerEvent assembles a BatchItemContainer and adds it to
 * mConsumableEventQueue. The queue passes each item to handleObject on the main thread, which
 * loads the stored credentials, fetching them first if none are stored, gives them to
 * CommonNetworkBroker and posts the item. The network outcome decides what the queue does next:
 * success, or a rejection of freshly fetched credentials, moves on to the next item; network and
 * server failures put the item back; a rejection made with cached credentials clears the cache and
 * retries the same item.
 */
package com.sylatia.common;

import android.os.Build;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.annotations.SerializedName;
import com.sylatia.common.pinpoint.BatchItem;
import com.sylatia.common.pinpoint.BatchItemContainer;
import com.sylatia.common.pinpoint.Demographic;
import com.sylatia.common.pinpoint.Endpoint;
import com.sylatia.common.pinpoint.EndpointId;
import com.sylatia.common.pinpoint.EventId;
import com.sylatia.common.pinpoint.Events;
import com.sylatia.common.pinpoint.User;

import java.util.Locale;
import java.util.TimeZone;

/**
 * Subclasses supply identity and subscription state; registerEvent reads these on the thread that
 * calls it, each time an event is recorded.
 */
public abstract class CommonServiceBroker implements ConsumableQueue.ObjectHandler {

    private static final String TAG = "CommonServiceBroker";

    /**
     * Key under which GenericPersistenceManager stores the credentials as JSON; writing null to it
     * clears the cache, which forces a fetch on the next item.
     */
    public static final String SDK_CREDENTIALS = "SDK_CREDENTIALS";
    /**
     * A fetch appends an "?id=" query to this path only when mSDKCredentialsInfo is non-null at
     * the time of the call.
     */
    private static final String PATH_SDK_CREDENTIALS = "/sdk-credentials";

    /**
     * Constructing the queue starts its own HandlerThread, and this broker is the handler that
     * receives every dequeued item.
     */
    protected ConsumableQueue mConsumableEventQueue = new ConsumableQueue(this);

    /**
     * handleObject overwrites this from persistence before every send, so clearing the stored
     * value leaves the field null on the next pass.
     */
    private SDKCredentialsInfo mSDKCredentialsInfo;

    public abstract String getSDKKey();
    /**
     * getUserId, getFamilyId and getTriggeringGame may return null, and registerEvent sends "" in
     * their place; getAndroidId and getSDKKey are sent exactly as returned.
     */
    public abstract String getUserId();
    public abstract String getTriggeringGame();
    public abstract String getAppVersion();
    public abstract String getFamilyId();
    public abstract String getAndroidId();
    public abstract boolean isInTrial();
    public abstract boolean hasActiveSubscription();

    ///////////////////////////////////////
    // event name constants:
    ///////////////////////////////////////
    public static final String EVENT_OPEN = "EVENT_OPEN";
    /**
     * Has the same value as EVENT_CLICK_WHAT_IS_SHAZING, so an event registered under either name
     * is recorded identically.
     */
    public static final String EVENT_TRIAL_FROM_GAME = "EVENT_CLICK_WHAT_IS_SHAZING";
    public static final String EVENT_CLICK_WHAT_IS_SHAZING = "EVENT_CLICK_WHAT_IS_SHAZING";

    public static final String EVENT_SUBSCRIBE_FROM_GAME = "EVENT_SUBSCRIBE_FROM_GAME";
    public static final String EVENT_SUBSCRIBE_FROM_MASTER_APP = "EVENT_SUBSCRIBE_FROM_MASTER_APP";

    public CommonServiceBroker() {}

    /**
     * Only builds the item and queues it. The item is nested as BatchItem, then EndpointId, which
     * holds an Endpoint (Demographic plus an empty User) and an Events with one EventId. The
     * timestamp is taken here, so it records when the event happened, not when it was sent.
     */
    public void registerEvent(String inEventId) {
        BatchItem item = new BatchItem();

        // endpoint id
        EndpointId endpointId = new EndpointId();
        // Linking endpointId before it is filled works because item keeps this same object, which
        // is completed further down.
        item.setEndpointId(endpointId);

        // endpoint
        Endpoint endpoint = new Endpoint();

        Demographic demographic = new Demographic();
        // make
        demographic.setMake(Build.MANUFACTURER);
        // model
        demographic.setModel(Build.MODEL);
        // model version
        demographic.setModelVersion(System.getProperty("os.version"));
        // time zone
        demographic.setTimezone(TimeZone.getDefault().getDisplayName());
        // locale
        demographic.setLocale(Locale.getDefault().getLanguage());
        // app version
        demographic.setAppVersion(getAppVersion());
        // platform
        demographic.setPlatform("Android");
        // platform version
        demographic.setPlatformVersion(Build.VERSION.RELEASE);

        endpoint.setDemographic(demographic);
        endpoint.setUser(new User());

        // events
        Events events = new Events();
        EventId eventId = new EventId();
        events.setEventId(eventId);

        // user id
        eventId.setUserId(getUserId() == null ? "" : getUserId());
        // android id
        eventId.setAndroidId(getAndroidId());
        // family id
        eventId.setFamilyId(getFamilyId() == null ? "" : getFamilyId());
        // triggering game
        eventId.setTriggeringGame(getTriggeringGame() == null ? "" : getTriggeringGame());
        eventId.setSDKKey(getSDKKey());
        // event id
        eventId.setCustomEvent(inEventId);
        // event type
        eventId.setEventType("ANALYTICS");
        // sdk version
        eventId.setClientSdkVersion("1.0");
        // need timestamp
        eventId.setTimestamp(CommonNetworkBroker.getUTCTimestamp("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"));

        eventId.setInTrial(isInTrial());
        eventId.setHasActiveSubscription(hasActiveSubscription());

        endpointId.setEndpoint(endpoint);
        endpointId.setEvents(events);

        // The container carries the path that sendPinpointPost uses; nothing is sent until the
        // queue reaches this item.
        mConsumableEventQueue.add(new BatchItemContainer(item, "/events", 1));
    }

    /**
     * Gson fills this from the credentials response using the JSON keys named in the annotations;
     * the session token has no setter, so it comes only from JSON.
     */
    public class SDKCredentialsInfo {
        @SerializedName("access_key_id")
        private String accessKeyId;
        @SerializedName("secret_key")
        private String secretKey;
        @SerializedName("session_token")
        private String sessionToken;
        @SerializedName("expiry")
        private String expiry;
        /**
         * When the field is non-null at fetch time, this id is sent as the query parameter.
         */
        @SerializedName("id")
        private String id;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public String getAccessKeyId() {
            return accessKeyId;
        }

        public void setAccessKeyId(String inID) {
            this.accessKeyId = inID;
        }

        public String getSecretKey() {
            return secretKey;
        }

        public String getSessionToken() {
            return sessionToken;
        }

        public void setSecretKey(String inSecret) {
            this.secretKey = inSecret;
        }

        public String getExpiry() {
            return expiry;
        }

        public void setExpiry(String inExpiry) {
            this.expiry = inExpiry;
        }
    }

    /**
     * Runs on the main thread once per dequeued item and reloads the cached credentials each time.
     * Without a cache it fetches first and sends with inLastAttemptBeforeFailure false, so a
     * rejection of freshly fetched credentials gives the item up instead of starting another
     * fetch; a failed fetch puts the item back in the queue. With a cache, a rejection clears it
     * and re-handles the same item, which then takes the fetch path.
     */
    public void handleObject(Object inObj) {
        ///////////////////////////////
        // connecting to AUT
        //////////////////////////////////////////////////////////////////

        mSDKCredentialsInfo = GenericPersistenceManager.getInstance().get(SDK_CREDENTIALS, SDKCredentialsInfo.class);
        // Null means nothing is persisted under SDK_CREDENTIALS, either on first use or after
        // reauthOrMoveOn cleared it.
        if(mSDKCredentialsInfo == null) {
            fetchSDKCredentials(new Callback() {
                @Override
                public void success(Object inResult) {
                    // Passes false because these credentials were just fetched, so a rejection
                    // drops the item and does not fetch again. The cast throws ClassCastException
                    // if the queue holds anything other than a BatchItemContainer.
                    pushNextEventQueueContinuedAfterAut((BatchItemContainer)inObj, false);
                }

                @Override
                public void failure(String inMessage) {
                    // The fetch callbacks pass null as the message, so this logs "FAILURE:null"
                    // whatever the cause.
                    Log.e("DEBUG:::", "FAILURE:" + inMessage);
                    // Without credentials the item can't be sent: it goes back in the queue.
                    mConsumableEventQueue.readdEvent();
                }
            });
        }
        else {
            // true marks the credentials as cached, which allows a single clear-and-retry if they
            // are rejected.
            pushNextEventQueueContinuedAfterAut((BatchItemContainer)inObj, true);
        }
    }

    /////////////////////////////////////////////////////////////////
    // pushes this queued event, but once it reaches network, it will not trigger the next event until the network response
    // has been heard
    //////////////////////////////////////////////////////////////////
    private void pushNextEventQueueContinuedAfterAut(BatchItemContainer inBatchItemContainer, final boolean inLastAttemptBeforeFailure) {
        // The credentials must be set before the post. mSDKCredentialsInfo is non-null here
        // because it was either loaded from persistence or set by a successful fetch.
        CommonNetworkBroker.getInstance().setSDKSecret(mSDKCredentialsInfo.getSecretKey());
        CommonNetworkBroker.getInstance().setSDKAccessKey(mSDKCredentialsInfo.getAccessKeyId());
        CommonNetworkBroker.getInstance().setAmzSecurityToken(mSDKCredentialsInfo.getSessionToken());

        CommonNetworkBroker.getInstance().sendPinpointPost(inBatchItemContainer, new CallbackNetwork() {
            @Override
            public void success(Object inObj) {
                Log.d(TAG, "PINPOINT:"+inObj);
                // Clears the in-flight slot and hands out the next pending item, if any.
                mConsumableEventQueue.triggerNextEvent();
            }

            @Override
            public void failure(int inErrorNumber, String inMessage) {
                Log.d(TAG, "PINPOINT error:"+inErrorNumber+":"+inMessage);
                // A plain request failure follows the same path as an auth rejection.
                reauthOrMoveOn();
            }

            @Override
            public void networkFailure() {
                Log.d(TAG, "PINPOINT networkFailure");
                // The credentials are left untouched; the item waits in the list until the queue
                // is triggered again.
                mConsumableEventQueue.readdEvent();
            }

            @Override
            public void serverFailure() {
                Log.d(TAG, "PINPOINT serverFailure");
                mConsumableEventQueue.readdEvent();
            }

            @Override
            public void authFailure() {
                Log.d(TAG, "PINPOINT authFailure");
                // For example, a rejection with cached credentials leads to a clear, then a fetch,
                // then a send with false; a second rejection moves on.
                reauthOrMoveOn();
            }

            /**
             * Only an attempt made with cached credentials clears them and retries. The retry goes
             * back through handleObject, finds no cache and fetches new ones. When fresh
             * credentials fail too, the item is given up and the queue moves on.
             */
            private void reauthOrMoveOn() {
                if(inLastAttemptBeforeFailure) {
                    GenericPersistenceManager.getInstance().set(SDK_CREDENTIALS, null);
                    Log.d(TAG, "PINPOINT auth reauth");
                    mConsumableEventQueue.triggerCurrentEvent();
                } else {
                    mConsumableEventQueue.triggerNextEvent();
                }
            }
        });
    }

    /**
     * Reports every outcome through inCallback. The response is parsed and persisted before
     * success is called, so the caller sends with credentials already in place. When called from
     * handleObject the field is null, so the request uses the bare path.
     */
    private void fetchSDKCredentials(final Callback inCallback) {
        CommonNetworkBroker.getInstance().sendGet(
                PATH_SDK_CREDENTIALS + (mSDKCredentialsInfo == null ? "" : "?id=" + mSDKCredentialsInfo.getId()),
                null,
                new CallbackNetwork() {
                    @Override
                    public void success(Object inObj) {
                        Gson gson = new GsonBuilder().serializeNulls().create();
                        // The cast assumes the network layer delivers a successful response body
                        // as a String.
                        mSDKCredentialsInfo = gson.fromJson((String) inObj, SDKCredentialsInfo.class);
                        // Persisting the credentials lets later items take the cached path in
                        // handleObject without fetching.
                        GenericPersistenceManager.getInstance().set(SDK_CREDENTIALS, mSDKCredentialsInfo);

                        if (inCallback != null) inCallback.success(inObj);
                    }

                    @Override
                    public void failure(int inErrorNumber, String inMessage) {
                        Log.d("DEBUG::", "failure:" + inErrorNumber + "/" + inMessage);
                        // All four failure kinds collapse to failure(null), so the caller can't
                        // tell them apart.
                        if (inCallback != null) inCallback.failure(null);
                    }

                    @Override
                    public void networkFailure() {
                        Log.d("DEBUG::", "networkFailure");
                        if (inCallback != null) inCallback.failure(null);
                    }

                    @Override
                    public void serverFailure() {
                        Log.d("DEBUG::", "serverFailure");
                        if (inCallback != null) inCallback.failure(null);
                    }

                    @Override
                    public void authFailure() {
                        Log.d("DEBUG::", "authFailure");
                        if (inCallback != null) inCallback.failure(null);
                    }
                });
    }
}
