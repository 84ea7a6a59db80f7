/*
 * Reads and writes the app's persisted settings in one private SharedPreferences file whose name
 * comes from the module configuration. Every accessor opens that file again through the stored
 * Context, and every write goes through an editor and commit(), so it is written before the method
 * returns. Auth state is spread over redeem code, token, username and print subscription keys, and
 * isAuthorized, isLogged and isPrintSubscribed each read them separately. Push registration ids
 * and their app versions are kept per push type. The other keys hold storage settings, a cached
 * template ETag and development overrides for URLs and the server domain.
 */
package de.velbefen.epaper.android.base.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig.PushNotifications;
import de.velbefen.epaper.android.base.file.FileStorage;
import de.velbefen.epaper.android.base.file.FileStorage.StorageType;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment.HtmlIssueDownloadUrlType;
import de.velbefen.epaper.android.base.fragmentDialogs.DevelopmentDialogFragment.ServerDomain;
import de.velbefen.epaper.android.base.util.Cfg;

public class Prefs {

	/**
	 * Values are saved under these key strings. Renaming one leaves values already saved under the
	 * old string unread, so the stored spelling of each key must stay as it is.
	 */
	public final static String PREF_AUTH_USERNAME = "pref_auth_username";
	public final static String PREF_REDEEM_CODE = "pref_redeem_code";
	public final static String PREF_AUTH_TOKEN = "pref_auth_token";
	public final static String PREF_AUTH_PRINT_SUBSCRIPTION = "pref_auth_print_subscription";
	public final static String PREF_AUTH_PRINT_ZIP = "pref_auth_print_zip";
	public final static String PREF_STORAGE_TYPE = "pref_storage_type";
	public final static String PREF_STORAGE_LIMIT = "pref_storage_limit";
	public final static String PREF_ALLOW_TRACKING = "pref_allow_tracking";
	public final static String PREF_ADM_REG_ID = "pref_adm_reg_id";
	public final static String PREF_ADM_REG_ID_APP_VERSION = "pref_adm_reg_id_app_version";
	public final static String PREF_GCM_REG_ID = "pref_gmc_reg_id";
	public final static String PREF_GCM_REG_ID_APP_VERSION = "pref_gmc_reg_id_app_version";
	public final static String PREF_WEB_TEMPLATES_ETAG = "pref_web_templates_etag";
	public final static String PREF_RATE_TIMESTAMP = "pref_rate_timestamp";
	public final static String PREF_MIN_API_VERSION_DOWNLOAD_VARIANT_FULL = "pref_MIN_API_VERSION_DOWNLOAD_VARIANT_FULL";
	public final static String PREF_PERMISSIONS_GET_ACCOUNTS_DENIED_FOREVER = "pref_PERMISSIONS_GET_ACCOUNTS_DENIED_FOREVER";
	public final static String PREF_WELCOME_SCREEN_SHOWN = "pref_welcome_screen_shown";

	/**
	 * These keys back development overrides. The Html issue URL type and the server domain are
	 * stored by their enum name() and parsed back with valueOf.
	 */
	public final static String PREF_WEB_TEMPLATES_OVERRIDDEN_DEBUG_URL = "pref_web_templates_overridden_debug_url";
	public final static String PREF_HTML_ISSUE_OVERRIDDEN_DOWNLOAD_URL_ONLINE = "pref_html_issue_overridden_download_url_online";
	public final static String PREF_HTML_ISSUE_OVERRIDDEN_DOWNLOAD_URL_OFFLINE = "pref_html_issue_overridden_download_url_offline";
	public final static String PREF_HTML_ISSUE_OVERRIDDEN_URL_TYPE = "pref_html_issue_overridden_url_type";
	public final static String PREF_SERVER_DOMAIN = "pref_server_domain";
	public static final String PREF_SERVER_DOMAIN_CUSTOM_URL = "pref_server_domain_custom_url";
	public final static String PREF_RESTORE_APP_ON_ISSUE = "pref_restore_app_on_issue";
	public final static String PREF_DEVELOPMENT_ADS_DEBUG = "PREF_DEVELOPMENT_ADS_DEBUG";
	public final static String PREF_DEVELOPMENT_ADS_KW_VALUES = "PREF_DEVELOPMENT_ADS_KW_VALUES";

