/*
 * Tests of the home screen widget, driven through Robolectric's AppWidgetManager shadow as widened
 * by the nested HomeScreen shadow. createWidget runs the provider; connect then builds the
 * collection service named by the widget's remote adapter, keeps its factory per widget id and
 * swaps the flipper's adapter for one that inflates the factory's views. When the provider reports
 * a data change, HomeScreen reloads the factory and refreshes that adapter, so the flipper shows
 * new items. The tests cover flipping and opening an article, recovery when the network returns,
 * the id sent by the first of two widgets set up together, the refresh alarm across a simulated
 * restart, and the network receiver released on removal.
 */
package de.velbefen.epaper.android.base.widget;

import android.app.AlarmManager;
import android.appwidget.AppWidgetHostView;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterViewFlipper;
import android.widget.BaseAdapter;
import android.widget.RemoteViews;
import android.widget.RemoteViewsAdapter;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.cyvidex.pc.epaper.android.uni.Host;
import de.velbefen.epaper.android.base.NewsActivity;
import de.velbefen.epaper.android.base.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = EpaperAppWidgetProviderTest.HomeScreen.class)
public class EpaperAppWidgetProviderTest {

    /**
     * The application context and its widget manager, whose shadow is HomeScreen because of the
     * class's Config.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final AppWidgetManager manager = AppWidgetManager.getInstance(context);

    @Test
    public void widgetFlipsThroughTheFeedAndATapOpensTheArticle() throws Exception {
        Host.backend();
        // Creating the widget runs the provider, which fills the widget's views.
        int id = shadowOf(manager).createWidget(EpaperAppWidgetProvider.class, R.layout.widget);
        View widget = shadowOf(manager).getViewFor(id);
        AdapterViewFlipper flipper = widget.findViewById(R.id.collection_view);
        ((HomeScreen) Shadow.extract(manager)).connect(id);
        Host.settle();

        // Three articles loaded from the backend's feed, with the loading view hidden.
        assertEquals(3, flipper.getCount());
        assertEquals(View.GONE, widget.findViewById(R.id.loading).getVisibility());
        assertEquals("New graphics cards announced", title(flipper));

        // The next button flips to the second article.
        widget.findViewById(R.id.next).performClick();
        Host.settle();
        assertEquals("Browser update closes security holes", title(flipper));

        // A tap on the article image starts NewsActivity with that article's id.
        flipper.getCurrentView().findViewById(R.id.image).performClick();
        Host.settle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(NewsActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("9002", started.getStringExtra("domain_article_id"));
    }

    @Test
    public void networkBackAfterTwoFailedLoadsRefreshesOnce() throws Throwable {
        Host.backend();
        int id = shadowOf(manager).createWidget(EpaperAppWidgetProvider.class, R.layout.widget);
        View widget = shadowOf(manager).getViewFor(id);
        AdapterViewFlipper flipper = widget.findViewById(R.id.collection_view);
        // Both the first load and the refresh run offline, so two loads fail before the network
        // returns.
        offline(() -> {
            ((HomeScreen) Shadow.extract(manager)).connect(id);
            Host.settle();
            assertEquals(View.VISIBLE, widget.findViewById(R.id.no_connection).getVisibility());
            widget.findViewById(R.id.refresh).performClick();
            Host.settle();
        });

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Marks a connected Wi-Fi network as active, then sends the connectivity broadcast that
        // the widget's receiver waits for.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.settle();

        // The feed loads once the network is back.
        assertEquals(3, flipper.getCount());
        assertEquals(View.GONE, widget.findViewById(R.id.no_connection).getVisibility());
    }

    /** Two widgets set up in one pass, within one millisecond: the first one's next button is sent with its own id. */
    @Test
    @Config(instrumentedPackages = "de.velbefen.epaper.android.base.util.IntentUtil") // its clock stands still
    public void widgetsSetUpTogetherSendTheirOwnId() {
        // Sets up both widgets in one call.
        int[] ids = shadowOf(manager).createWidgets(EpaperAppWidgetProvider.class, R.layout.widget, 2);

        shadowOf(manager).getViewFor(ids[0]).findViewById(R.id.next).performClick();
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // The latest broadcast is the next action carrying the first widget's id, not the
        // second's.
        assertEquals(EpaperAppWidgetProvider.NEXT_ACTION, sent.get(sent.size() - 1).getAction());
        assertEquals(ids[0], sent.get(sent.size() - 1).getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
    }

    /** The last widget removed in a process started after the refresh alarm was set cancels that alarm. */
    @Test
    public void lastWidgetRemovedAfterARestartCancelsTheRefreshAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Clears the held alarm so the widget is created as in a fresh process, which schedules
        // one alarm.
        newProcess();
        int id = shadowOf(manager).createWidget(EpaperAppWidgetProvider.class, R.layout.widget);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Clears the held alarm again, as a restart would, before the provider receives the
        // disabled broadcast.
        newProcess();
        shadowOf(manager).getAppWidgetProviderFor(id).onReceive(context, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        // The alarm is cancelled even though the new process holds no reference to it.
        assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
    }

    /** A widget removed while its feed waits for the network leaves no network receiver behind. */
    @Test
    public void widgetRemovedWhileOfflineReleasesItsNetworkReceiver() throws Throwable {
        Host.backend();
        int id = shadowOf(manager).createWidget(EpaperAppWidgetProvider.class, R.layout.widget);
        HomeScreen home = Shadow.extract(manager);
        offline(() -> {
            home.connect(id);
            Host.settle();
        });
        // While offline, the feed waits with a receiver for connectivity changes.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));

        home.factories.get(id).onDestroy(); // the home screen unbinds the removed widget's feed
        // No receiver for connectivity changes remains once the factory is destroyed.
        assertFalse(shadowOf(RuntimeEnvironment.getApplication()).hasReceiverForIntent(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)));
    }

