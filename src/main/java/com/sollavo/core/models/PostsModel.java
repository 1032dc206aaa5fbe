/*
 * Parses {"posts": [...]} into PostModel objects and defines the post types used to filter them.
 * Type.fromKey maps a post's "type" string to a constant, and getPosts(Type) picks posts by that
 * constant.
 */
package com.sollavo.core.models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of posts: {"posts": [post...]}.
 */
public class PostsModel extends Model {

    public enum Type {
        /**
         * ALL has no key, so fromKey never returns it; it serves only as the filter value for
         * getPosts(Type).
         */
        ALL(null),
        VIDEOS("video"),
        AUDIOS("audio"),
        ARTICLES("article");

        private final String key;

        Type(String key) {
            this.key = key;
        }

        public String getKey() {
            return key;
        }

        /** The type of a post's "type" value; ARTICLES for anything unknown. */
        public static Type fromKey(String key) {
            for (Type type : values()) {
                // Matching ignores case, so "Video" gives VIDEOS. A null key matches nothing,
                // since equalsIgnoreCase(null) is false, and falls through to ARTICLES.
                if (type.key != null && type.key.equalsIgnoreCase(key)) {
                    return type;
                }
            }
            return ARTICLES;
        }
    }

    private final List<PostModel> posts = new ArrayList<>();

    public PostsModel(JSONObject json) {
        super(json);
        JSONArray array = optArray(json, "posts");
        for (int i = 0; i < array.length(); i++) {
            JSONObject post = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the list can be shorter than the
            // array.
            if (post != null) {
                posts.add(new PostModel(post));
            }
        }
    }

    public List<PostModel> getPosts() {
        return posts;
    }

    /** The posts of one type (all of them for ALL). */
    public List<PostModel> getPosts(Type type) {
        // Builds a new list on each call, keeping the original order, while getPosts() returns the
        // model's own list.
        List<PostModel> result = new ArrayList<>();
        for (PostModel post : posts) {
            if (type == Type.ALL || post.getType() == type) {
                result.add(post);
            }
        }
        return result;
    }
}
