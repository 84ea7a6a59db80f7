/*
 * Drives the home screen widget: it builds RemoteViews whose list is fed by
 * WidgetCollectionService, wires buttons and list items to broadcasts back to this provider, and
 * handles those broadcasts in onReceive. Refresh clicks and the repeating alarm both send
 * REFRESH_ACTION, which runs onUpdate with the loading view shown and the list data invalidated.
 * REFRESH_DONE runs onUpdate again with the loading view hidden and no reload. The static
 * regularUpdate keeps the alarm to one per process, and onDisabled cancels it once the last widget
 * is removed.
 */
package de.velbefen.epaper.android.base.widget;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.util.IntentUtil;

/**
 * Class that drives the widget.
 *
 * Entry message "Widget - on ...." starts the context of a resource triggered by
 * Android, calling an entry method of the application.
 *
 * - onReceive
 * Handles the actions sent by the widget buttons, list items and the regular update alarm.
 */
@SuppressLint("NewApi")
public class EpaperAppWidgetProvider extends AppWidgetProvider {

    /**
     * The action strings select the onReceive branch. Each must match between the intents built
     * here and the checks in onReceive.
     */
    public static String CLICK_ACTION = "de.velbefen.epaper.android.base.widget.CLICK_ACTION";
    public static String NEXT_ACTION = "de.velbefen.epaper.android.base.widget.NEXT_ACTION";
    public static String PREV_ACTION = "de.velbefen.epaper.android.base.widget.PREV_ACTION";
    public static String REFRESH_ACTION = "de.velbefen.epaper.android.base.widget.REFRESH_ACTION";
    public static String REFRESH_DONE = "de.velbefen.epaper.android.base.widget.REFRESH_DONE";
    public static String REQUEST_NO_CONNECTION_LAYOUT = "de.velbefen.epaper.android.base.widget.REQUEST_NO_CONNECTION_LAYOU";
    public static String ARTICLE_ID = "de.velbefen.epaper.android.base.widget.ARTICLE_ID";
    /**
     * Extra key holding a CustomIntentType name. onReceive only logs it and branches on the action
     * alone.
     */
    public static String CUSTOM_INTENT_TYPE = "de.velbefen.epaper.android.base.widget.CUSTOM_INTENT_TYPE";


    /**
     * Shared by all widget instances in the process and starts as null in a new process. The next
     * onUpdate then schedules the alarm again, which replaces the one scheduled before.
     */
    private static PendingIntent regularUpdate;

    /**
     * No state is kept in instance fields. The only state shared across broadcasts is the static
     * regularUpdate.
     */
    public EpaperAppWidgetProvider() {
        Log.debug("Widget - Provider - construct");
    }

    @Override
    public void onEnabled(Context context) {
        Log.debug("Widget - onEnabled()");
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        Log.debug("Widget - onDeleted()");
    }

    @Override
    public void onDisabled(Context context) {
        Log.debug("Widget - onDisabled()");

        // The alarm's PendingIntent is built again, as a process started after the alarm was set
        // does not hold it.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The id array does not matter here because the alarm is being cancelled.
        alarmManager.cancel(getRegularUpdate(context, new int[0]));
        // Cleared so that a widget added later in the same process makes onUpdate schedule a new
        // alarm.
        regularUpdate = null;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.debug("Widget - onReceive(), intent: " + intent.toString());

        if(intent.getExtras() != null) {
            Log.debug("Widget - onReceive(), extras: " + intent.getExtras().toString());
            Log.debug("Widget - onReceive(), extras customIntentType: " + intent.getExtras().getString(CUSTOM_INTENT_TYPE));
        }

        String action = intent.getAction();

        // Defaults to 0 when absent. Button, no-connection and REFRESH_DONE intents act on this
        // single id.
        int appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
        // Null when the sender supplied only a single id.
        int[] appWidgetIds = intent.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);

        Log.debug("Widget - onReceive() - widgetId: " + appWidgetId);

