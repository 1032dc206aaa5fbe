package com.sollavo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sollavo.core.player.PlaybackService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The host's part for PlaybackService: Robolectric only records startForegroundService, so this hands
 * each intent the app started to the service, as Android does, creating it when needed and destroying
 * it when it stopped itself on its last start.
 */
public class ServiceHost {
    private ServiceController<PlaybackService> service;
    private int startId;

    public void deliverStarts() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(PlaybackService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).getStopSelfId() == startId && shadowOf(app).peekNextStartedService() == null) {
                destroy();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public PlaybackService get() {
        return service.get();
    }

    public void destroy() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }
}
