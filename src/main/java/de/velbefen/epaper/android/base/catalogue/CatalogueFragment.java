/*
 * Embeds the catalogue list in an activity layout, with CatalogueFragmentHelper doing the work.
 * Arguments set the display flags and the section to open on first creation; after a restore the
 * helper's own saved index is used instead.
 */
package de.velbefen.epaper.android.base.catalogue;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;

public class CatalogueFragment extends Fragment {

    private CatalogueFragmentHelper cfHelper;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log.debug("CatalogueFragment - onAttach()");
        cfHelper = new CatalogueFragmentHelper(activity);
        Bundle args = getArguments();
        // The flags must be set before onCreateView, where the helper reads them.
        cfHelper.setGroupsOnly(args.getBoolean(CatalogueFragmentHelper.ARG_GROUPS_ONLY));
        cfHelper.setShowIcon(args.getBoolean(CatalogueFragmentHelper.ARG_SHOW_ICON));
        cfHelper.setShowHeader(args.getBoolean(CatalogueFragmentHelper.ARG_SHOW_HEADER));
        cfHelper.onAttach();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Uses the same key as the argument, but writes into the fragment's saved state, so the
        // two values never mix.
        cfHelper.onSaveInstanceState(outState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.catalogue_fragment, container, false);

        cfHelper.onCreateView(root, savedInstanceState);

        // Position 0 is skipped. The helper already treats 0 as expanded, and expandGroup(0) would
        // toggle it closed. A restored fragment keeps the helper's saved group instead.
        int expandedGroupPosition = getArguments().getInt(CatalogueFragmentHelper.ARG_EXPANDED_GROUP_POSITION);
        if (savedInstanceState == null && expandedGroupPosition > 0)
            cfHelper.expandGroup(expandedGroupPosition);

        return root;
    }

    /**
     * Called by CatalogueActivity when a groups-only pane reports a group click; passing the
     * already open group collapses it.
     */
    public void expandGroup(int newGroupPosition) {
        cfHelper.expandGroup(newGroupPosition);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        cfHelper = null;
    }

}
