/*
 * Host side of runs (tests and the start command), not part of the app: the Application that
 * Robolectric creates (robolectric.properties names it). It registers the stand-ins that stand in
 * for parts of a real device.
 */
package de.renlebex.stubs;

import android.app.Application;
import android.provider.Settings;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // a device has an ANDROID_ID from its first start; Robolectric's has none
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
    }
}