    /** Runs the steps with no network on the device and the feed's host out of reach. */
    private void offline(ThrowingRunnable steps) throws Throwable {
        // The current proxy port is saved so finally can put it back, even when a step fails.
        String proxyPort = System.getProperty("http.proxyPort");
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network info means the device reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // Port 1 sends the feed's requests where nothing listens.
        System.setProperty("http.proxyPort", "1");
        try {
            steps.run();
        } finally {
            System.setProperty("http.proxyPort", proxyPort);
        }
    }

    /** A process starts with no refresh alarm held. */
    private static void newProcess() throws Exception {
        // The provider keeps the alarm in a private static field; setting it to null by reflection
        // forgets it as a process restart would.
        Field regularUpdate = EpaperAppWidgetProvider.class.getDeclaredField("regularUpdate");
        regularUpdate.setAccessible(true);
        regularUpdate.set(null, null);
    }

    private static String title(AdapterViewFlipper flipper) {
        return ((TextView) flipper.getCurrentView().findViewById(R.id.title)).getText().toString();
    }

    /**
     * The home screen's side of the widget, which Robolectric lacks: it applies the provider's partial updates to
     * the widget's views, binds the collection service the remote adapter names and shows its items as collection
     * children, and tells the service when the provider notifies a data change.
     */
    @Implements(AppWidgetManager.class)
    public static class HomeScreen extends ShadowAppWidgetManager {
        /**
         * Feed factories by widget id, filled by connect and read by
         * notifyAppWidgetViewDataChanged and by the tests.
         */
        private final Map<Integer, RemoteViewsService.RemoteViewsFactory> factories = new HashMap<>();

        void connect(int appWidgetId) {
            AdapterViewFlipper flipper = getViewFor(appWidgetId).findViewById(R.id.collection_view);
            // The remote adapter names the collection service through its intent.
            Intent intent = ((RemoteViewsAdapter) flipper.getAdapter()).getRemoteViewsServiceIntent();
            // The service is built and created, then asked for the factory for that intent.
            final RemoteViewsService.RemoteViewsFactory factory =
                    Robolectric.buildService(WidgetCollectionService.class, intent).create().get().onGetViewFactory(intent);
            factories.put(appWidgetId, factory);
            // onCreate comes before the first onDataSetChanged, so the factory has its items
            // before the flipper asks for them.
            factory.onCreate();
            factory.onDataSetChanged();
            // Replaces the remote adapter with one that reads count, ids and views straight from
            // the factory; getItem is not used.
            flipper.setAdapter(new BaseAdapter() {
                public int getCount() { return factory.getCount(); }
                public Object getItem(int position) { return null; }
                public long getItemId(int position) { return factory.getItemId(position); }
                public View getView(int position, View convertView, ViewGroup parent) {
                    RemoteViews views = factory.getViewAt(position);
                    // Marks the views as children of a collection, so fill-in click intents set on
                    // them take effect.
                    views.addFlags(RemoteViews.FLAG_WIDGET_IS_COLLECTION_CHILD);
                    return views.apply(parent.getContext(), parent);
                }
            });
        }

        @Implementation
        protected void partiallyUpdateAppWidget(int appWidgetId, RemoteViews views) {
            View view = getViewFor(appWidgetId);
            if (view.getParent() == null) {
                new AppWidgetHostView(RuntimeEnvironment.getApplication()).addView(view); // the frame remote adapters need
            }
            // Applies the partial update as a full update through the inherited shadow.
            updateAppWidget(appWidgetId, views);
        }

        @Implementation
        protected void notifyAppWidgetViewDataChanged(int[] appWidgetIds, int viewId) {
            for (int appWidgetId : appWidgetIds) {
                if (!factories.containsKey(appWidgetId)) {
                    continue; // not bound yet: its first load comes with the binding
                }
                // The factory reloads before the adapter is notified, so the flipper's new views
                // come from fresh data.
                factories.get(appWidgetId).onDataSetChanged();
                ((BaseAdapter) ((AdapterViewFlipper) getViewFor(appWidgetId).findViewById(viewId)).getAdapter()).notifyDataSetChanged();
            }
        }
    }
}
