/*
 * Stand-in for the Firebase Realtime Database SDK (com.google.firebase:firebase-database), which no
 * registry reachable here serves. It does the real work in memory for the app's chat: one tree of
 * values per FirebaseApp, written at once, and changes delivered to listeners on the main looper.
 * No server is involved, so data lives as long as the process.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.firebase.FirebaseApp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final Map<String, FirebaseDatabase> instances = new HashMap<>();
    private static long lastPushTime;

    private final FirebaseApp app;
    private final Object lock = new Object();
    private final List<Registration> registrations = new ArrayList<>();
    /**
     * The whole tree lives in this map and nothing reaches a server or disk, so the data is gone
     * when the process ends, unlike the SDK, where it stays on the server.
     */
    private Map<String, Object> root = ValueMapper.newNode();

    private FirebaseDatabase(FirebaseApp app) {
        this.app = app;
    }

    public static FirebaseDatabase getInstance() {
        return getInstance(FirebaseApp.getInstance());
    }

    public static synchronized FirebaseDatabase getInstance(FirebaseApp app) {
        FirebaseDatabase database = instances.get(app.getName());
        if (database == null) {
            database = new FirebaseDatabase(app);
            instances.put(app.getName(), database);
        }
        return database;
    }

    public FirebaseApp getApp() {
        return app;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    /** A key that sorts after every key pushed before it (time based, strictly increasing). */
    static synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime + 1;
        }
        lastPushTime = now;
        // Keys here are "-K" plus 13 zero-padded milliseconds, unique only within this process (a
        // time of 1700000000000 gives "-K1700000000000"); the SDK's push IDs are 20 characters
        // mixing time and random characters.
        return String.format(java.util.Locale.US, "-K%013d", now);
    }

    /** A copy of the value at the path: String, Long, Double, Boolean, an ordered Map, or null. */
    Object read(List<String> path) {
        synchronized (lock) {
            Object node = root;
            for (String key : path) {
                if (!(node instanceof Map)) {
                    return null;
                }
                node = ((Map<?, ?>) node).get(key);
            }
            return ValueMapper.copy(node);
        }
    }

    /** Stores a plain value (see ValueMapper.toPlain) at the path; null removes it. */
    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        synchronized (lock) {
            if (path.isEmpty()) {
                root = value instanceof Map ? (Map<String, Object>) value : ValueMapper.newNode();
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> node = root;
                for (int i = 0; i < path.size() - 1; i++) {
                    parents.add(node);
                    Object child = node.get(path.get(i));
                    if (!(child instanceof Map)) {
                        child = ValueMapper.newNode();
                        node.put(path.get(i), child);
                    }
                    node = (Map<String, Object>) child;
                }
                String last = path.get(path.size() - 1);
                if (value == null) {
                    node.remove(last);
                } else {
                    node.put(last, value);
                }
                // no empty nodes: drop parents left empty
                for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                    parents.get(i).remove(path.get(i));
                    node = parents.get(i);
                }
            }
        }
        List<Registration> current;
        synchronized (registrations) {
            current = new ArrayList<>(registrations);
        }
        for (Registration registration : current) {
            post(registration::refresh);
        }
    }

    void register(Registration registration) {
        synchronized (registrations) {
            registrations.add(registration);
        }
        post(registration::refresh);
    }

    /** The main looper of the moment (instances outlive a test's looper under Robolectric). */
    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Drops the listener from every query it was added to, whereas the SDK's removeEventListener
     * acts only on the query it is called on.
     */
    void unregister(Object listener) {
        synchronized (registrations) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration registration = registrations.get(i);
                if (registration.listener == listener) {
                    registration.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    /** One listener on one query; remembers what it has delivered, so each refresh sends only the changes. */
    static class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        volatile boolean active = true;
        private Map<String, Object> knownChildren = new java.util.LinkedHashMap<>();
        private Object knownValue;
        private boolean delivered;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }

        void refresh() {
            if (!active) {
                return;
            }
            Object current = query.db.read(query.path);
            DatabaseReference ref = query.getRef();
            if (listener instanceof ChildEventListener) {
                ChildEventListener childListener = (ChildEventListener) listener;
                Map<String, Object> children = Query.children(current);
                Map<String, Object> before = knownChildren;
                knownChildren = children;
                for (Map.Entry<String, Object> entry : before.entrySet()) {
                    if (active && !children.containsKey(entry.getKey())) {
                        childListener.onChildRemoved(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
                    }
                }
                String previous = null;
                for (Map.Entry<String, Object> entry : children.entrySet()) {
                    DataSnapshot snapshot = new DataSnapshot(ref.child(entry.getKey()), entry.getValue());
                    if (!active) {
                        break;
                    } else if (!before.containsKey(entry.getKey())) {
                        childListener.onChildAdded(snapshot, previous);
                    } else if (!before.get(entry.getKey()).equals(entry.getValue())) {
                        childListener.onChildChanged(snapshot, previous);
                    }
                    previous = entry.getKey();
                }
            } else {
                if (!delivered || (current == null ? knownValue != null : !current.equals(knownValue))) {
                    delivered = true;
                    knownValue = current;
                    if (once) {
                        query.db.unregister(listener);
                    }
                    ((ValueEventListener) listener).onDataChange(new DataSnapshot(ref, current));
                }
            }
        }
    }
}
