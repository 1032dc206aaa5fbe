/*
 * Parses one home tile from JSON, turning its "type" string into a Type constant and keeping the
 * other values as fixed fields. getTileTitle derives a readable header label from that constant.
 */
package com.sollavo.core.models;

import android.content.Context;

import org.json.JSONObject;

/**
 * A home tile: {"type", "title", "subtitle", "imageUrl", "clickUrl", "sourceUrl",
 * "thumbnailWidth", "thumbnailHeight"}.
 */
public class TileModel extends Model {

    public enum Type {
        FACEBOOK,
        TWITTER,
        INSTAGRAM,
        VIDEO,
        STREAM,
        LISTEN_AGAIN,
        PODCAST,
        PRIVATE_COLLECTION,
        PAGE_LINK,
        WEB,
        ARTICLE
    }

    private final Type type;
    private final String title;
    private final String subtitle;
    private final String imageUrl;
    private final String clickUrl;
    private final String sourceUrl;
    private final int thumbnailWidth;
    private final int thumbnailHeight;

    public TileModel(JSONObject json) {
        super(json);
        // ARTICLE is the fallback for a missing or unknown type name.
        Type tileType = Type.ARTICLE;
        String typeName = optString(json, "type");
        for (Type value : Type.values()) {
            // Case is ignored, so "listen_again" gives LISTEN_AGAIN. The loop has no break, but
            // constant names are unique, so at most one can match.
            if (value.name().equalsIgnoreCase(typeName)) {
                tileType = value;
            }
        }
        type = tileType;
        title = optString(json, "title");
        subtitle = optString(json, "subtitle");
        imageUrl = optString(json, "imageUrl");
        clickUrl = optString(json, "clickUrl");
        sourceUrl = optString(json, "sourceUrl");
        // optInt gives 0 when a size is missing or not a number.
        thumbnailWidth = json.optInt("thumbnailWidth");
        thumbnailHeight = json.optInt("thumbnailHeight");
    }

    public Type getType() {
        return type;
    }

    public String getClickUrl() {
        return clickUrl;
    }

    /** The page a web tile shows. */
    public String getSourceUrl() {
        return sourceUrl;
    }

    /** The tile's header line, above its title: the label of its type. */
    public CharSequence getTileTitle(Context context) {
        // Turns the constant name into a label: LISTEN_AGAIN becomes "listen again", and the next
        // line capitalizes it to "Listen again".
        String name = type.name().replace('_', ' ').toLowerCase();
        return Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    public CharSequence getTitle() {
        return title;
    }

    public CharSequence getTileSubtitle() {
        return subtitle;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }
}
