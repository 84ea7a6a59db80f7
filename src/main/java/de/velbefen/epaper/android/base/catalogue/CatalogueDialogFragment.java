/*
 * Presents the catalogue as a right-side dialog, with the list logic delegated to
 * CatalogueFragmentHelper. onAttach configures the helper from the fragment arguments,
 * onCreateView builds the list inside the dialog frame, and a child click closes the dialog before
 * the host activity handles the chosen article.
 */
package de.velbefen.epaper.android.base.catalogue;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractRightDialogFragment;
import de.velbefen.epaper.android.base.tracking.IOL;

public class CatalogueDialogFragment extends AbstractRightDialogFragment {

    public static final String TAG = "de.velbefen.epaper.android.base.catalogue.CATALOGUE_DIALOG_FRAGMENT";

    private CatalogueFragmentHelper cfHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        Bundle args = getArguments();

        // The host activity must implement CatalogueFragmentInterface, or the helper's onAttach
        // throws ClassCastException. Icon and header flags are set here because the helper reads
        // them only in onCreateView.
        cfHelper = new CatalogueFragmentHelper(activity, args.getBoolean(CatalogueFragmentHelper.ARG_GROUPS_ONLY));
        cfHelper.onAttach();
        cfHelper.setShowIcon(args.getBoolean(CatalogueFragmentHelper.ARG_SHOW_ICON));
        cfHelper.setShowHeader(args.getBoolean(CatalogueFragmentHelper.ARG_SHOW_HEADER));
        cfHelper.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // The helper calls this listener before catalogueItemClicked, so the dialog is
                // dismissed first.
                dismiss();
                return true;
            }
        });


    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves only the expanded section index, which the helper reads back in onCreateView.
        cfHelper.onSaveInstanceState(outState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retains the instance across configuration changes only when the keep-opened argument is
        // false.
        if (!getArguments().getBoolean(CatalogueFragmentHelper.ARG_KEEP_OPENED_AFTER_ORIENTATION_CHANGE))
            setRetainInstance(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = getRoot(R.layout.catalogue_fragment, inflater, container);
        root.findViewById(R.id.root).setBackgroundColor(getResources().getColor(R.color.light_grey));

        // Must run before getList(), because the helper assigns the list view here; getList()
        // would otherwise return null.
        cfHelper.onCreateView(root, savedInstanceState);

        setMainContentDefaultHeight(cfHelper.getList());

        setViews(root, (ViewGroup) root.findViewById(R.id.root));

        return root;
    }

    /**
     * Works only between onCreateView and onDetach: before the view exists the list is null,
     * afterwards the helper itself is null.
     */
    public void expandGroup(int newGroupPosition) {
        cfHelper.expandGroup(newGroupPosition);
    }

    @Override
    public void onStart() {
        super.onStart();
        AppContext.iolTracking().onActivityStart(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_CATALOGUE);
    }

    @Override
    public void onStop() {
        AppContext.iolTracking().onActivityStop(this.getClass().getName(), getResources().getConfiguration().orientation, IOL.Category.VIEW_CATALOGUE);
        super.onStop();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cfHelper = null;
    }

}
