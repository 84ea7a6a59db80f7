package de.velbefen.epaper.android.base.util;

import android.support.v7.app.ActionBar;

import de.velbefen.epaper.android.base.R;

public class ActivityUtil {

    /**
     * Sets up the action bar icon and display options.
     */
    public static void setupActionBar(ActionBar bar) {
        bar.setIcon(R.drawable.ab_icon);
        bar.setDisplayUseLogoEnabled(true);
        bar.setDisplayShowHomeEnabled(true);
        // The title is hidden, so the icon alone fills the bar's home area.
        bar.setDisplayShowTitleEnabled(false);
    }
}