	private Context context;

	public Prefs(Context context) {
		this.context = context;
	}

	/**
	 * Static so code without a Prefs instance opens the same file. The file name is looked up from
	 * AppContext.modConfig() on each call, so the module config decides which file holds all these
	 * keys.
	 */
	public static SharedPreferences getSharedPreferences(Context context) {
		return context.getSharedPreferences(AppContext.modConfig().getString(AbstractModConfig.Strings.SHARED_PREFS),
				Context.MODE_PRIVATE);
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(context);
	}

	public String getRedeemCode() {
		return getPrefs().getString(PREF_REDEEM_CODE, null);
	}

	public String getAuthToken() {
		return getPrefs().getString(PREF_AUTH_TOKEN, null);
	}

	public String getAuthUsername() {
		return getPrefs().getString(PREF_AUTH_USERNAME, null);
	}

	public String getAuthPrintSubscription() {
		return getPrefs().getString(PREF_AUTH_PRINT_SUBSCRIPTION, null);
	}

	public String getAuthPrintZip() {
		return getPrefs().getString(PREF_AUTH_PRINT_ZIP, null);
	}

	/**
	 * Needs both a redeem code and a token, and TextUtils.isEmpty treats a missing key (null) and
	 * an empty string alike. The username is not checked, so a user can be authorized without
	 * being logged in.
	 */
	public boolean isAuthorized() {
		boolean authorized = false;

		String redeem = getRedeemCode();
		if (TextUtils.isEmpty(redeem)) {
			Log.debug("connect: redeem code empty");
			return false;
		}
		String token = getAuthToken();
		if (TextUtils.isEmpty(token)) {
			Log.debug("connect: token code empty");
			return false;
		}

		authorized = true;
		return authorized;
	}

	/**
	 * Logged in only means that a non-empty username is stored, and logout() clears exactly this
	 * key.
	 */
	public boolean isLogged() {
		String username = getAuthUsername();

		Log.debug("Prefs - username: " + username);

		return !TextUtils.isEmpty(username);
	}

	public boolean isPrintSubscribed() {
		String print = getAuthPrintSubscription();
		return !TextUtils.isEmpty(print);
	}

