package com.sollavo.core.clients;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base of the app's data stores: listeners register for a notification name and are told when the
 * model behind that name was fetched or failed to load. Notifications are delivered on the thread
 * that posts them (the main looper for backend answers).
 */
public abstract class DataStore {

    public interface ModelsListener {
        void onModelFetched(String notificationName, Object model);

        void onModelFetchFailed(String notificationName, Throwable error);
    }

    private final Map<String, List<ModelsListener>> listeners = new HashMap<>();

    public synchronized void registerListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> list = listeners.get(notificationName);
        if (list == null) {
            list = new ArrayList<>();
            listeners.put(notificationName, list);
        }
        if (!list.contains(listener)) {
            list.add(listener);
        }
    }

    public synchronized void unregisterListener(ModelsListener listener, String notificationName) {
        List<ModelsListener> list = listeners.get(notificationName);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * Removes the listener from every notification it registered for.
     */
    public synchronized void unregisterListener(ModelsListener listener) {
        for (List<ModelsListener> list : listeners.values()) {
            list.remove(listener);
        }
    }

    private synchronized List<ModelsListener> listenersOf(String notificationName) {
        List<ModelsListener> list = listeners.get(notificationName);
        // A copy, so that listeners may unregister while being notified.
        return list != null ? new ArrayList<>(list) : new ArrayList<ModelsListener>();
    }

    protected void notifyModelFetched(String notificationName, Object model) {
        for (ModelsListener listener : listenersOf(notificationName)) {
            listener.onModelFetched(notificationName, model);
        }
    }

    protected void notifyModelFetchFailed(String notificationName, Throwable error) {
        for (ModelsListener listener : listenersOf(notificationName)) {
            listener.onModelFetchFailed(notificationName, error);
        }
    }
}
