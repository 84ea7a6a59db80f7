/*
 * Renders a catalogue of articles grouped under titles in an expandable list. Group rows show the
 * map key at their position. Child rows show the article title, its teaser rendered from HTML and,
 * when the article names an image file, the bitmap the file document returns for that name.
 * Articles without an image show a placeholder or hide the image area, depending on a boolean
 * resource read once in the constructor.
 */
package de.velbefen.epaper.android.base.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.velbefen.android.generic.ui.view.PresetSizeImageView;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.Article;
import de.velbefen.epaper.android.base.backend.model.Image;
import de.velbefen.epaper.android.base.plugins.file.AbstractFileDocument;

import java.util.List;
import java.util.Map;

public class CatalogueExpandableAdapter extends AbstractExpandableAdapter<Article> {

    private final AbstractFileDocument fileDocument;
    private final boolean showPlaceholders;

    public CatalogueExpandableAdapter(final Context context, final AbstractFileDocument fileDocument) {
        super(context);
        this.fileDocument = fileDocument;
        // Read once, so a change of this resource only takes effect in a new adapter.
        this.showPlaceholders = AppContext.context().getResources().getBoolean(R.bool.catalogue_item_show_placeholder);
    }

    @Override
    @SuppressLint("WrongViewCast")
    public View getChildView(final int groupPosition, final int childPosition, final boolean isLastChild, View view, final ViewGroup parent) {
        final ChildHolder holder;

        if (view == null) {
            final ViewGroup root = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.expandable_list_item, null);

            holder = new ChildHolder();
            holder.title = (TextView) root.findViewById(R.id.title);

            holder.imageRoot = (ViewGroup) root.findViewById(R.id.image_root);
            holder.image = (PresetSizeImageView) root.findViewById(R.id.image);
            // The size is preset only when a row is inflated. The integer division happens first,
            // so a 1000 px parent gives a width of 333 and a height of about 229.7 (333 / 1.45).
            // Recycled rows keep the size from their first inflation.
            final float width = parent.getWidth() / 3;
            final float height = (float) (width / 1.45);
            holder.image.presetDimensions(width, height);

            holder.description = (TextView) root.findViewById(R.id.description);
            view = root;
            view.setTag(holder);
        } else {
            holder = (ChildHolder) view.getTag();
        }

        // The child must exist, because its title and teaser are read without a null check.
        final Article article = (Article) getChild(groupPosition, childPosition);

        holder.title.setText(article.getTitle());
        // The teaser is treated as HTML, so its markup shows as formatting rather than as tags.
        holder.description.setText(Html.fromHtml(article.getTeaser()));

        // image
        final Image image = article.getImage();

        if (image != null && !TextUtils.isEmpty(image.getFilename())) {
            // Set visible again because a recycled row may have had its image area hidden.
            holder.imageRoot.setVisibility(View.VISIBLE);
            // get bitmap
            holder.image.setImageBitmap(fileDocument.getCatalogueImage(image.getFilename()));
        } else {
            // With placeholders the image area stays visible; otherwise the whole area is removed
            // from the layout.
            if (showPlaceholders) {
                holder.image.setImageResource(R.drawable.placeholder);
            } else {
                holder.imageRoot.setVisibility(View.GONE);
            }
        }

        return view;
    }

    @Override
    public View getGroupView(final int groupPosition, final boolean isExpanded, View view, final ViewGroup parent) {
        final GroupHolder holder;
        if (view == null) {
            final TextView root = (TextView) LayoutInflater.from(context).inflate(R.layout.expandable_list_group, null);

            holder = new GroupHolder();
            holder.title = root;

            view = root;
            view.setTag(holder);
        } else {
            holder = (GroupHolder) view.getTag();
        }

        // Cleared first so that a recycled row never keeps an old title when no entry matches the
        // position.
        holder.title.setText(null);
        int index = 0;

        // Walks the entries in the same order as getGroupEntry, so the title matches the children
        // of that group.
        for (final Map.Entry<String, List<Article>> entry : data.entrySet()) {
            if (index == groupPosition) {
                holder.title.setText(entry.getKey());
                break;
            }
            index++;
        }

        return view;
    }

    private static class GroupHolder {
        public TextView title;
    }

    private static class ChildHolder {
        public TextView title;
        public TextView description;
        public PresetSizeImageView image;
        public ViewGroup imageRoot;
    }
}
