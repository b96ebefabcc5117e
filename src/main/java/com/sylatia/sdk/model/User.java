package com.sylatia.sdk.model;

/**
 * The user signed in to the master app; access is true while their subscription is active.
 */
public class User {
    String userId;
    String familyId;
    boolean access;
}
