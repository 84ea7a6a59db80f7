package de.velbefen.epaper.android.base.plugins.userManager;

import android.support.v4.app.DialogFragment;
import android.view.View;

import de.velbefen.epaper.android.base.ShopDetailActivity;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractDialogFragment;

/**
 * Plugin that decides which account features an app flavor offers. It also supplies the login
 * dialogs and the handlers for the settings buttons.
 */
public abstract class AbstractUserManager {

    /**
     * @return true if user can him self register in the current used app flavor
     */
    public abstract boolean isRegisterAvailable();

    /**
     * @return true if user can login / change password
     */
    public abstract boolean isLoginAvailable();

    /**
     * @return true if user can change the password
     */
    public abstract boolean isChangePasswordAvailable();

    /**
     * @return the Dialog Fragment for the login
     */
    public abstract AbstractDialogFragment getLoginFragment();

    /**
     * @return the Dialog Fragment for the log in which is shown after login button in settings was pressed outside of
     * the settings (related to the print app flow)
     */
    public abstract DialogFragment getLoginFragmentAfterLoginButtonOutsideSettingsPressed();

    /**
     * @return the tag of the Dialog Fragment for the log in which is shown after login button in settings was pressed
     * outside of the settings (related to the print app flow)
     */
    public abstract String getLoginFragmentTagAfterLoginButtonOutsideSettingsPressed();

    /**
     * The outcome goes to shopCreatedListener. An implementation with nothing to prepare can
     * complete at once with null, as DefaultUserManager does.
     */
    public abstract void onCreateShopDetailActivity(ShopDetailActivity shopDetailActivity, OnCompletionListener shopCreatedListener);

    /**
     * User Logout from Settings
     */
    public abstract void onSettingsLogout(View view);

    /**
     * registration Button with Custom Font was pushed
     */
    public abstract void onSettingsNotLogged(View view);

    /**
     * login button in settings activity
     */
    public abstract void onSettingsLogin(View view);

    /**
     * login button in settings activity related to the print app flow
     */
    public abstract void onSettingsPrintLogin(View view);

    /**
     * Callback for account steps that may finish later. The object passed to onComplete may be
     * null, so receivers should not depend on it.
     */
    public interface OnCompletionListener {
        void onComplete(Object o);

        void onFailed();
    }
}