	/**
	 * Removes all five auth keys in one commit, so isAuthorized, isLogged and isPrintSubscribed
	 * all return false afterwards. logout() removes only the username, so isAuthorized can still
	 * be true after it.
	 */
	public void cleanUser() {
		final SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PREF_AUTH_USERNAME).remove(PREF_REDEEM_CODE).remove(PREF_AUTH_TOKEN)
				.remove(PREF_AUTH_PRINT_SUBSCRIPTION).remove(PREF_AUTH_PRINT_ZIP).commit();
	}

	public void logout() {
		final SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PREF_AUTH_USERNAME).commit();
	}

	/**
	 * Stores only the print pair and leaves redeem code, token and username as they are. Unlike
	 * saveAuth, there is no null check here.
	 */
	public void savePrintAuth(String subscriptionNumber, String postalCode) {
		final SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();

		editor.putString(PREF_AUTH_PRINT_SUBSCRIPTION, subscriptionNumber).putString(PREF_AUTH_PRINT_ZIP, postalCode)
				.commit();
	}

	/**
	 * Passes three nulls, so the full overload removes the username and both print keys and drops
	 * any earlier user or print data.
	 */
	public void saveAuth(String redeemCode, String token) {
		saveAuth(redeemCode, token, null, null, null);
	}

	/**
	 * All puts and removes share one editor and one commit, so the five keys change together. For
	 * the last three arguments, null removes the key rather than storing an empty value; redeem
	 * code and token are always put.
	 */
	public void saveAuth(String redeemCode, String token, String username, String printSubscription, String printZip) {
		final SharedPreferences prefs = getPrefs();
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PREF_REDEEM_CODE, redeemCode);
		editor.putString(PREF_AUTH_TOKEN, token);
		if (username == null) {
			editor.remove(PREF_AUTH_USERNAME);
		} else {
			editor.putString(PREF_AUTH_USERNAME, username);
		}

		if (printSubscription == null) {
			editor.remove(PREF_AUTH_PRINT_SUBSCRIPTION);
		} else {
			editor.putString(PREF_AUTH_PRINT_SUBSCRIPTION, printSubscription);
		}
		if (printZip == null) {
			editor.remove(PREF_AUTH_PRINT_ZIP);
		} else {
			editor.putString(PREF_AUTH_PRINT_ZIP, printZip);
		}
		editor.commit();
	}

	/**
	 * A missing or empty value gives FileStorage.DEFAULT_STORAGE_TYPE. Any other value must match
	 * a StorageType constant name, as setStorageType writes it, or valueOf throws
	 * IllegalArgumentException.
	 */
	public StorageType getStorageType() {
		String storageType = getPrefs().getString(PREF_STORAGE_TYPE, null);

		return TextUtils.isEmpty(storageType) ? FileStorage.DEFAULT_STORAGE_TYPE : StorageType.valueOf(storageType);
	}

	public void setStorageType(StorageType storageType) {
		getPrefs().edit().putString(PREF_STORAGE_TYPE, storageType.name()).commit();
	}

	/**
	 * When nothing is stored, the default is half of the storage adapter's getMaxSize(), worked
	 * out on each call; a max size of 1000 gives 500. Once setStorageLimit has run, the stored
	 * value is returned instead.
	 */
	public long getStorageLimit() {
		return getPrefs().getLong(PREF_STORAGE_LIMIT, AppContext.fileStorage().getAdapter().getMaxSize() / 2);
	}

	public void setStorageLimit(long storageLimit) {
		getPrefs().edit().putLong(PREF_STORAGE_LIMIT, storageLimit).commit();
	}

	/**
	 * Tracking stays on unless it has been turned off explicitly.
	 */
	public boolean isAllowedTracking() {
		return getPrefs().getBoolean(PREF_ALLOW_TRACKING, true);
	}

	public void setAllowedTracking(boolean allowTracking) {
		getPrefs().edit().putBoolean(PREF_ALLOW_TRACKING, allowTracking).commit();
	}

	/**
	 * Only GCM selects the GCM key; every other value, null included, reads the ADM key. An unset
	 * id comes back as an empty string.
	 */
	public String getNotificationRegId(PushNotifications type) {
		if (type != PushNotifications.GCM) {
			return getPrefs().getString(PREF_ADM_REG_ID, "");
		} else {
			return getPrefs().getString(PREF_GCM_REG_ID, "");
		}
	}

	/**
	 * With no push type configured, returns an empty string without reading the file.
	 */
	public String getNotificationRegId() {
		PushNotifications type = AppContext.modConfig().getPushNotificationType();
		return type != null ? getNotificationRegId(type) : "";
	}

	public void setNotificationRegId(String regId, PushNotifications type) {
		if (type != PushNotifications.GCM) {
			getPrefs().edit().putString(PREF_ADM_REG_ID, regId).commit();
		} else {
			getPrefs().edit().putString(PREF_GCM_REG_ID, regId).commit();
		}
	}

	/**
	 * -1 means no app version was saved for this type. The key is chosen by the same GCM-or-else
	 * rule as getNotificationRegId.
	 */
	public int getNotificationRegIdAppVersion(PushNotifications type) {
		if (type != PushNotifications.GCM) {
			return getPrefs().getInt(PREF_ADM_REG_ID_APP_VERSION, -1);
		} else {
			return getPrefs().getInt(PREF_GCM_REG_ID_APP_VERSION, -1);
		}
	}

	public void setNotificationRegIdAppVersion(int appVersion, PushNotifications type) {
		if (type != PushNotifications.GCM) {
			getPrefs().edit().putInt(PREF_ADM_REG_ID_APP_VERSION, appVersion).commit();
		} else {
			getPrefs().edit().putInt(PREF_GCM_REG_ID_APP_VERSION, appVersion).commit();
		}
	}

	/**
	 * Picks both keys from the type by the same rule as the single setters, then writes id and
	 * version in one commit so they are always saved together.
	 */
	public void saveNotificationRegId(String regId, int appVersionCode, PushNotifications type) {

		String keyRegistrationId = type != PushNotifications.GCM ? PREF_ADM_REG_ID : PREF_GCM_REG_ID;
		String keyRegIdAppVersion = type != PushNotifications.GCM ? PREF_ADM_REG_ID_APP_VERSION
				: PREF_GCM_REG_ID_APP_VERSION;

		getPrefs().edit().putString(keyRegistrationId, regId).putInt(keyRegIdAppVersion, appVersionCode).commit();
	}

	/**
	 * Empty string while no ETag is cached; after removeWebTemplatesETag it returns empty again.
	 */
	public String getWebTemplatesETag() {
		return getPrefs().getString(PREF_WEB_TEMPLATES_ETAG, "");
	}

	public void setWebTemplatesETag(String eTag) {
		getPrefs().edit().putString(PREF_WEB_TEMPLATES_ETAG, eTag).commit();
	}

	public void removeWebTemplatesETag() {
		getPrefs().edit().remove(PREF_WEB_TEMPLATES_ETAG).commit();
	}

	public void setRateTs(long rateTs) {
		getPrefs().edit().putLong(PREF_RATE_TIMESTAMP, rateTs).commit();
	}

	/**
	 * -1 while no rate timestamp has been saved.
	 */
	public long getRateTs() {
		return getPrefs().getLong(PREF_RATE_TIMESTAMP, -1L);
	}

	/**
	 * Falls back to Cfg.MIN_API_VERSION_DOWNLOAD_VARIANT_FULL_DEFAULT until a value is set.
	 */
	public int getMinApiVersionDownloadVariantFull() {
		return getPrefs().getInt(PREF_MIN_API_VERSION_DOWNLOAD_VARIANT_FULL, Cfg.MIN_API_VERSION_DOWNLOAD_VARIANT_FULL_DEFAULT);
	}

	public void setMinApiVersionDownloadVariantFull(int minApiVersionDownloadVariantFull) {
		getPrefs().edit().putInt(PREF_MIN_API_VERSION_DOWNLOAD_VARIANT_FULL, minApiVersionDownloadVariantFull).commit();
	}

	public boolean isWelcomeScreenShown() {
		return getPrefs().getBoolean(PREF_WELCOME_SCREEN_SHOWN, false);
	}

	public void setIsWelcomeScreenShown(boolean val) {
		getPrefs().edit().putBoolean(PREF_WELCOME_SCREEN_SHOWN, val).commit();
	}

	/**
	 * True for any non-empty stored URL; clearWebTemplatesOverriddenUrl makes it false again.
	 */
	public boolean isWebTemplatesOverriddenUrl() {
		return !TextUtils.isEmpty(getPrefs().getString(PREF_WEB_TEMPLATES_OVERRIDDEN_DEBUG_URL, ""));
	}

	public void clearWebTemplatesOverriddenUrl() {
		getPrefs().edit().remove(PREF_WEB_TEMPLATES_OVERRIDDEN_DEBUG_URL).commit();
	}

	public String getWebTemplatesOverriddenUrl() {
		return getPrefs().getString(PREF_WEB_TEMPLATES_OVERRIDDEN_DEBUG_URL, "");
	}

	public void setWebTemplatesOverriddenUrl(String url) {
		getPrefs().edit().putString(PREF_WEB_TEMPLATES_OVERRIDDEN_DEBUG_URL, url).commit();
	}

	/**
	 * Compares only the stored override type with the given one and does not check that the
	 * matching online or offline URL is set. With no type stored the current type is NONE, so
	 * passing NONE returns true.
	 */
	public boolean hasHtmlIssueOverriddenDownloadUrl(HtmlIssueDownloadUrlType type) {
		HtmlIssueDownloadUrlType currentType = getHtmlIssueOverriddenDownloadUrlType();
		return type == currentType;
	}

	public void clearHtmlIssueOverriddenDownloadUrlOnline() {
		getPrefs().edit().remove(PREF_HTML_ISSUE_OVERRIDDEN_DOWNLOAD_URL_ONLINE).commit();
	}

	public String getHtmlIssueOverriddenDownloadUrlOnline() {
		return getPrefs().getString(PREF_HTML_ISSUE_OVERRIDDEN_DOWNLOAD_URL_ONLINE, "");
	}

	public void setHtmlIssueOverriddenDownloadUrlOnline(String url) {
		getPrefs().edit().putString(PREF_HTML_ISSUE_OVERRIDDEN_DOWNLOAD_URL_ONLINE, url).commit();
	}

	public void clearHtmlIssueOverriddenDownloadUrlOffline() {
		getPrefs().edit().remove(PREF_HTML_ISSUE_OVERRIDDEN_DOWNLOAD_URL_OFFLINE).commit();
	}

	public String getHtmlIssueOverriddenDownloadUrlOffline() {
		return getPrefs().getString(PREF_HTML_ISSUE_OVERRIDDEN_DOWNLOAD_URL_OFFLINE, "");
	}

	public void setHtmlIssueOverriddenDownloadUrlOffline(String url) {
		getPrefs().edit().putString(PREF_HTML_ISSUE_OVERRIDDEN_DOWNLOAD_URL_OFFLINE, url).commit();
	}

	/**
	 * Defaults to NONE. A stored string that is not a constant name makes valueOf throw.
	 */
	public HtmlIssueDownloadUrlType getHtmlIssueOverriddenDownloadUrlType() {
		return HtmlIssueDownloadUrlType.valueOf(getPrefs().getString(PREF_HTML_ISSUE_OVERRIDDEN_URL_TYPE,
				HtmlIssueDownloadUrlType.NONE.name()));
	}

	public void setHtmlIssueOverriddenUrlType(HtmlIssueDownloadUrlType type) {
		getPrefs().edit().putString(PREF_HTML_ISSUE_OVERRIDDEN_URL_TYPE, type.name()).commit();
	}

	/**
	 * Defaults to LIVE while no domain has been chosen.
	 */
	public ServerDomain getServerDomain() {
		return ServerDomain.valueOf(getPrefs().getString(PREF_SERVER_DOMAIN, ServerDomain.LIVE.name()));
	}

	public void setServerDomain(ServerDomain type) {
		getPrefs().edit().putString(PREF_SERVER_DOMAIN, type.name()).commit();
	}

	public void setServerDomainCustomUrl(String url) {
		getPrefs().edit().putString(PREF_SERVER_DOMAIN_CUSTOM_URL, url).commit();
	}

	/**
	 * Returns null, not an empty string, while no custom URL is stored, like getRestoreAppOnIssue
	 * and getDevelopmentAdsKwValues.
	 */
	public String getServerDomainCustomUrl() {
		return getPrefs().getString(PREF_SERVER_DOMAIN_CUSTOM_URL, null);
	}

	public void clearRestoreAppOnIssue() {
		getPrefs().edit().remove(PREF_RESTORE_APP_ON_ISSUE).commit();
	}

	public String getRestoreAppOnIssue() {
		return getPrefs().getString(PREF_RESTORE_APP_ON_ISSUE, null);
	}

	public void setRestoreAppOnIssue(String val) {
		getPrefs().edit().putString(PREF_RESTORE_APP_ON_ISSUE, val).commit();
	}

	public boolean getDevelopmentAdsDebug() {
		return getPrefs().getBoolean(PREF_DEVELOPMENT_ADS_DEBUG, false);
	}

	public void setDevelopmentAdsDebug(boolean val) {
		getPrefs().edit().putBoolean(PREF_DEVELOPMENT_ADS_DEBUG, val).commit();
	}

	public String getDevelopmentAdsKwValues() {
		return getPrefs().getString(PREF_DEVELOPMENT_ADS_KW_VALUES, null);
	}

	public void setDevelopmentAdsKwValues(String val) {
		getPrefs().edit().putString(PREF_DEVELOPMENT_ADS_KW_VALUES, val).commit();
	}

	public void setPermissionsGetAccountsDeniedForever(boolean val) {
		getPrefs().edit().putBoolean(PREF_PERMISSIONS_GET_ACCOUNTS_DENIED_FOREVER, val).commit();
	}

	/**
	 * False until setPermissionsGetAccountsDeniedForever(true) has been committed.
	 */
	public boolean isPermissionsGetAccountsDeniedForever() {
		return getPrefs().getBoolean(PREF_PERMISSIONS_GET_ACCOUNTS_DENIED_FOREVER, false);
	}
}
