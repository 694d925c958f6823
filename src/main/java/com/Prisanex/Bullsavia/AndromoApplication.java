/*
 * Keeps the Application instance in a static field once onCreate runs; getApp returns null before
 * that.
 */
package com.Prisanex.Bullsavia;

import android.app.Application;

/**
 * The app's Application, reachable from code that has no Context of its own.
 */
public class AndromoApplication extends Application {
    private static AndromoApplication app;

    public static AndromoApplication getApp() {
        return app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
    }
}
