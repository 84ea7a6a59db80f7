/*
 * Shows downloads in an expandable list. Each group view shows a group key, and each child row
 * shows a download's title, teaser and image. A row gets the bitmap from the downloads document
 * when it is available, otherwise a placeholder. Holders kept in view tags let recycled rows skip
 * the view lookups.
 */
package de.velbefen.epaper.android.base.plugins.downloads;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velbefen.android.generic.ui.view.PresetSizeImageView;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.adapters.AbstractExpandableAdapter;

public class DownloadsExpandableAdapter extends AbstractExpandableAdapter<Download> {

    private final FileDocumentV2Downloads fileDocument;


    public DownloadsExpandableAdapter( Context context, FileDocumentV2Downloads fileDocument ) {
        super( context );
        this.fileDocument = fileDocument;
    }


    @Override
    @SuppressLint("WrongViewCast")
    public View getChildView( int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent ) {
        ChildHolder holder;

        if( convertView == null ) {
            ViewGroup root = ( ViewGroup ) LayoutInflater.from( context ).inflate( R.layout.expandable_list_item, null );
            holder = new ChildHolder();
            holder.title = ( TextView ) root.findViewById( R.id.title );
            holder.image = ( PresetSizeImageView ) root.findViewById( R.id.image );
            // Integer division happens before the float conversion. For example, a parent width of
            // 900 gives a width of 300 and a height of about 206.9. The size is set only when a
            // row is first created, so recycled rows keep their first size.
            float width = parent.getWidth() / 3;
            float height = ( float ) ( width / 1.45 );
            holder.image.presetDimensions( width, height );
            holder.description = ( TextView ) root.findViewById( R.id.description );
            convertView = root;
            convertView.setTag( holder );
        } else {
            holder = ( ChildHolder ) convertView.getTag();
        }

        Download item = ( Download ) getChild( groupPosition, childPosition );

        holder.title.setText( item.getTitle() );
        holder.description.setText( item.getTeaser() );

        String image = item.getImage();
        // A null or empty name, or an image the document lacks, shows the placeholder. Setting it
        // also clears a bitmap left over from a recycled row.
        if( !TextUtils.isEmpty( image ) && fileDocument.isDownloadImageAvailable( image ) ) {
            holder.image.setImageBitmap( fileDocument.getDownloadImage( image ) );
        } else {
            holder.image.setImageResource( R.drawable.placeholder );
        }

        return convertView;
    }


    @Override
    public View getGroupView( int groupPosition, boolean isExpanded, View convertView, ViewGroup parent ) {

        GroupHolder holder;

        if( convertView == null ) {
            // The group layout's root view is itself the TextView.
            TextView root = ( TextView ) LayoutInflater.from( context ).inflate( R.layout.expandable_list_group, null );
            holder = new GroupHolder();
            holder.title = root;
            convertView = root;
            convertView.setTag( holder );
        } else {
            holder = ( GroupHolder ) convertView.getTag();
        }
        // The group title is the key of the group's map entry.
        holder.title.setText( getGroupEntry( groupPosition ).getKey() );

        return convertView;
    }

    private static class ChildHolder {

        public TextView            title;
        public TextView            description;
        public PresetSizeImageView image;
    }

    private static class GroupHolder {

        public TextView title;
    }
}
