/*
 * Loads the downloads list and presents it grouped by disc. The static getData fetches the map
 * asynchronously. It hands the activity a single parsed download when there is exactly one disc,
 * one group and one item, and otherwise the whole map. The dialog receives the map through setData
 * and builds one tab per disc key. It shows the selected disc's groups in an expandable list.
 * Tapping a tab fetches the downloads again and loads that disc's groups, and tapping an item
 * opens the detail dialog.
 */
package de.velbefen.epaper.android.base.plugins.downloads;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractRightDialogFragment;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;
import de.velbefen.epaper.android.base.util.FragmentUtil;

import java.util.List;
import java.util.Map;
import java.util.Set;

public class DownloadsDialogFragment extends AbstractRightDialogFragment {

  public static final String TAG = "de.velbefen.epaper.android.base.plugins.downloads.DownloadsDialogFragment";

  /**
   * Maps a disc number to a map from a string key to that key's downloads.
   */
  private Map<Integer, Map<String, List<Download>>> data;
  /**
   * The selected tab as a 1-based position, which initData reads and the tab listener stores.
   */
  private int selectedTabPosition = 1;

  private DownloadsFragmentInterface                 activityInterface;
  private DownloadsExpandableAdapter                adapter;
  private ExpandableListView                        list;
  private ViewGroup                                 progress;


