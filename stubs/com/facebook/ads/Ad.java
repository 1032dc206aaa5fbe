/*
 * Stand-in for Facebook Audience Network (com.facebook.android:audience-network-sdk 6.x, whose
 * native-ad load API the app calls), which the registries reachable here do not serve; there is no
 * ad server here either: an ad unit.
 */
package com.facebook.ads;

public interface Ad {
}
