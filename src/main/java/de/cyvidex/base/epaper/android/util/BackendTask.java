/*
 * Fills the inherited urls map with this app's request templates; the implicit super() runs first,
 * so these entries replace any the base class stored under the same keys.
 */
package de.cyvidex.base.epaper.android.util;

public class BackendTask extends de.velbefen.epaper.android.base.util.BackendTask {
	public BackendTask() {
		urls.put(Url.PRINT_SUBSCRIPTION, "register-print-user?output=json&code=%s&surname=%s&token=TOKEN");
		urls.put(Url.SEND_DOWNLOAD_EMAIL, "send-download-email?output=json&token=TOKEN&download-id=%s");
		urls.put(Url.SHOP, "issues?output=json&token=TOKEN&variants=VARIANTS");
		urls.put(Url.SHOP_DATE, "issues?output=json&token=TOKEN&published=%s&publication=%s&variants=VARIANTS");
	}
}
