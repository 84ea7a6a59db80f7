package de.cyvidex.pc.epaper.android.uni;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import de.velbefen.epaper.android.base.EpaperApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The manifest's application as Robolectric hosts it. Android installs the manifest's content providers
 * before Application.onCreate; Robolectric creates them only when first used (robolectric issue 8461), so
 * this does it first, as Android would, then runs the app's own onCreate.
 */
public class HostApplication extends EpaperApplication {

    @Override
    public void onCreate() {
        // No Play services on this device, so their advertising id service can't be bound (Robolectric would
        // bind it and never connect, and each start of the app would leave an AsyncTask thread waiting for good).
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        try {
            ProviderInfo[] providers = getPackageManager()
                    .getPackageInfo(getPackageName(), PackageManager.GET_PROVIDERS).providers;
            for (ProviderInfo provider : providers) {
                getContentResolver().acquireContentProviderClient(provider.authority).close();
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
