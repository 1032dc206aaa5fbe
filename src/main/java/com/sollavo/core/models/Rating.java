package com.sollavo.core.models;

/**
 * A like/dislike state of a show or song. UNLIKE and UNDISLIKE take back a LIKE or DISLIKE.
 */
public enum Rating {
    IDLE,
    LIKE,
    DISLIKE,
    UNLIKE,
    UNDISLIKE;

    /** The constant of that name, IDLE for null or unknown names. */
    public static Rating fromString(String name) {
        if (name != null) {
            for (Rating rating : values()) {
                if (rating.name().equalsIgnoreCase(name)) {
                    return rating;
                }
            }
        }
        return IDLE;
    }
}
