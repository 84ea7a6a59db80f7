/*
 * Carries the remotely configured minimum Android API level for the full download variant.
 * fromJson parses the downloaded bytes and writes the value both into a new Config and into the
 * shared AppContext instance. The getter resolves a zero value lazily, first from preferences and
 * then from the Cfg default.
 */
package de.velbefen.epaper.android.base.app;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.util.Cfg;

import org.json.JSONObject;

public class Config {

    public static final String JSON_KEY_MIN_API_VERSION_DOWNLOAD_VARIANT_FULL = "min_api_version_download_variant_full";

    /**
     * Minimum API level for the full download variant. Defaults to 11 when unset.
     */
    private int minApiVersionDownloadVariantFull = 0;

    public int getMinApiVersionDownloadVariantFull() {
        // Zero means unset. Once a non-zero value is found it stays in the field, and later calls
        // return it without further lookups.
        if (minApiVersionDownloadVariantFull == 0) {
            minApiVersionDownloadVariantFull = AppContext.prefs().getMinApiVersionDownloadVariantFull();
        }

        if (minApiVersionDownloadVariantFull == 0) {
            minApiVersionDownloadVariantFull = Cfg.MIN_API_VERSION_DOWNLOAD_VARIANT_FULL_DEFAULT;
        }

        return minApiVersionDownloadVariantFull;
    }

    public void setMinApiVersionDownloadVariantFull(int minApiVersionDownloadVariantFull) {
        this.minApiVersionDownloadVariantFull = minApiVersionDownloadVariantFull;
    }

    public static Config fromJson(byte[] json) {
        Config config;

        // Malformed JSON, a missing key or a non-integer value ends in the catch, which returns a
        // fresh Config that falls back to preferences and the default; the shared instance is then
        // left unchanged.
        try {
            JSONObject jsonObject = new JSONObject(new String(json, "UTF-8"));
            config = new Config();

            int version = jsonObject.getInt(Config.JSON_KEY_MIN_API_VERSION_DOWNLOAD_VARIANT_FULL);
            config.setMinApiVersionDownloadVariantFull(version);
            AppContext.config().setMinApiVersionDownloadVariantFull(version);
        } catch (Exception e) {
            Log.error("Config could not be parsed", e);
            config = new Config();
        }

        return config;
    }

}
