/*
 * Two no-argument callbacks that pages of the settings pager implement.
 */
package de.velbefen.epaper.android.base.settings;

public interface SettingsPagerFragmentInterface {
    void onFragmentVisible();
    void onFragmentGone();
}
