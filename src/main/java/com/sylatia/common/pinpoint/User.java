package com.sylatia.common.pinpoint;

/**
 * The endpoint's user, sent as the "User" object; no field is filled in yet.
 */
public class User {
}
