package de.velbefen.epaper.android.base.util;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.widget.ShareDialog;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.modConfig.AbstractModConfig;

/**
 * Shares links with the Facebook share dialog. The activity has to pass its onActivityResult
 * calls to {@link #onActivityResult(int, int, Intent)}.
 */
public class Facebook {

    private final Activity activity;
    private final CallbackManager callbackManager;

    public Facebook(Activity activity) {
        this.activity = activity;
        this.callbackManager = CallbackManager.Factory.create();
        // The app id of the mod config is used for sharing.
        FacebookSdk.setApplicationId(activity.getString(AppContext.modConfig().getInt(AbstractModConfig.Integers.FACEBOOK_APP_ID)));
    }

    public void share(String url) {
        ShareDialog shareDialog = new ShareDialog(activity);
        shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(Sharer.Result result) {
                Log.debug("Facebook - shared, post id: " + result.getPostId());
            }

            @Override
            public void onCancel() {
                Log.debug("Facebook - share cancelled");
            }

            @Override
            public void onError(FacebookException e) {
                Log.error("Facebook - share failed", e);
            }
        });
        // The web app names the link to share as social://<link>, like its other pseudo-schemes.
        shareDialog.show(new ShareLinkContent.Builder().setContentUrl(Uri.parse(url.replace("social://", "http://"))).build());
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
