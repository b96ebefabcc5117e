package com.sylatia.common.retrofit.pinpoint.model;

/**
 * The channel an endpoint is reached on; GCM is Firebase Cloud Messaging.
 */
public enum ChannelType {
    GCM
}
