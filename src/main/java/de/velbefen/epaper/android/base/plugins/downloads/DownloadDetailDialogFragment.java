/*
 * Shows the details of one download in a dialog. onCreateView starts a background task that has
 * the activity's downloads document parse the detail for downloadId, passing the current Download
 * if there is one. It then fills the title, teaser, image and rows for platform, licence and size,
 * and wires the close and download buttons. The download button asks the backend to send the
 * download by email, but only for a logged-in user. The host activity must implement
 * DownloadsFragmentInterface, which onAttach enforces.
 */
package de.velbefen.epaper.android.base.plugins.downloads;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.fragmentDialogs.AbstractDialogFragment;
import de.velbefen.epaper.android.base.task.AbstractDownloadJsonAsyncTask;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.FormatFileSize;

public class DownloadDetailDialogFragment extends AbstractDialogFragment {

  public static final String TAG = "de.velbefen.epaper.android.base.plugins.downloads.DownloadDetailDialogFragment";

  private String                                    downloadId;
  private Download                                  download;
  private DownloadsDialogFragment.DownloadsFragmentInterface activityInterface;


  public DownloadDetailDialogFragment() {
  }


  /**
   * Keeps the list item and its id; the id is what the detail parse is keyed on.
   */
  public DownloadDetailDialogFragment( Download download ) {
    this.download = download;
    downloadId = download.getDownloadId();
  }


  /**
   * With only an id, download stays null until the background parse assigns it.
   */
  public DownloadDetailDialogFragment( String downloadId ) {
    this.downloadId = downloadId;
  }


  @Override
  public void onAttach( Activity activity ) {
    super.onAttach( activity );
    try {
      // A host that does not implement the interface fails here with a message naming the
      // activity, not later on first use.
      activityInterface = ( DownloadsDialogFragment.DownloadsFragmentInterface ) getActivity();
    } catch( ClassCastException e ) {
      throw new ClassCastException( getActivity().toString() + " must implement DownloadsFragmentInterface" );
    }

  }


  @Override
  public void onSaveInstanceState( Bundle outState ) {
    // Only these fields survive. onCreateView reloads the details anyway.
    outState.putParcelable( "download", download );
    outState.putString( "downloadId", downloadId );
    super.onSaveInstanceState( outState );
  }


  @Override
  public void onCreate( Bundle savedInstanceState ) {
    super.onCreate( savedInstanceState );
    // Keeps downloadId and download across configuration changes; after the process was ended the
    // saved state brings both back to the empty constructor's instance.
    setRetainInstance( true );
    // The bundle is null on first creation; it is non-null only when the fragment is rebuilt from
    // saved state.
    if( savedInstanceState != null ) {
      download = ( Download ) savedInstanceState.getParcelable( "download" );
      downloadId = savedInstanceState.getString( "downloadId" );
    }
  }


  @Override
  public View onCreateView( final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
    final ViewGroup root = ( ViewGroup ) inflater.inflate( R.layout.download_detail_dialog_fragment, container, false );

    // The parse runs off the main thread, and its result replaces the download field that showData
    // reads. The task returns null, which is why it is flagged with setIsNullResponseSuccess
    // before execute.
    new AbstractAsyncTask<Void>() {

      @Override
      public void onSuccess( Void response ) {
        root.findViewById( R.id.progress ).setVisibility( View.GONE );
        showData( root, inflater );
      }


      @Override
      protected Void extendedDoInBackground() {
        download = activityInterface.getDownloadsFileDocument().parseDownloadDetail( downloadId, download );
        return null;
      }
    }.setIsNullResponseSuccess().execute();

    return root;
  }


  protected void showData( final ViewGroup root, final LayoutInflater inflater ) {

    // The task can finish after the fragment has been detached. Without this guard, getResources
    // and getActivity below would fail.
    if( isAdded() ) {
      TextView title = ( TextView ) root.findViewById( R.id.title );
      title.setText( download.getTitle() );

      TextView teaser = ( TextView ) root.findViewById( R.id.teaser );
      teaser.setText( download.getTeaser() );

      ImageView image = ( ImageView ) root.findViewById( R.id.image );
      image.setVisibility( View.VISIBLE );
      image.setImageBitmap( activityInterface.getDownloadsFileDocument().getDownloadImage( download.getImage() ) );

      root.findViewById( R.id.close ).setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {
          dismiss();
        }
      } );

      // Each inflateTableRow call appends one row, so the rows appear in the order of the calls
      // below: platform, licence, size.
      ViewGroup table = ( ViewGroup ) root.findViewById( R.id.table );
      table.setVisibility( View.VISIBLE );

      // system
      inflateTableRow( table, inflater, getResources().getString( R.string.platform ), download.getSystem() );

      // licence
      inflateTableRow( table, inflater, getResources().getString( R.string.licence ), download.getLicence() );

      // size
      inflateTableRow( table, inflater, getResources().getString( R.string.size ), FormatFileSize.formatFileSize( download.getSize(), 2, true ) );

      // download button

      root.findViewById( R.id.download ).setOnClickListener( new View.OnClickListener() {
        @Override
        public void onClick( View v ) {

          // Without a login, only an error toast is shown and no request is sent.
          if( AppContext.prefs().isLogged() ) {
            // The URL for SEND_DOWNLOAD_EMAIL is built from the download id. prepareResult ignores
            // the response body, so success means only that the request completed.
            new AbstractDownloadJsonAsyncTask<Void>( AppContext.modConfig().getBackendTask().getUrl( BackendTask.Url.SEND_DOWNLOAD_EMAIL, download.getDownloadId() ) ) {

              @Override
              public Void prepareResult( byte[] data ) throws Exception {
                return null;
              }


              @Override
              public void onSuccess( Void result ) {
                Toast.makeText( getActivity(), R.string.download_email_sent, Toast.LENGTH_LONG ).show();
              }


              @Override
              public void onJsonErrorResponse( String code, String message ) {
                // A JSON error response is only logged; the user sees no message for it.
                Log.error( "Could not send download email, code: " + code + ", message: " + message );
              }


              @Override
              protected void extendedOnFailed( AbstractAsyncTask.FailHolder failHolder ) {
                Toast.makeText( getActivity(), R.string.err_download_email, Toast.LENGTH_LONG ).show();
              }
            }.setIsNullResponseSuccess().execute();
          } else {
            Toast.makeText( getActivity(), R.string.err_download_login_required, Toast.LENGTH_LONG ).show();
          }
        }
      } );
    }
  }


  /**
   * Inflating with attach set to true returns the table, not the new row, so the row is taken as
   * the table's last child.
   */
  private void inflateTableRow( ViewGroup table, LayoutInflater inflater, String key, String value ) {
    inflater.inflate( R.layout.download_detail_table_row, table, true );
    ViewGroup child = ( ViewGroup ) table.getChildAt( table.getChildCount() - 1 );

    TextView left = ( TextView ) child.findViewById( R.id.left );
    left.setText( key );

    TextView right = ( TextView ) child.findViewById( R.id.right );
    right.setText( value );
  }


  @Override
  public void onDestroyView() {
    // With a retained instance, clearing the dismiss message stops the view teardown during a
    // configuration change from dismissing the dialog.
    if( getDialog() != null && getRetainInstance() ) {
      getDialog().setDismissMessage( null );
    }
    super.onDestroyView();
  }
}
