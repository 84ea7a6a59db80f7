package de.cyvidex.pc.epaper.android.uni;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import de.velbefen.epaper.android.base.EpaperApplication;

/**
 * The manifest's application as Robolectric hosts it. Android installs the manifest's content providers
 * before Application.onCreate; Robolectric creates them only when first used (robolectric issue 8461), so
 * this does it first, as Android would, then runs the app's own onCreate.
 */
public class HostApplication extends EpaperApplication {

    @Override
    public void onCreate() {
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
