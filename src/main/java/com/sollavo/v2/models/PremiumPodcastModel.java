package com.sollavo.v2.models;

import com.sollavo.core.clients.RegistrationManager;
import com.sollavo.core.requests.ModelRequest;
import com.sollavo.core.requests.PostsRequest;

/**
 * Data side of the premium collection: the station's premium posts and the user's registration.
 */
public class PremiumPodcastModel {

    private final RegistrationManager registrationManager;

    public PremiumPodcastModel(RegistrationManager registrationManager) {
        this.registrationManager = registrationManager;
    }

    /**
     * Answers a PostsModel with the premium posts.
     */
    public void requestPremiumPosts(ModelRequest.ResponseHandler handler) {
        new PostsRequest(true).send(handler);
    }

    public boolean isUserRegistered() {
        return registrationManager != null && registrationManager.isRegistered();
    }
}
