package com.sylatia.common.retrofit.pinpoint.model;

/**
 * NONE: the endpoint receives every message.
 */
public enum OptOutType {
    NONE
}