        if(appWidgetIds != null) {
            for (int widgetId : appWidgetIds) {
                Log.debug("Widget - onReceive() - widgetIds, id: " + widgetId);
            }
        }

        // An action matching none of these branches, such as a system widget update, reaches only
        // super.onReceive, which dispatches it to onUpdate and the other callbacks.
        if (CLICK_ACTION.equals(action)) {
            // list item click
            Log.debug("Widget - onReceive() - click");
            String articleId = intent.getStringExtra(ARTICLE_ID);
            // ARTICLE_ID comes from the clicked item's intent, merged with the CLICK_ACTION
            // template set in buildLayout.
            IntentUtil.startNewsActivityFromOutside(context, articleId);
        } else if (NEXT_ACTION.equals(action)) {
            Log.debug("Widget - onReceive() - next");
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
            rv.showNext(R.id.collection_view);
            // A partial update merges onto the shown views, so the adapter and button intents stay
            // bound.
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
        } else if (PREV_ACTION.equals(action)) {
            Log.debug("Widget - onReceive() - prev");
            RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);
            rv.showPrevious(R.id.collection_view);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
        } else if (REQUEST_NO_CONNECTION_LAYOUT.equals(action)) {
            Log.debug("Widget - onReceive() - no connection layout request.");
            // This layout wires only the refresh button. Applied partially, it keeps the list and
            // the other buttons as they were.
            RemoteViews rv = buildLayoutNoConnection(context, appWidgetId);
            appWidgetManager.partiallyUpdateAppWidget(appWidgetId, rv);
        } else if (REFRESH_ACTION.equals(action)) {
            Log.debug("Widget - onReceive() - start refresh");

            // A refresh button click carries a single id, so it is wrapped into an array for
            // onUpdate.
            if(appWidgetIds == null) {
                appWidgetIds = new int[]{appWidgetId};
            }

            onUpdate(context, appWidgetManager, appWidgetIds, true, true);
        } else if (REFRESH_DONE.equals(action)){
            Log.debug("Widget - onReceive() - refresh done");

            // Only the widget that finished is updated, and its data is not invalidated again.
            onUpdate(context, appWidgetManager, new int[]{appWidgetId}, false, false);
        }

        // AppWidgetProvider acts only on system widget actions, so the custom actions above pass
        // through it unchanged.
        super.onReceive(context, intent);
    }

    private RemoteViews buildLayout(Context context, int appWidgetId) {
        // context, layoutId
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);

        // The intent for the collection service that feeds the list
        Intent intent = new Intent(context, WidgetCollectionService.class);
        intent.putExtra(CUSTOM_INTENT_TYPE, CustomIntentType.START_SERVICE.name());
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);

        // Extras are ignored when the system compares intents. The URI built from the intent,
        // widget id included, makes each widget's service intent distinct, so widgets do not share
        // one list factory.
        intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
        // Bind the remote adapter
        rv.setRemoteAdapter(R.id.collection_view, intent);

        // The empty view is displayed by the collection view when the data source is empty.
        rv.setEmptyView(R.id.collection_view, R.id.empty_view);
        // Clicks on list items go to onReceive through this template under CLICK_ACTION.
        Intent intentTmpl = IntentUtil.getWidgetIntent(context, CLICK_ACTION, appWidgetId, CustomIntentType.LIST_ITEM_CLICK);
        rv.setPendingIntentTemplate(R.id.collection_view, IntentUtil.getWidgetPendingIntent(context, intentTmpl));

        assignIntentToButton(context, appWidgetId, NEXT_ACTION, R.id.next, rv);
        assignIntentToButton(context, appWidgetId, PREV_ACTION, R.id.prev, rv);
        assignIntentToButton(context, appWidgetId, REFRESH_ACTION, R.id.refresh, rv);

        return rv;
    }

    /**
     * A click broadcasts the given action with this widget's id, tagged as BUTTON.
     */
    private void assignIntentToButton(Context context, int appWidgetId, String action, int buttonViewId, RemoteViews rv) {
        Intent intent = IntentUtil.getWidgetIntent(context, action, appWidgetId, CustomIntentType.BUTTON);
        rv.setOnClickPendingIntent(buttonViewId, IntentUtil.getWidgetPendingIntent(context, intent));
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // System-driven updates show the loading view and reload the list data, whose
        // REFRESH_DONE hides the loading view again.
        onUpdate(context, appWidgetManager, appWidgetIds, true, true);
    }

    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds,
                         boolean notifyDataSetChanged, boolean isForcedUpdate) {
        Log.debug("Widget - onUpdate()");

        // Each widget gets a full freshly built layout, and only the loading view's visibility
        // depends on isForcedUpdate.
        for (int widgetId : appWidgetIds) {
            RemoteViews rv = buildLayout(context, widgetId);

            if(isForcedUpdate) {
                Log.debug("Widget - onUpdate() - show loading layout for widgetId: " + widgetId);
                rv.setViewVisibility(R.id.loading, View.VISIBLE);
            } else {
                Log.debug("Widget - onUpdate() - show base layout for widgetId: " + widgetId);
                rv.setViewVisibility(R.id.loading, View.GONE);
            }

            // Hides any overlay left by buildLayoutNoConnection.
            rv.setViewVisibility(R.id.no_connection, View.GONE);

            appWidgetManager.partiallyUpdateAppWidget(widgetId, rv);
        }

        if(notifyDataSetChanged) {
            Log.debug("Widget - onUpdate() - notify data set changed.");
            // Makes the collection factory reload its data for all of the given widgets.
            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.collection_view);
        }

        // The alarm is created once per process. Each update sets its id array to the ids of all
        // widgets.
        PendingIntent update = getRegularUpdate(context, appWidgetManager.getAppWidgetIds(new ComponentName(context, EpaperAppWidgetProvider.class)));
        if (regularUpdate == null) {
            regularUpdate = update;
            AlarmManager alarmMgr = (AlarmManager) AppContext.context().getSystemService(Context.ALARM_SERVICE);

            int widgetUpdatePeriod = context.getResources().getInteger(R.integer.widget_update_period);
            // The period is in milliseconds, and RTC alarms do not wake a sleeping device. With a
            // period of 1800000, the first refresh fires 30 minutes from now and then every 30
            // minutes.
            alarmMgr.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + widgetUpdatePeriod, widgetUpdatePeriod, regularUpdate);
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * The alarm's PendingIntent has a fixed request code, so it can be built again to cancel the
     * alarm. Building it replaces the id array it carries.
     */
    private static PendingIntent getRegularUpdate(Context context, int[] appWidgetIds) {
        // Request code 0 and FLAG_UPDATE_CURRENT make every call return the same PendingIntent
        // with updated extras.
        return PendingIntent.getBroadcast(context, 0,
            IntentUtil.getWidgetsIntent(context, REFRESH_ACTION, appWidgetIds, CustomIntentType.REGULAR_UPDATE), PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Size changes are only logged and do not rebuild the layout.
        Log.debug("Widget - onAppWidgetOptionsChanged(), bundle: " + newOptions.toString());
    }

    protected RemoteViews buildLayoutNoConnection(Context context, int widgetId) {
        RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget);

        assignIntentToButton(context, widgetId, REFRESH_ACTION, R.id.refresh, rv);
        rv.setViewVisibility(R.id.no_connection, View.VISIBLE);
        rv.setViewVisibility(R.id.loading, View.GONE);

        return rv;
    }

    /**
     * Tags the origin of a widget intent. Branching in onReceive depends on the action, not on
     * this type.
     */
    public enum CustomIntentType {
        REGULAR_UPDATE,
        BUTTON,
        LAUNCH,
        LIST_ITEM_CLICK,
        START_SERVICE,
        UPDATE_FROM_SERVICE
    }
}
