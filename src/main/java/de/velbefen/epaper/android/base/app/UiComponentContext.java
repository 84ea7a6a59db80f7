/*
 * Wraps an Activity or another Context and provides the UI services that async tasks call through
 * AbstractAsyncTaskInterface: a shared progress dialog, toasts and an unbound flag. The dialog is
 * counted with an AtomicInteger, so overlapping tasks share one spinner; it is shown on the first
 * request and dismissed when the count returns to zero. The Activity constructor also registers a
 * receiver that shows a not-enough-space dialog, and on phones it may lock the screen to portrait.
 * unbind() removes the receiver and marks the context as unbound.
 */
package de.velbefen.epaper.android.base.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.ActivityInfo;
import android.view.View;

import de.velbefen.android.generic.tasks.AbstractAsyncTaskInterface;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.receivers.InsufficientStorageReceiver;
import de.velbefen.epaper.android.base.util.EnhancedToast;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class UiComponentContext extends ContextWrapper implements AbstractAsyncTaskInterface {

    public static enum EpaperActivity {
            FACEBOOK, LIBRARY, NEWS, SETTINGS, SHOP_DOCUMENT_DETAIL, SEARCH_RESULTS, CATALOGUE, HTML, MAINTENANCE
    }

    /**
     * Screens locked to portrait when AppContext.isPhone() is true. HTML is not in the list, so it
     * can still rotate on phones.
     */
    private static final List<EpaperActivity> forcePortraitOnPhone = new ArrayList<EpaperActivity>();

    static {
        forcePortraitOnPhone.add(EpaperActivity.FACEBOOK);
        forcePortraitOnPhone.add(EpaperActivity.LIBRARY);
        forcePortraitOnPhone.add(EpaperActivity.NEWS);
        forcePortraitOnPhone.add(EpaperActivity.SETTINGS);
        forcePortraitOnPhone.add(EpaperActivity.SHOP_DOCUMENT_DETAIL);
        forcePortraitOnPhone.add(EpaperActivity.SEARCH_RESULTS);
        forcePortraitOnPhone.add(EpaperActivity.CATALOGUE);
        forcePortraitOnPhone.add(EpaperActivity.MAINTENANCE);
    }

    // for sub activities or fragments
    private boolean isFragment;

    protected Context context;

    private InsufficientStorageReceiver insufficientStorageReceiver;
    private ProgressDialog progressDialog;
    private AtomicInteger progressDialogCount;
    private EnhancedToast enhancedToast;

    private boolean isUnbound;

    /**
     * isFragment must be set before init(), because init() reads it to skip the storage receiver.
     */
    public UiComponentContext(Context context) {
        super(context);
        isFragment = true;
        init(context);
    }

    /**
     * isFragment stays false here, so init() registers the storage receiver and unbind() has to
     * unregister it later.
     */
    public UiComponentContext(Activity context, EpaperActivity activity) {
        super(context);
        init(context);
        if (AppContext.isPhone() && forcePortraitOnPhone.contains(activity)) {
            context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    private void init(Context context) {
        this.context = context;
        this.enhancedToast = new EnhancedToast();
        this.progressDialogCount = new AtomicInteger();
        if (!isFragment) {
            this.insufficientStorageReceiver = new InsufficientStorageReceiver() {
                @Override
                protected void onInsufficientStorage() {
                    UiComponentContext.this.showInsufficientStorageSpaceDialog();
                }
            };
            // Registered on the wrapped context; unbind() does the matching unregister.
            registerReceiver(insufficientStorageReceiver, IntentUtil.getInsufficientStorageReceiver());
        }
    }

    private void showInsufficientStorageSpaceDialog() {
        IntentUtil.showNotEnoughSpaceDialog(this);
    }

    public void showToast(String text, int duration) {
        this.enhancedToast.show(this.context, text, duration);
    }

    /**
     * Built on first use and reused until hideProgressBar brings the count to zero and clears it.
     */
    public ProgressDialog getProgressBar() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this.context);
            progressDialog.setMessage(context.getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setInverseBackgroundForced(true);
        }
        return progressDialog;
    }

    public void setVisibility(View[] viewsToBeShown, View[] toBeHiddenViews) {
        for (View pV : toBeHiddenViews) {
            pV.setVisibility(View.GONE);
        }

        for (View pV : viewsToBeShown) {
            pV.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showProgressBar() {
        // Only the call that raises the count to 1 shows the dialog. With two tasks, the counts go
        // 1 (shown) and 2 (skipped); as they finish, 1 (kept) and 0 (dismissed).
        int count = this.progressDialogCount.incrementAndGet();
        Log.debug("showProgressBar(), called: " + count + "x");
        if (count > 1) {
            Log.debug("showProgressBar() - skip, already shown.");
            return;
        }

        getProgressBar().show();
    }

    @Override
    public void hideProgressBar() {
        // A hide without a matching show drives the count below zero; it is reset to 0 and the
        // dialog is left alone.
        int count = this.progressDialogCount.decrementAndGet();
        Log.debug("hideProgressBar(), called: " + count + "x");
        if (count < 0) {
            progressDialogCount.set(0);
            Log.debug("hideProgressBar(), skip, already hidden");
            return;
        } else if (count == 0) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    @Override
    public void showConnectionLostView() {

    }

    @Override
    public void hideConnectionLostView() {

    }

    @Override
    public boolean isUnbound() {
        return isUnbound;
    }

    /**
     * Unregisters only when init() registered. Dismisses the dialog without resetting the counter,
     * and isUnbound() returns true from now on.
     */
    public void unbind() {
        if (!isFragment) {
            unregisterReceiver(insufficientStorageReceiver);
        }
        isUnbound = true;

        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Pairs with onActivityStop; both only pass the activity to AppContext.flurry().
     */
    public void onActivityStart(Activity activity) {
        AppContext.flurry().start(activity);
    }

    public void onActivityStop(Activity activity) {
        AppContext.flurry().stop(activity);
    }
}
