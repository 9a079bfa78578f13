/*
 * Host side of runs (tests and the start command), not part of the app: the Application that
 * Robolectric creates (robolectric.properties names it). It registers the stand-ins that stand in
 * for parts of a real device.
 */
package de.renlebex.stubs;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
    }
}
