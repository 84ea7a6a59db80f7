package de.velbefen.epaper.android.base.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.UiComponentContext;

/**
 * The <code>AbstractSettingsFragmentList</code> implements a uniform look and feel for fragments containing lists in the settings dialog.
 */
public abstract class AbstractSettingsFragmentList extends Fragment implements SettingsPagerFragmentInterface {

    /**
     * Target for asynchronous calls and listeners.
     */
    protected UiComponentContext activityContext;

    /**
     * List view showing the loaded items.
     */
    protected ListView list;

    /**
     * Layout showing a progress animation if data is loading.
     */
    protected ViewGroup progress;

    /**
     * General text field for showing messages to the user.
     */
    protected TextView info;

    /**
     * Set only through onFragmentVisible and onFragmentGone, so it tracks which pager page is
     * currently shown.
     */
    private boolean isSelectedInPager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created per fragment instance and released in onDestroy; asynchronous results are
        // delivered through it.
        activityContext = new UiComponentContext(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view fields are assigned before templateOnCreateView and loadData run, because
        // subclasses use list, info and progress in both.
        ViewGroup root = (ViewGroup) inflater.inflate(R.layout.settings_fragment_list, container, false);
        list = (ListView) root.findViewById(R.id.list);
        progress = (ViewGroup) root.findViewById(R.id.progress);
        info = (TextView) root.findViewById(R.id.info);
        templateOnCreateView(root);
        // Loading starts with every new view, so a recreated view fetches its data again.
        loadData();
        return root;
    }

    /**
     * Option to adapt the default view to the current subclass.
     * 
     * @param root
     *            The root ViewGroup of the view.
     */
    protected abstract void templateOnCreateView(ViewGroup root);

    /**
     * Method for loading the necessary data. {@link #showData(int, int)} should be called with the loaded data after the loading.
     */
    protected abstract void loadData();

    /**
     * Hide all elements and display the progress animation.
     */
    protected void showProgress() {
        list.setVisibility(View.GONE);
        info.setVisibility(View.GONE);
        // Pages that are not on screen hide list and info but show no progress animation.
        if (isSelectedInPager) {
            progress.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Checks if there is data to be displayed and sets the views accordingly.
     * 
     * @param size
     *            Size of the data.
     * @param noResultsResId
     *            Resource ID of a No Results String resource.
     */
    protected void showData(int size, int noResultsResId) {
        // An empty result replaces the list with the given no-results message.
        if (size == 0) {
            showInfo(noResultsResId);
        } else {
            list.setVisibility(View.VISIBLE);
            info.setVisibility(View.GONE);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Hide all elements except for the info text field which displays the given message.
     * 
     * @param messageId
     *            Resource ID of the message.
     */
    protected void showInfo(int messageId) {
        list.setVisibility(View.GONE);
        info.setText(messageId);
        info.setVisibility(View.VISIBLE);
        progress.setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        // Releases the context created in onCreate before the fragment goes away.
        activityContext.unbind();
        super.onDestroy();
    }

    @Override
    public void onFragmentVisible() {
        isSelectedInPager = true;
    }

    @Override
    public void onFragmentGone() {
        isSelectedInPager = false;
    }

}
