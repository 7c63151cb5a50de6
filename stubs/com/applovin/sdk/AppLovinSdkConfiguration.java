/*
 * Stand-in for AppLovin's configuration given on initialization.
 */
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
