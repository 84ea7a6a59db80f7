/*
 * Picks the dialog style once per creation: in onCreate, phones get the full-screen phone style
 * and other devices get the tablet style.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.os.Bundle;

import de.velbefen.epaper.android.base.app.AppContext;

public class AbstractDialogFragment extends CommonDialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(AppContext.isPhone()) {
            setPhoneStyle();
        } else {
            setTabletStyle();
        }
    }
}
