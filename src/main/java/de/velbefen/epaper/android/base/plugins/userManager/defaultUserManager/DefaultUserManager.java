/*
 * Gives the default user-manager behaviour. Register, login and change-password are all reported
 * as available, and both login-fragment getters return a fresh LoginLibraryDialogFragment shown
 * under the LOGIN dialog tag. The settings button callbacks do nothing.
 */
package de.velbefen.epaper.android.base.plugins.userManager.defaultUserManager;

import android.support.v4.app.DialogFragment;
import android.view.View;

import de.velbefen.epaper.android.base.ShopDetailActivity;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractLibraryDialogFragment;
import de.velbefen.epaper.android.base.plugins.userManager.AbstractUserManager;

public class DefaultUserManager extends AbstractUserManager {

    @Override
    public boolean isRegisterAvailable() {
        return true;
    }

    @Override
    public boolean isChangePasswordAvailable() {
        return true;
    }

    @Override
    public AbstractDialogFragment getLoginFragment() {
        return new LoginLibraryDialogFragment();
    }

    /**
     * Returns a new instance on each call, the same type as getLoginFragment, so callers must not
     * expect to reuse one.
     */
    @Override
    public DialogFragment getLoginFragmentAfterLoginButtonOutsideSettingsPressed() {
        return new LoginLibraryDialogFragment();
    }

    @Override
    public String getLoginFragmentTagAfterLoginButtonOutsideSettingsPressed() {
        return AbstractLibraryDialogFragment.Dialogs.LOGIN.toString();
    }

    /**
     * Completes at once with a null result and never calls onFailed, without touching the
     * activity.
     */
    @Override
    public void onCreateShopDetailActivity(ShopDetailActivity shopDetailActivity, OnCompletionListener shopCreatedListener)  {
        shopCreatedListener.onComplete(null);
    }

    @Override
    public void onSettingsLogout(View view) {
    }

    @Override
    public void onSettingsNotLogged(View view) {
    }

    @Override
    public void onSettingsLogin(View view) {
    }

    @Override
    public void onSettingsPrintLogin(View view) {
    }

    @Override
    public boolean isLoginAvailable() {
        return true;
    }
}
