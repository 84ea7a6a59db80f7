/*
 * Configures the shared base code for this app by filling the inherited strings, ints and booleans
 * maps in the constructor. It also fixes Google Checkout as the purchase method and builds the
 * library filter from this app's resources.
 */
package de.cyvidex.pc.epaper.android.uni.app;

import de.draberex.idg.pc.epaper.android.app.AbstractModConfig;
import de.cyvidex.pc.epaper.android.uni.R;
import de.velbefen.epaper.android.base.app.modConfig.LibraryFilterItem;

public class ModConfig extends AbstractModConfig {
	public ModConfig() {
		strings.put(Strings.DATABASE_AUTHORITY, "de.cyvidex.pc.epaper.android.uni.db");
		strings.put(Strings.DATABASE_NAME, "de.cyvidex.pc.epaper.android.uni");
		
		strings.put(Strings.PURCHASE_API_KEY, "YOUR_PURCHASE_API_KEY");
		strings.put(Strings.GCM_SENDER_ID, "YOUR_GCM_SENDER_ID");
		strings.put(Strings.IOL_API_KEY, "");
		strings.put(Strings.FLURRY_API_KEY, "YOUR_FLURRY_API_KEY");
		
		// These entries store resource ids of string resources, not the ids' text, so readers must
		// resolve them through Resources.
		ints.put(Integers.HOCKEY_APP_ID, R.string.hockey_app_id);
		ints.put(Integers.FACEBOOK_APP_ID, R.string.facebook_app_id);

		booleans.put(Booleans.MOD_GCM, true);
		booleans.put(Booleans.CAN_USE_GOOGLE_PLAY_SERVICES, true);
	}

	public InAppPurchase getInAppPurchase() {
		return InAppPurchase.GOOGLE_CHECKOUT;
	}
	
	public LibraryFilterItem[] getLibraryFilterItems() {
		// The filter is built from the publication names array, with the local date text as its
		// initial label.
		return super.getLibraryFilterItems(R.array.publication_names, R.string.date_local_initial_text);
	}
}
