/*
 * Holds two shared constants, an integer user id and a log tag.
 */
package com.miveria.planner1Lite.biometric;

public interface Constants {
    int EXAMPLE_USER_ID = 32;
    String LOG_TAG = "PB_BIOEX";
}
