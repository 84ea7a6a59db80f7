/*
 * Base dialog fragment that creates a UI component context in onCreate, and offers phone and
 * tablet styles that subclasses apply before the dialog is built. The phone style also resizes the
 * host activity's window to the display size. onDestroy unbinds the context.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.WindowManager;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;

public class CommonDialogFragment extends DialogFragment {
    protected UiComponentContext activityContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activityContext = new UiComponentContext(this.getActivity());
    }

    public void setWindowFullScreen() {
        // Changes the hosting activity's window attributes, not the dialog's own window.
        WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();
        lp.width = AppContext.getDisplayWidth();
        lp.height = AppContext.getDisplayHeight();
        getActivity().getWindow().setAttributes(lp);
    }

    public void setPhoneStyle(){
        setWindowFullScreen();
        // setStyle only takes effect if it is called before the dialog is created, which is why
        // callers use it from onCreate.
        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Black);
    }

    public void setTabletStyle(){
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.NoFrame_Theme_Dialog);
    }

    @Override
    public void onDestroy() {
        activityContext.unbind();
        super.onDestroy();
    }
}
