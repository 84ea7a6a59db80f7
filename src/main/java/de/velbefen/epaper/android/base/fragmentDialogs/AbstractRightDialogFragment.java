/*
 * On tablets, wraps a subclass layout in a shared frame whose content area is 400dp wide and whose
 * close view dismisses the dialog; on phones the layout is used as is. Subclasses are expected to
 * build their view with getRoot and then pass the outer and inner views to setViews. The frameless
 * translucent style and a UI context are set up in onCreate, and the context is unbound in
 * onDestroy.
 */
package de.velbefen.epaper.android.base.fragmentDialogs;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;

/**
 * Base fragment dialog class for right dialogs
 */
public abstract class AbstractRightDialogFragment extends DialogFragment {

    protected UiComponentContext uiComponentContext;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setStyle(DialogFragment.STYLE_NO_FRAME, android.R.style.Theme_Translucent);
        uiComponentContext = new UiComponentContext(getActivity());
    }

    protected final ViewGroup getRoot(int layoutResId, LayoutInflater inflater, ViewGroup container) {
        ViewGroup root;
        if(AppContext.isPhone()) {
            // On tablets the subclass layout is attached inside the frame's dialog view, and the
            // frame is returned, so subclass views are found under the returned root.
            root = (ViewGroup) inflater.inflate(layoutResId, container, false);
        } else {
            root = (ViewGroup) inflater.inflate(R.layout.tablet_right_dialog_fragment, container, false);
            inflater.inflate(layoutResId, (ViewGroup) root.findViewById(R.id.dialog), true);
        }
        return root;
    }

    protected void setViews(ViewGroup root, ViewGroup innerRoot) {
        if(!AppContext.isPhone()) {
            placeSelf(innerRoot);

            ViewGroup close = (ViewGroup)root.findViewById(R.id.close);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    AbstractRightDialogFragment.this.dismiss();
                }
            });
        }
    }

    protected void placeSelf(ViewGroup innerRoot) {
        // innerRoot's layout params must be MarginLayoutParams or this cast throws; the params are
        // changed in place, so this should run before the view is first laid out.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) innerRoot.getLayoutParams();
        mlp.leftMargin = AppContext.dp2px(16);
        mlp.rightMargin = AppContext.dp2px(0);
        mlp.width = AppContext.dp2px(400);
        mlp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    protected void setMainContentDefaultHeight(View v) {
        if(!AppContext.isPhone()) {
            // Dividing first keeps it integer: a height of 1000 gives 1000 / 3 = 333, then 333 * 2
            // = 666.
            v.getLayoutParams().height = AppContext.getDisplayHeight() / 3 * 2;
        }
    }

    @Override
    public void onDestroy() {
        // Unbinds the context that onCreate created before the fragment itself is torn down.
        uiComponentContext.unbind();
        super.onDestroy();
    }
}
