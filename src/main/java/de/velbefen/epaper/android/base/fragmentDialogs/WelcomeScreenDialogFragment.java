/*
 * Builds the welcome dialog and switches the headline, the description and each of four buttons to
 * visible only when the matching string resource is non-empty. Leaving a string empty keeps that
 * element as the layout defines it. The OK button only dismisses the dialog. Login, register and
 * subscribers dismiss it and then open their screens through FragmentUtil. Every view creation
 * also logs a welcome-screen page view to Flurry.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.util.FragmentUtil;

public class WelcomeScreenDialogFragment extends AbstractDialogFragment {

	public static final String TAG = WelcomeScreenDialogFragment.class.getName();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		final View v = inflater.inflate(R.layout.welcome_screen_dialog, container, false);

		// These strings act as switches as well as text: an empty value leaves the matching
		// element untouched.
		final String WS_HEADLINE = getString(R.string.ws_headline);
		final String WS_DESCRIPTION = getString(R.string.ws_description);
		final String WS_LOGIN = getString(R.string.ws_login);
		final String WS_REGISTER = getString(R.string.ws_register);
		final String WS_OK = getString(R.string.ws_ok);
		final String WS_SUBSCRIBERS = getString(R.string.ws_subscribers);

		if (isVisible(WS_OK)) {
			final Button okButton = (Button) v.findViewById(R.id.ok);
			okButton.setVisibility(View.VISIBLE);
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
				}
			});
		}

		if (isVisible(WS_LOGIN)) {
			final Button loginButton = (Button) v.findViewById(R.id.login);
			loginButton.setVisibility(View.VISIBLE);
			loginButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The dialog is dismissed before the next screen opens; the user manager
					// decides which login fragment follows a login outside settings.
					dismiss();
					FragmentUtil.showLoginFragment(getActivity(),
												   AppContext.userManager().getLoginFragmentAfterLoginButtonOutsideSettingsPressed());
				}
			});
		}

		if (isVisible(WS_REGISTER)) {
			final Button regButton = (Button) v.findViewById(R.id.register);
			regButton.setVisibility(View.VISIBLE);
			regButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					FragmentUtil.showRegisterFragment(getActivity());
				}
			});
		}

		if (isVisible(WS_SUBSCRIBERS)) {
			final Button subsButton = (Button) v.findViewById(R.id.subscribers);
			subsButton.setVisibility(View.VISIBLE);
			subsButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismiss();
					FragmentUtil.showSubscribersFragment(getActivity());
				}
			});
		}

		if (isVisible(WS_HEADLINE)) {
			final View headline = v.findViewById(R.id.headline);
			headline.setVisibility(View.VISIBLE);
		}

		if (isVisible(WS_DESCRIPTION)) {
			final View description = v.findViewById(R.id.description);
			description.setVisibility(View.VISIBLE);
		}

		// Logged on each onCreateView, so a recreated view, for example after rotation, counts
		// again.
		AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_WELCOME_SCREEN);

		return v;
	}

	/**
	 * TextUtils.isEmpty treats null and "" alike, so either keeps the element at its layout
	 * visibility.
	 */
	private boolean isVisible(String text) {
		return !TextUtils.isEmpty(text);
	}
}
