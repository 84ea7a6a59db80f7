/*
 * Extends link handling with a download link type. A URI whose scheme-specific part starts with
 * "//software" becomes type 100, and its softwareid query value is copied into the bundle.
 * handleType then opens the download detail fragment for that id. All other URIs get their type
 * from the superclass.
 */
package de.cyvidex.base.epaper.android.link;

import android.net.Uri;
import android.os.Bundle;

import de.velbefen.epaper.android.base.util.FragmentUtil;

public class Link extends de.velbefen.epaper.android.base.link.Link {

    public static final String PARAM_DOWNLOAD_ID = "softwareid";

    public static final int TYPE_DOWNLOAD = 100;

    @Override
    protected int getTypeByScheme(final String schemeSpecificPart, final Uri data, final Bundle bundle) {
        int type;

        if (schemeSpecificPart.startsWith("//software")) {
            // For a URI ending in "//software?softwareid=7", "7" is stored. If the parameter is
            // absent, getQueryParameter returns null and null is stored.
            bundle.putString(PARAM_DOWNLOAD_ID, data.getQueryParameter(PARAM_DOWNLOAD_ID));
            type = TYPE_DOWNLOAD;
        } else {
            type = super.getTypeByScheme(schemeSpecificPart, data, bundle);
        }

        return type;
    }

    @Override
    protected void handleType(final int type, final Bundle bundle) {
        switch (type) {

            case TYPE_DOWNLOAD:
                FragmentUtil.showDownloadDetailFragment(fragmentActivity, bundle.getString(PARAM_DOWNLOAD_ID));
                break;

            // Any type other than TYPE_DOWNLOAD is ignored here, and super.handleType is not
            // called.
            default:
                break;
        }
    }

}
