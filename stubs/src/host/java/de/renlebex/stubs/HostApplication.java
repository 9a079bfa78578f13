/*
 * Host side of runs (tests and the start command), not part of the app: the Application that
 * Robolectric creates (robolectric.properties names it). It registers the stand-ins that stand in
 * for parts of a real device.
 */
package de.renlebex.stubs;

import android.app.Application;
import android.provider.Settings;

import java.security.Provider;
import java.security.Security;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // a device has an ANDROID_ID from its first start; Robolectric's has none
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5e1f0c2a9b3d4e67");
        // The keystore stand-in. Providers are JVM-wide while each Robolectric sandbox has its own
        // class loader, so one left by another sandbox (whose spec classes differ) is replaced.
        Provider keyStore = Security.getProvider(AndroidKeyStoreProvider.NAME);
        if (keyStore != null && keyStore.getClass() != AndroidKeyStoreProvider.class)
            Security.removeProvider(AndroidKeyStoreProvider.NAME);
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null)
            Security.addProvider(new AndroidKeyStoreProvider());
    }
}
