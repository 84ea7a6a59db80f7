package de.cyvidex.pc.epaper.android.uni;

import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import de.velbefen.epaper.android.base.EpaperApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The manifest's application as Robolectric hosts it. Android installs the manifest's content providers
 * before Application.onCreate; Robolectric creates them only when first used (robolectric issue 8461), so
 * this does it first, as Android would, then runs the app's own onCreate. This device has no Play services:
 * binding their advertising-id service fails, as Android answers when no app provides a service (Robolectric
 * would accept the binding and never connect it, and the Facebook SDK would wait for it for good).
 */
public class HostApplication extends EpaperApplication {

    @Override
    public void onCreate() {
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
