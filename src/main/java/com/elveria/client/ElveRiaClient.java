package com.elveria.client;

/**
 * Client of the platform. SDK_INFO is a compile-time constant, so reading it (as Constant does)
 * does not load this class.
 */
public class ElveRiaClient {
    public static final String SDK_INFO = "elveria-java-sdk-1.0.0";
}
