/*
 * Checks that launching the app replaces the full-download API threshold with the backend's value.
 * The expected value is read from stubs/backend/data/config.json.
 */
package de.velbefen.epaper.android.base.services;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.app.AppContext;

import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;

/** The remote configuration (J41) that the launcher fetches. */
@RunWith(RobolectricTestRunner.class)
public class ConfigDownloadServiceTest {

    @Test
    public void launchSetsTheFullVersionThresholdFromTheBackend() throws Exception {
        Host.backend();
        Host.launch();
        // Set after launch but before settle. If the fetched config were not applied, the value
        // would stay 99.
        AppContext.config().setMinApiVersionDownloadVariantFull(99); // until the backend's value arrives
        Host.settle();

        // Reads the expected value from the JSON file rather than hard-coding it.
        int backendValue = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend/data/config.json")), "UTF-8"))
                .getInt("min_api_version_download_variant_full");
        assertEquals(backendValue, AppContext.config().getMinApiVersionDownloadVariantFull());
    }
}
