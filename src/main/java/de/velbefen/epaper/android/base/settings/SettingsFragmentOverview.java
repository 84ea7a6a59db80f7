/*
 * Builds the overview page of the settings dialog, a list of text entries for account actions,
 * print subscription, order history, bookmarks, imprint, feedback, settings and an optional
 * developer menu. onCreateView inflates the layout, wires each entry's click to tracking plus a
 * FragmentUtil, IntentUtil or dialog call, and hides entries that the user manager or the device
 * does not support. It then applies the current login state. logged and notLogged switch the
 * account entries between the two states, and updateSubscribers renders the stored print
 * subscription number. A broadcast receiver is created in onCreate and registered only between
 * onStart and onStop; it reruns these methods when a login or print login finishes elsewhere.
 */
package de.velbefen.epaper.android.base.settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.infonline.lib.IOLEventType;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;
import de.velbefen.epaper.android.base.fragmentDialogs.SubscribersLibraryDialogFragment;
import de.velbefen.epaper.android.base.fragmentDialogs.WebViewDialogFragment;
import de.velbefen.epaper.android.base.services.IssueDownloadService;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.tracking.IOL;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.FragmentUtil;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class SettingsFragmentOverview extends Fragment implements SettingsPagerFragmentInterface {
    /**
     * Assigned in onCreateView and read afterwards by logged, notLogged, updateSubscribers, the
     * logout handler and the login receiver, so none of those may run before the view exists.
     * subscribers is also handed to the user manager hooks so they can adjust that entry.
     */
    private TextView login, logout, changePassword, register, subscribers;
    protected TextView feedback;
    private BroadcastReceiver loginReceiver;
    /**
     * Supplied by the dialog hosting this page; the order history and bookmarks entries use it to
     * switch the dialog to another page.
     */
    private SettingsDialogFragment.SettingsDialogFragmentInterface settingsDialogInterface;

    public void setSettingsDialogFragmentInterface(SettingsDialogFragment.SettingsDialogFragmentInterface settingsDialogInterface) {
        this.settingsDialogInterface = settingsDialogInterface;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built once here but registered only in onStart, which comes after onCreateView, so the
        // views it touches already exist when a broadcast arrives.
        loginReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Constants.BROADCAST_LOGIN_DONE.equals(intent.getAction())) {
                    // A full login: show the account entries as logged in, let the user manager
                    // adjust the subscribers entry, then redraw the subscription number that the
                    // login may have stored.
                    logged();
                    AppContext.modConfig().getUserManager().onSettingsLogin(subscribers);
                    updateSubscribers();
                } else if (Constants.BROADCAST_PRINT_LOGIN_DONE.equals(intent.getAction())) {
                    // A print-only login changes just the subscription number, so the account
                    // entries are left as they are.
                    updateSubscribers();
                }
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.settings_fragment_main, container, false);
        final TextView orderHistory = (TextView) root.findViewById(R.id.order_history);
        orderHistory.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_ORDER_HISTORY);
                // settingsDialogInterface must be set through setSettingsDialogFragmentInterface
                // before this entry is tapped, because it is not checked for null.
                settingsDialogInterface.switchFragment(SettingsDialogFragment.Fragments.FRAGMENT_LIST_ORDER_HISTORY);
            }
        });

        login = (TextView) root.findViewById(R.id.login);
        // Login, register and change password are each wired only when the user manager offers
        // them and are hidden otherwise; logged and notLogged below may change their visibility
        // again.
        if (AppContext.userManager().isLoginAvailable()) {
            login.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_LOGIN);
                    FragmentUtil.showLoginFragment(getActivity(),
                            AppContext.userManager().getLoginFragment());
                }
            });
        } else {
            login.setVisibility(View.GONE);
        }

        logout = (TextView) root.findViewById(R.id.logout);
        logout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_LOGOUT);
                AppContext.iolTracking().logEvent(IOLEventType.LoginLogout, IOL.Category.LOGIN);
                // Clears the stored login first, then tells other components by broadcast, then
                // updates this page itself, because the login receiver reacts only to login
                // actions, not to logout.
                AppContext.prefs().logout();
                IntentUtil.broadcastLogoutDone(getActivity());
                notLogged();
                AppContext.modConfig().getUserManager().onSettingsLogout(subscribers);
            }
        });

        register = (TextView) root.findViewById(R.id.register);
        if (AppContext.userManager().isRegisterAvailable()) {
            register.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_REGISTER);
                    FragmentUtil.showRegisterFragment(getActivity());
                }
            });
        } else {
            register.setVisibility(View.GONE);
        }

        changePassword = (TextView) root.findViewById(R.id.change_password);
        if (AppContext.userManager().isChangePasswordAvailable()) {
            changePassword.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_CHANGE_PASSWORD);
                    FragmentUtil.showChangePasswordFragment(getActivity());
                }
            });
        } else {
            changePassword.setVisibility(View.GONE);
        }

        subscribers = (TextView) root.findViewById(R.id.subscribers);
        subscribers.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_SUBSCRIBERS);
                FragmentUtil.showSubscribersFragment(getActivity());
            }
        });

        TextView imprint = (TextView) root.findViewById(R.id.imprint);
        imprint.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_IMPRINT);
                FragmentUtil.showWebFragment(getActivity(),
                        AppContext.modConfig().getString(AbstractModConfig.Strings.IMPRINT_URL),
                        WebViewDialogFragment.Type.IMPRINT);
            }
        });

        feedback = (TextView) root.findViewById(R.id.send_feedback);
        feedback.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_FEEDBACK);
                IntentUtil.mail(
                        getActivity(),
                        new String[]{AppContext.modConfig().getString(AbstractModConfig.Strings.FEEDBACK_EMAIL)},
                        getString(R.string.feedback_subject),
                        AppContext.modConfig().getFeedbackEmailBody(getString(R.string.feedback_body)),
                        getString(R.string.app_chooser)
                );
            }
        });

        final TextView bookmarks = (TextView) root.findViewById(R.id.bookmarks);
        // Bookmarks appear only on phones whose API level reaches the minimum configured for the
        // full download variant; with a minimum of 16, for example, a phone on API 15 gets no
        // bookmarks entry.
        if (AppContext.isPhone() && (Build.VERSION.SDK_INT >= AppContext.config().getMinApiVersionDownloadVariantFull())) {
            bookmarks.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AppContext.flurry().logEvent(Flurry.Event.TAP_SETTINGS_BOOKMARKS);
                    settingsDialogInterface.switchFragment(SettingsDialogFragment.Fragments.FRAGMENT_BOOKMARKS);
                }
            });
        } else {
            bookmarks.setVisibility(View.GONE);
        }

        // The developer entry is made visible and wired only when the show_developer_menu boolean
        // resource is true; otherwise it keeps whatever the layout defines.
        if (getResources().getBoolean(R.bool.show_developer_menu)) {
            TextView development = (TextView) root.findViewById(R.id.development);
            development.setVisibility(View.VISIBLE);
            development.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    FragmentUtil.showDevelopmentFragment(getActivity());
                }
            });
        }

        // Applied after all entries are wired, so entries hidden above may be shown or hidden
        // again according to the stored login state.
        if (AppContext.prefs().isLogged()) {
            logged();
        } else {
            notLogged();
        }

        updateSubscribers();

        TextView settings = (TextView) root.findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The settings screen opens only while IssueDownloadService reports no current
                // download; during a download a long toast is shown instead.
                if (IssueDownloadService.getCurrentDownload() == null) {
                    FragmentUtil.showSettingsFragment(getActivity());
                } else {
                    Toast.makeText(getActivity(), R.string.settings_not_available, Toast.LENGTH_LONG).show();
                }
            }
        });

        return root;
    }

    /**
     * The login entry becomes a disabled label showing the stored user name, and it is made
     * visible even when login is not offered. Logout appears and register is hidden. Change
     * password is shown only if the user manager offers it.
     */
    protected void logged() {
        login.setText(AppContext.prefs().getAuthUsername());
        login.setVisibility(View.VISIBLE);
        login.setEnabled(false);
        logout.setVisibility(View.VISIBLE);
        register.setVisibility(View.GONE);
        if (AppContext.userManager().isChangePasswordAvailable()) {
            changePassword.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reverses logged: the login entry gets its clickable label back and is shown only if login is
     * offered. Logout and change password are hidden, and register is shown when offered. Finally,
     * the user manager may adjust the subscribers entry.
     */
    protected void notLogged() {
        login.setEnabled(true);
        login.setText(R.string.login_settings);
        logout.setVisibility(View.GONE);
        if (AppContext.userManager().isRegisterAvailable()) {
            register.setVisibility(View.VISIBLE);
        }
        if (AppContext.userManager().isLoginAvailable()) {
            login.setVisibility(View.VISIBLE);
        } else {
            login.setVisibility(View.GONE);
        }
        changePassword.setVisibility(View.GONE);
        AppContext.userManager().onSettingsNotLogged(subscribers);
    }

    /**
     * Shows the subscribers label followed by five spaces and, when a print subscription number is
     * stored, the formatted number after it. A null or empty number leaves only the label and the
     * spaces.
     */
    protected void updateSubscribers() {
        final String prefix = getString(R.string.subscribers) + "     ";
        String subscribersNumber = AppContext.prefs().getAuthPrintSubscription();

        if (TextUtils.isEmpty(subscribersNumber)) {
            subscribers.setText(prefix);
        } else {
            AppContext.modConfig().getUserManager().onSettingsPrintLogin(subscribers);
            subscribersNumber = SubscribersLibraryDialogFragment.formatSubscriptionNumber(subscribersNumber);

            SpannableString span = new SpannableString(prefix + subscribersNumber);
            // All three spans cover only the number. A 16-character prefix and an 8-character
            // formatted number, for example, give the range 16 to 24, which leaves the label in
            // its normal style.
            span.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.print_subscription_number)), prefix.length(), prefix.length() + subscribersNumber.length(), 0);
            span.setSpan(new StyleSpan(Typeface.BOLD), prefix.length(), prefix.length() + subscribersNumber.length(), 0);
            span.setSpan(new RelativeSizeSpan(0.8f), prefix.length(), prefix.length() + subscribersNumber.length(), 0);
            subscribers.setText(span);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // One receiver gets both login actions; onReceive tells them apart by the intent's action.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Constants.BROADCAST_LOGIN_DONE);
        intentFilter.addAction(Constants.BROADCAST_PRINT_LOGIN_DONE);
        getActivity().registerReceiver(loginReceiver, intentFilter);
    }

    /**
     * Left empty: this page refreshes its entries through the login receiver between onStart and
     * onStop, not on pager visibility.
     */
    @Override
    public void onFragmentVisible() {
    }

    @Override
    public void onFragmentGone() {
    }

    @Override
    public void onStop() {
        // Undoes the registration made in onStart; the two calls must stay paired, since
        // unregistering a receiver that is not registered throws IllegalArgumentException.
        getActivity().unregisterReceiver(loginReceiver);
        super.onStop();
    }
}
