/*
 * Stand-in for the YouTube Android Player API (YouTubeAndroidPlayerApi.jar, never in a registry):
 * the outcome of initializing a player. The stand-in fails only for an empty developer key.
 */
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
    SUCCESS,
    DEVELOPER_KEY_INVALID
}
