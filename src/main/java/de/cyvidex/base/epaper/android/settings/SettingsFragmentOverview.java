/*
 * Adds privacy and cookie policy buttons to the settings screen that the base class builds,
 * placing them after whatever it already put into options2. Each button opens a web page whose
 * address is read from the app's mod config.
 */
package de.cyvidex.base.epaper.android.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.cyvidex.base.epaper.android.R;
import de.cyvidex.base.epaper.android.app.AbstractModConfig;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.FragmentUtil;

public class SettingsFragmentOverview extends de.velbefen.epaper.android.base.settings.SettingsFragmentOverview {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) super.onCreateView(inflater, container, savedInstanceState);

        // The superclass layout must contain options2, or the inflates below have no container.
        ViewGroup options = (ViewGroup) root.findViewById(R.id.options2);

        LayoutInflater.from(getActivity()).inflate(R.layout.settings_fragment_button, options, true);
        // With attachToRoot true, inflate returns the parent rather than the new view, so the new
        // button is taken as the last child; the layout's root must be a TextView for the cast.
        TextView privacy = (TextView) options.getChildAt(options.getChildCount() - 1);
        privacy.setText(R.string.privacy);
        privacy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The address is looked up on each tap, not when the view is built.
                FragmentUtil.showWebFragment(getActivity(), AppContext.modConfig().getString(AbstractModConfig.AdditionalStrings.PRIVACY_URL));
            }
        });

        // Inflation order sets button order, so the cookie policy button comes after privacy.
        LayoutInflater.from(getActivity()).inflate(R.layout.settings_fragment_button, options, true);
        TextView cookiePolicy = (TextView) options.getChildAt(options.getChildCount() - 1);
        cookiePolicy.setText(R.string.cookie_policy);
        cookiePolicy.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                FragmentUtil.showWebFragment(getActivity(), AppContext.modConfig().getString(AbstractModConfig.AdditionalStrings.COOKIE_POLICY_URL));
            }
        });

        return root;
    }
}
