/*
 * Configures user management for device-account login: registration and password change are off,
 * login is on, and login goes through the device-account dialog. A login button outside the
 * settings opens the settings dialog under the SETTINGS tag instead. Logging out in the settings
 * clears the stored user and broadcasts that print login is done; the other settings hooks only
 * show or hide the given view.
 */
package de.velbefen.epaper.android.base.plugins.userManager.deviceAccountUserManager;

import android.support.v4.app.DialogFragment;
import android.view.View;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.ShopDetailActivity;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractLibraryDialogFragment;
import de.velbefen.epaper.android.base.plugins.userManager.AbstractUserManager;
import de.velbefen.epaper.android.base.settings.SettingsDialogFragment;
import de.velbefen.epaper.android.base.task.SubscriptionValidAsyncTask;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class DeviceAccountUserManager extends AbstractUserManager {

	@Override
	public boolean isRegisterAvailable() {
		return false;
	}

	@Override
	public boolean isChangePasswordAvailable() {
		return false;
	}

	@Override
	public AbstractDialogFragment getLoginFragment() {
		return new DeviceAccountLoginDialogFragment();
	}

	@Override
	public DialogFragment getLoginFragmentAfterLoginButtonOutsideSettingsPressed() {
		return new SettingsDialogFragment();
	}

	@Override
	public String getLoginFragmentTagAfterLoginButtonOutsideSettingsPressed() {
		return AbstractLibraryDialogFragment.Dialogs.SETTINGS.toString();
	}

	@Override
	public void onCreateShopDetailActivity(final ShopDetailActivity context, final OnCompletionListener lst) {
		// A stored print subscription is checked asynchronously; a false result clears the user
		// and shows an expiry notice, and lst receives the result either way. Without a
		// subscription, lst completes at once with null.
		if (AppContext.prefs().isPrintSubscribed()) {
			new SubscriptionValidAsyncTask(new OnCompletionListener() {

				@Override
				public void onFailed() {
					lst.onFailed();
				}

				@Override
				public void onComplete(Object result) {
					if (!(Boolean) result) {
						AppContext.prefs().cleanUser();
						context.appendInfoText(R.string.err_subscription_expired);
					}
					lst.onComplete(result);
				}
			}).executeOnSeparateThread();
		} else {
			lst.onComplete(null);
		}
	}

	@Override
	public void onSettingsLogout(View view) {
		AppContext.prefs().cleanUser();
		IntentUtil.broadcastPrintLoginDone(AppContext.context());
	}

	@Override
	public void onSettingsNotLogged(View view) {
		view.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSettingsLogin(View view) {
		view.setVisibility(View.GONE);
	}

	@Override
	public void onSettingsPrintLogin(View view) {
		view.setVisibility(View.GONE);
	}

	@Override
	public boolean isLoginAvailable() {
		return true;
	}
}
