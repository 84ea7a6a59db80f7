/*
 * Shows a blocking progress screen while a maintenance run reports its progress through
 * broadcasts. The total comes from the launching intent, and each progress broadcast updates a
 * "current / total" label. A failed or ended broadcast closes the screen. The back button is
 * ignored, so these two broadcasts are the ways out that the code provides.
 */
package de.velbefen.epaper.android.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import de.velbefen.android.generic.util.BackgroundForegroundActivityHelper;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.app.UiComponentContext;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.util.Constants;
import de.velbefen.epaper.android.base.util.IntentUtil;

public class MaintenanceActivity extends Activity {
    private BroadcastReceiver genericActionReceiver;
    protected TextView info;
    protected TextView progress;
    private int total;
    private UiComponentContext uiComponentContext;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.maintenance_activity);

        uiComponentContext = new UiComponentContext(this, UiComponentContext.EpaperActivity.MAINTENANCE);

        // Must be read before the first setProgressText call below; a missing extra gives 1, so
        // the label starts as "0 / 1".
        total = getIntent().getIntExtra("extras_SIZE", 1);
        info = (TextView) findViewById(R.id.info);
        info.setText(R.string.maintenance_undergoing);
        progress = (TextView) findViewById(R.id.progress);
        setProgressText(0);
        // Registered here and unregistered in onDestroy, so broadcasts are received for the
        // activity's whole lifetime, including while it is stopped.
        genericActionReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                if (Constants.BROADCAST_ACTION_PROGRESS.equals(intent.getAction())) {
                    // A progress broadcast without the extra shows 0; with a total of 5 and
                    // progress 2 the label reads "2 / 5".
                    setProgressText(intent.getIntExtra("extras_progress", 0));
                } else if (Constants.BROADCAST_ACTION_FAILED.equals(intent.getAction())) {
                    // Failure and a normal end both just close the screen, and the user sees no
                    // difference between them.
                    onEnd();
                } else if (Constants.BROADCAST_ACTION_ENDED.equals(intent.getAction())) {
                    onEnd();
                }
            }

            private void onEnd() {
                finish();
            }
        };
        registerReceiver(genericActionReceiver, IntentUtil.getGenericActionReceiver());
    }

    protected final void setProgressText(final int currentProgress) {
        progress.setText(currentProgress + " / " + total);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start notification here is paired with the stop notifications in onStop, for the
        // helper and for the UI component context.
        BackgroundForegroundActivityHelper.onActivityStart();
        uiComponentContext.onActivityStart(this);
        AppContext.flurry().pageView();
        AppContext.flurry().logEvent(Flurry.Event.PAGEVIEW_MAINTENANCE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        BackgroundForegroundActivityHelper.onActivityStop();
        uiComponentContext.onActivityStop(this);
    }


    @Override
    public void onBackPressed() {
        // do not allow user to go back
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(genericActionReceiver);
        // Unbinds the UI component context created in onCreate, after the receiver has been
        // removed.
        uiComponentContext.unbind();
    }
}
