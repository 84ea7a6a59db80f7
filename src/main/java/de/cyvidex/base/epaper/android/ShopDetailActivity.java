/*
 * Makes the DVD banner visible on the shop detail screen once the final document reports a disc
 * count above zero. The banner view is looked up once in onCreate.
 */
package de.cyvidex.base.epaper.android;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

public class ShopDetailActivity extends de.velbefen.epaper.android.base.ShopDetailActivity {

    private ImageView dvdBanner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dvdBanner = (ImageView) findViewById(R.id.dvd_banner);
    }

    @Override
    protected void finalDocumentReady() {

        // A value of zero or less leaves the banner as the layout set it, because this code only
        // ever shows it and never hides it.
        if (finalDocument.getDisc() > 0) {
            dvdBanner.setVisibility(View.VISIBLE);
        }

    }

}
