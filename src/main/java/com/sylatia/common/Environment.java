/*
 * TEST and PRODUCTION map to stored values; CUSTOM stores nothing.
 */
package com.sylatia.common;

public enum Environment {
    PRODUCTION,
    TEST,
    CUSTOM
}
