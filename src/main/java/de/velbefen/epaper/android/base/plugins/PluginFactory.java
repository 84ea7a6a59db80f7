/*
 * Builds the in-app purchase plugin that the module configuration names, bound to the given
 * activity. The result is null when the configuration names no plugin, or names a value that has
 * no case in the switch, so callers must handle null.
 */
package de.velbefen.epaper.android.base.plugins;

import android.app.Activity;

import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.AbstractInAppPurchase;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.amazon.AmazonInAppPurchase;
import de.velbefen.epaper.android.base.plugins.inAppPurchase.googleCheckout.GoogleCheckoutInAppPurchase;

public class PluginFactory {

  public static AbstractInAppPurchase getInAppPurchase( Activity activity ) {
    AbstractInAppPurchase result = null;

    AbstractModConfig.InAppPurchase inAppPurchasePlugin = AppContext.modConfig().getInAppPurchase();
    if( inAppPurchasePlugin != null ) {
      // The configuration is read a second time here. Any value other than AMAZON or
      // GOOGLE_CHECKOUT falls through the switch and leaves result null.
      switch( AppContext.modConfig().getInAppPurchase() ) {
        case AMAZON:
          result = new AmazonInAppPurchase( activity );
          break;
        case GOOGLE_CHECKOUT:
          result = new GoogleCheckoutInAppPurchase( activity );
          break;
      }
    }

    return result;
  }


}
