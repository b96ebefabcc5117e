package com.sylatia.common;

/**
 * Outcome of a request sent through CommonNetworkBroker, delivered on the main looper.
 */
public interface CallbackNetwork {
    /**
     * A 2xx response; inObj is the response body as text.
     */
    void success(Object inObj);

    /**
     * Any other status code that is neither an auth nor a server failure.
     */
    void failure(int inErrorNumber, String inMessage);

    /**
     * No connection could be made, or it broke before a response arrived.
     */
    void networkFailure();

    /**
     * A 5xx response.
     */
    void serverFailure();

    /**
     * A 401 or 403 response.
     */
    void authFailure();
}
