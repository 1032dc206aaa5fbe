/*
 * Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database), which no
 * registry reachable here serves: an immutable copy of the value at a location of the in-memory
 * database, readable as plain values or mapped back to a class.
 */
package com.google.firebase.database;

import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    /** String, Long, Double, Boolean, Map<String, Object> (children in order) or null. */
    public Object getValue() {
        return ValueMapper.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.fromPlain(ValueMapper.copy(value), valueType);
    }

    public DataSnapshot child(String path) {
        Object node = value;
        for (String key : DatabaseReference.segments(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return new DataSnapshot(ref.child(path), node);
    }
}
