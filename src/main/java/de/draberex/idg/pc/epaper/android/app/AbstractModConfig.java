/*
 * Adds imprint, privacy and cookie policy URLs and sets a 1.43 page ratio for both full and
 * preview views, on top of the parent constructor's defaults.
 */
package de.draberex.idg.pc.epaper.android.app;

public abstract class AbstractModConfig extends de.cyvidex.base.epaper.android.app.AbstractModConfig {

    public AbstractModConfig() {

        strings.put(Strings.IMPRINT_URL, "https://mobile.publisher.example/impressum");

        // Stored in the strings map under the parent's AdditionalStrings keys.
        strings.put(AdditionalStrings.PRIVACY_URL, "https://mobile.publisher.example/datenschutz");

        strings.put(AdditionalStrings.COOKIE_POLICY_URL, "https://mobile.publisher.example/cookie-policy");

        doubles.put(Doubles.FULL_VIEW_PAGE_RATIO, 1.43d);
        doubles.put(Doubles.PREVIEW_PAGE_RATIO, 1.43d);

    }

}