  @Override
  public void onAttach( Activity activity ) {
    super.onAttach( activity );
    try {
      activityInterface = ( DownloadsFragmentInterface ) getActivity();
    } catch( ClassCastException e ) {
      throw new ClassCastException( getActivity().toString() + " must implement DownloadsFragmentInterface" );
    }

  }


  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    // Retaining keeps data and selectedTabPosition across configuration changes. data is not saved
    // to the bundle, so a re-created instance has none and initData dismisses it.
    setRetainInstance( true );
  }


  /**
   * Must be called before the view is created, otherwise initData finds no data and dismisses the
   * dialog.
   */
  public void setData( Map<Integer, Map<String, List<Download>>> data ) {
    this.data = data;
  }


  @Override
  public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    ViewGroup root = getRoot( R.layout.downloads_dialog_fragment, inflater, container );
    ViewGroup innerRoot = ( ViewGroup ) root.findViewById( R.id.root );
    progress = ( ViewGroup ) innerRoot.findViewById( R.id.progress );

    setViews( root, innerRoot );
    initData( innerRoot, inflater );
    return root;
  }


  @Override
  public void onDestroyView() {
    if( getDialog() != null && getRetainInstance() ) {
      getDialog().setDismissMessage( null );
    }
    super.onDestroyView();
  }


  private void initData( ViewGroup root, final LayoutInflater inflater ) {

    list = ( ExpandableListView ) root.findViewById( R.id.content );
    setMainContentDefaultHeight( list );

    adapter = new DownloadsExpandableAdapter( getActivity(), activityInterface.getDownloadsFileDocument() );
    list.setAdapter( adapter );
    list.setOnChildClickListener( new ExpandableListView.OnChildClickListener() {
      @Override
      public boolean onChildClick( ExpandableListView expandableListView, View view, int group, int child, long id ) {
        Download download = ( Download ) adapter.getChild( group, child );
        FragmentUtil.showDownloadDetailFragment( getActivity(), download );
        return true;
      }
    } );

    // The data is already loaded when the view is built, so the progress view is hidden at once.
    progress.setVisibility( View.GONE );

    if( data != null && isAdded() ) {

      ViewGroup tabs = ( ViewGroup ) root.findViewById( R.id.header );

      // Tabs follow the key set's iteration order, which depends on the map implementation the
      // document returns.
      Set<Integer> disks = data.keySet();
      int i = 0;
      TabOnClickListener listener = new TabOnClickListener();
      for( final Integer disc : disks ) {
        inflater.inflate( R.layout.downloads_tab_item, tabs, true );
        ViewGroup tab = ( ViewGroup ) tabs.getChildAt( tabs.getChildCount() - 1 );
        TextView text = ( TextView ) tab.findViewById( R.id.text );
        text.setTag( disc );
        text.setText( getResources().getString( R.string.disc ) + " " + disc );
        text.setOnClickListener( listener );
        // For example, selectedTabPosition 1 matches i = 0, so the first tab is selected and its
        // data is loaded into the adapter.
        if( i == selectedTabPosition - 1 ) {
          text.setSelected( true );
          listener.lastSelected = text;
          loadAdapterData( data.get( disc ) );
        }
        // The last tab hides its image view.
        if( i + 1 == disks.size() ) {
          tab.findViewById( R.id.image ).setVisibility( View.GONE );
        }
        i++;
      }
    } else {
      Log.error( "Cannot open downloads dialog fragment, data are null." );
      dismiss();
    }
  }


  /**
   * Static so the activity helper can start loading before any dialog exists. For example, {1:
   * {"A": [d]}} parses d's detail and calls onOneDownloadFound, while {1: {"A": [d1, d2]}} or two
   * disc keys go to onMoreDownloadsFound.
   */
  public static void getData( final DownloadsFragmentInterface activityInterface ) {
    activityInterface.getDownloadsFileDocument().getDownloads( new AbstractFileDocument.OnJsonDataReadyListener<Map<Integer, Map<String, List<Download>>>>() {
      @Override
      public void onJsonDataReady( Map<Integer, Map<String, List<Download>>> data ) {
        Log.debug( "downloads onJsonDataReady" );
        Set<Integer> disks = data.keySet();
        if( disks.size() == 1 ) {
          Integer disk = disks.iterator().next();
          if( data.get( disk ).size() == 1 ) {
            List<Download> list = data.get( disk ).values().iterator().next();
            if( list.size() == 1 ) {
              Download download = activityInterface.getDownloadsFileDocument().parseDownloadDetail( list.get( 0 ).getDownloadId(), list.get( 0 ) );
              activityInterface.onOneDownloadFound( download );
              return;
            }
          }
        }
        activityInterface.onMoreDownloadsFound( data );
      }
    } );
  }


  /**
   * Collapses every group before swapping data, so expanded positions from the old disc do not
   * carry over to unrelated groups of the new one.
   */
  private void loadAdapterData( Map<String, List<Download>> data ) {
    int count = adapter.getGroupCount();
    for( int i = 0; i < count; i++ ) {
      list.collapseGroup( i );
    }
    adapter.setData( data );
  }

  public interface DownloadsFragmentInterface {

    public void onOneDownloadFound( Download download );

    public void onMoreDownloadsFound( Map<Integer, Map<String, List<Download>>> data );

    public FileDocumentV2Downloads getDownloadsFileDocument();
  }

  private class TabOnClickListener implements View.OnClickListener {

    /**
     * Starts as the tab that initData selected.
     */
    public View lastSelected;


    @Override
    public void onClick( View view ) {
      // Tapping the already selected tab does nothing.
      if( view != lastSelected ) {
        // The tab's position among the tabs: its item layout is a child of the tab bar.
        View tab = ( View ) view.getParent();
        // For example, the third tab has index 2, which is stored as position 3.
        selectedTabPosition = ( ( ViewGroup ) tab.getParent() ).indexOfChild( tab ) + 1;
        lastSelected.setSelected( false );
        lastSelected = view;
        view.setSelected( true );

        final Integer disc = ( Integer ) view.getTag();

        // The downloads are fetched again, not read from the data field. The disc comes from the
        // tab's tag set in initData.
        activityInterface.getDownloadsFileDocument().getDownloads( new AbstractFileDocument.OnJsonDataReadyListener<Map<Integer, Map<String, List<Download>>>>() {
          @Override
          public void onJsonDataReady( Map<Integer, Map<String, List<Download>>> data ) {
            loadAdapterData( data.get( disc ) );
          }
        } );
      }
    }
  }
}
