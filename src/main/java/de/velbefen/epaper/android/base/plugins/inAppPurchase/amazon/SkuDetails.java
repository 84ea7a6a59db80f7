/*
 * Amazon variant of the SKU details, adding nothing to the base.
 */
package de.velbefen.epaper.android.base.plugins.inAppPurchase.amazon;

import de.velbefen.epaper.android.base.plugins.inAppPurchase.AbstractSkuDetails;

public class SkuDetails extends AbstractSkuDetails {
}
