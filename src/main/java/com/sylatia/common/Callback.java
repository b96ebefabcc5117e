package com.sylatia.common;

/**
 * Outcome of a broker call: success with its result, or failure with a message that may be null.
 */
public interface Callback {
    void success(Object inResult);

    void failure(String inMessage);
}
