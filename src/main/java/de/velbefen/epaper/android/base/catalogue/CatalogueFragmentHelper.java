/*
 * Builds and drives the expandable catalogue list for both the embedded and the dialog fragment.
 * The owning fragment sets display flags, calls onAttach to bind the activity as
 * CatalogueFragmentInterface, then onCreateView to wire the views, start loading the catalogue and
 * install click handlers. It tracks a single open section index, saved and restored under one
 * bundle key, and expandGroup keeps at most one section open.
 */
package de.velbefen.epaper.android.base.catalogue;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.adapters.CatalogueExpandableAdapter;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class CatalogueFragmentHelper {

    public static final String ARG_GROUPS_ONLY = "arg_groups_only";
    public static final String ARG_SHOW_HEADER = "arg_show_header";
    public static final String ARG_SHOW_ICON = "arg_show_icon";
    public static final String ARG_KEEP_OPENED_AFTER_ORIENTATION_CHANGE = "arg_keep_opened_after_orientation_change";
    public static final String ARG_EXPANDED_GROUP_POSITION = "arg_expanded_group_position";

    private CatalogueFragmentInterface activityInterface;

    private boolean groupsOnly = false;
    private boolean showIcon = true;
    private boolean showHeader = true;

    private ExpandableListView list;
    private ExpandableListView.OnChildClickListener onChildClickListener;

    /**
     * Index of the open section, or -1 when none is open; 0 by default so the first section opens
     * once data arrives.
     */
    private int expandedGroupPosition = 0;

    private final Activity activity;

    public CatalogueFragmentHelper(Activity activity) {
        this.activity = activity;
    }

    public CatalogueFragmentHelper(Activity activity, boolean groupsOnly) {
        this.activity = activity;
        this.groupsOnly = groupsOnly;
    }

    public boolean isGroupsOnly() {
        return groupsOnly;
    }

    public void setGroupsOnly(boolean groupsOnly) {
        this.groupsOnly = groupsOnly;
    }

    public boolean isShowIcon() {
        return showIcon;
    }

    public void setShowIcon(boolean showIcon) {
        this.showIcon = showIcon;
    }

    public boolean isShowHeader() {
        return showHeader;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public ExpandableListView getList() {
        return list;
    }

    public void setList(ExpandableListView list) {
        this.list = list;
    }

    public void setOnChildClickListener(ExpandableListView.OnChildClickListener onChildClickListener) {
        this.onChildClickListener = onChildClickListener;
    }

    public void onAttach() {
        try {
            this.activityInterface = (CatalogueFragmentInterface) activity;
        } catch (ClassCastException e) {
            // Rethrown with the activity's name so the host that lacks the interface is easy to
            // identify.
            throw new ClassCastException(activity.toString() + " must implement CatalogueFragmentInterface");
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(ARG_EXPANDED_GROUP_POSITION, expandedGroupPosition);
    }

    @SuppressLint("WrongViewCast")
    public View onCreateView(ViewGroup root, Bundle savedInstanceState) {
        // Restored before the catalogue load starts, so the data callback expands the saved
        // section.
        if (savedInstanceState != null) {
            expandedGroupPosition = savedInstanceState.getInt(ARG_EXPANDED_GROUP_POSITION);
        }

        final ImageView icon = (ImageView) root.findViewById(R.id.icon);
        ViewGroup header = (ViewGroup) root.findViewById(R.id.header);
        if (showHeader) {
            TextView headline = (TextView) header.findViewById(R.id.header_headline);
            headline.setText(activityInterface.getDocument().getTitle());
        } else
            header.setVisibility(View.GONE);
        if (!showIcon) {
            icon.setVisibility(View.GONE);
        }

        final ViewGroup progress = (ViewGroup) root.findViewById(R.id.progress);
        list = (ExpandableListView) root.findViewById(R.id.list);
        final CatalogueExpandableAdapter adapter = new CatalogueExpandableAdapter(activity, activityInterface.getFileDocument());

        list.setAdapter(adapter);

        // The progress view stays visible and the list empty until this listener runs; a null map
        // only hides the progress view.
        activityInterface.getCatalogueItems(new AbstractFileDocument.OnJsonDataReadyListener<Map<String, List<Article>>>() {
            @Override
            public void onJsonDataReady(Map<String, List<Article>> data) {
                progress.setVisibility(View.GONE);
                if (data != null) {
                    // Groups-only mode keeps the section titles with null article lists;
                    // LinkedHashMap keeps the titles in the order the source map yields them.
                    if (groupsOnly) {
                        Map<String, List<Article>> newData = new LinkedHashMap<>();
                        for (Map.Entry<String, List<Article>> entry : data.entrySet()) {
                            newData.put(entry.getKey(), null);
                        }
                        data = newData;
                    }
                    adapter.setData(data);

                    // Expands only an index that exists: with five sections a saved 3 opens the
                    // fourth, while 7 or -1 leaves all of them closed.
                    if (expandedGroupPosition != -1 && data.size() > expandedGroupPosition) {
                        list.expandGroup(expandedGroupPosition);
                    }
                }
            }
        });

        list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                final Article catalogueItem = (Article) adapter.getChild(groupPosition, childPosition);
                // An extra listener, such as the dialog's dismiss, runs first; then the activity
                // receives the article.
                if (onChildClickListener != null) {
                    onChildClickListener.onChildClick(parent, v, groupPosition, childPosition, id);
                }
                activityInterface.catalogueItemClicked(catalogueItem);
                return false;
            }
        });

        list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The activity records the index first so it survives recreation.
                activityInterface.onGroupClicked(groupPosition);

                // A groups-only list has no children to show, so the activity forwards the index
                // to the full list in its main container.
                if (groupsOnly) {
                    activityInterface.passGroupPositionClicked(groupPosition);

                } else {
                    expandGroup(groupPosition);
                }
                // Returning true stops the list's own expand/collapse toggle, leaving expansion to
                // expandGroup.
                return true;
            }
        });

        return root;
    }



    /**
     * With group 2 open, expandGroup(4) collapses 2, opens 4 and scrolls to it; calling
     * expandGroup(4) again collapses 4 and stores -1, so the next call only opens its target.
     */
    public void expandGroup(int newGroupPosition) {
        list.collapseGroup(expandedGroupPosition);
        if (expandedGroupPosition == newGroupPosition) {
            // clicked the same group which is already expanded, close it and set expandedGroupPosition to -1
            expandedGroupPosition = -1;
        } else {
            expandedGroupPosition = newGroupPosition;

            list.expandGroup(newGroupPosition);
            // The previous group was just collapsed and only one is open at a time, so every group
            // before the new one is collapsed and its flat list position equals its group index.
            list.smoothScrollToPosition(newGroupPosition);
        }
    }


}
