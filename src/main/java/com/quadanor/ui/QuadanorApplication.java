package com.quadanor.ui;

import android.app.Application;

import com.quadanor.api.ThingiverseClient;

/**
 * The application as the ui layer sees it: it hands out the one API client.
 */
public abstract class QuadanorApplication extends Application {

    /**
     * Subclasses supply the client. This class holds none itself, so ui code depends only on this
     * getter and not on how the client is built.
     */
    public abstract ThingiverseClient getThingiverseClient();
}
