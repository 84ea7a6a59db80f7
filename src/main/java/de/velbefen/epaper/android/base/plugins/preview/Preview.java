/*
 * Adds a preview button to a library screen or a shop-detail screen. When tapped, the button opens
 * NewsActivity in preview mode for one document. Both entry points inflate a layout, store the
 * document's remote id as the button's view tag and attach the same listener. That listener reads
 * the tag back as a Long and passes it to startPreviewIntent.
 */
package de.velbefen.epaper.android.base.plugins.preview;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;

public class Preview {
    /**
     * Inflates directly into root and then looks the button up by R.id.preview inside root. If
     * root already holds a view with that id, the lookup may find the earlier one. Returns this so
     * calls can be chained.
     */
    public Preview create(ViewGroup root, LayoutInflater inflater, long documentRemoteId) {
        inflater.inflate(R.layout.library_preview_button,
            root, true);
        final View previewLayout = root.findViewById(R.id.preview);

        Context context = root.getContext();
        // Changes the inflated view's existing layout params in place, giving the button the
        // purchase button's width and height.
        ViewGroup.LayoutParams lp = previewLayout.getLayoutParams();
        lp.width = context.getResources().getDimensionPixelOffset(R.dimen.purchase_button_width);
        lp.height = context.getResources().getDimensionPixelOffset(R.dimen.purchase_button_height);

        previewLayout.setTag(documentRemoteId);
        setOnClickListener(previewLayout);

        return this;
    }

    public void prepareButtonInShopDetail(ViewGroup root, Context context, long documentRemoteId) {
        // Stops a second button from being added when this runs again for the same root. This only
        // works if the shop-detail layout carries the R.id.preview id.
        if (!isInflated(root)) {
            // Inflated with no parent, so the layout params are supplied below when the view is
            // attached.
            View previewLayout = LayoutInflater.from(context).inflate(R.layout.shop_detail_preview_button, null);
            // On phones the button sits in the header, right of the image and aligned to its
            // bottom. On tablets it goes first in the options group at full width.
            if (AppContext.isPhone()) {
                RelativeLayout header = (RelativeLayout)root.findViewById(R.id.header);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                        AppContext.context().getResources().getDimensionPixelOffset(R.dimen.purchase_button_width),
                        AppContext.context().getResources().getDimensionPixelOffset(R.dimen.purchase_button_height));
                lp.addRule(RelativeLayout.RIGHT_OF, R.id.image_root);
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.image_root);
                lp.topMargin = AppContext.dp2px(5);
                header.addView(previewLayout, lp);
            } else {
                Log.debug("Inflate preview to tablet");
                ViewGroup options = (ViewGroup)root.findViewById(R.id.options);
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                options.addView(previewLayout, 0, lp);
            }
            // The tag must hold a long, because the listener casts it to Long.
            previewLayout.setTag(documentRemoteId);
            setOnClickListener(previewLayout);
        }
    }

    private boolean isInflated(ViewGroup root) {
        return root.findViewById(R.id.preview) != null;
    }

    protected void setOnClickListener(final View preview) {
        preview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startPreviewIntent(v.getContext(), (Long) v.getTag());
            }
        });
    }

    /**
     * Puts the preview call type and the document id into the intent as extras. The given context
     * starts the activity.
     */
    public static void startPreviewIntent(Context context,
            long documentRemoteId) {
        Intent i = new Intent(context, NewsActivity.class);
        i.putExtra("extras_caller", NewsActivity.CallType.PREVIEW);
        i.putExtra("domain_document_remote_id", documentRemoteId);
        context.startActivity(i);
    }
}
