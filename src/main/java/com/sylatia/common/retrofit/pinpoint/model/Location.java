package com.sylatia.common.retrofit.pinpoint.model;

/**
 * An endpoint's location, sent as the "Location" object; no field is filled in yet.
 */
public class Location {
}
