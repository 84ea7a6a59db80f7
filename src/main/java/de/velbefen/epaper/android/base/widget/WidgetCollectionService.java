/*
 * Supplies the rows of a home-screen collection widget: the service hands each widget binding a
 * factory, which downloads the item list from the backend widget URL and renders one
 * title-and-image row per item. onDataSetChanged fills the data list, and getCount and getViewAt
 * read it afterwards, so there are no rows until a load has finished. Status goes back to
 * EpaperAppWidgetProvider as broadcasts tagged with the widget id: refresh done, no connection, or
 * refresh once the network returns. A network receiver stays registered while the factory waits
 * for connectivity, and is released on reconnect or in onDestroy.
 */
package de.velbefen.epaper.android.base.widget;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.velbefen.android.generic.cache.ImageCache;
import de.velbefen.android.generic.receivers.NetworkStateReceiver;
import de.velbefen.android.generic.tasks.AbstractAsyncTask;
import de.velbefen.android.generic.tasks.AbstractHttpAsyncTask;
import de.velbefen.android.generic.tasks.HttpAsyncTaskConfiguration;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.backend.model.parsers.AbstractWrapper;
import de.velbefen.epaper.android.base.util.BackendTask;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@SuppressLint("NewApi")
public class WidgetCollectionService extends RemoteViewsService {

    @Override
    public RemoteViewsFactory onGetViewFactory(Intent intent) {
        Log.debug("Widget - Service - factory().");
        // Each call builds a new factory, so its loaded data and any pending network receiver
        // belong to that one binding.
        return new StackRemoteViewsFactory(this.getApplicationContext(), intent);
    }

    class StackRemoteViewsFactory implements RemoteViewsFactory {

        /**
         * Read from the intent, or INVALID_APPWIDGET_ID if it is absent; every status broadcast
         * carries it so the provider updates the matching widget.
         */
        private int appWidgetId;
        /**
         * Null until the first onDataSetChanged completes; each later load replaces the whole list
         * rather than appending to it.
         */
        private List<WidgetItemModel> data;
        private Context context;
        /**
         * Non-null only while waiting for connectivity after a failed load; it also serves as the
         * flag that keeps a second receiver from being registered.
         */
        private BroadcastReceiver connectivityReceiver;
        private Runnable connectivityRunnable;

        /**
         * Created on first request and reused for every loading placeholder.
         */
        private RemoteViews loadingView;

        public StackRemoteViewsFactory(Context context, Intent intent) {
            Log.debug("Widget - Service - construct()");
            this.context = context;
            appWidgetId = intent.getIntExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        @Override
        public void onCreate() {

        }

        @Override
        public void onDestroy() {
            // A factory still waiting for the network releases its receiver and runnable.
            if (connectivityReceiver != null) {
                NetworkStateReceiver.removeOnReceiveRunnable(connectivityRunnable);
                context.unregisterReceiver(connectivityReceiver);
                connectivityReceiver = null;
            }
        }

        @Override
        public int getCount() {
            // Before the first load, data is null, and the host then sees an empty collection.
            return data == null ? 0 : data.size();
        }

        @Override
        public RemoteViews getViewAt(int position) {
            Log.debug("Widget - service - getViewAt(" + position + "), widget instance: " + System.identityHashCode(this));
            // The host asks only for positions below getCount(), so data is non-null here.
            final WidgetItemModel item = data.get(position);
            final RemoteViews rv = new RemoteViews(context.getPackageName(), R.layout.widget_item);

            rv.setTextViewText(R.id.title, item.title);

            if (item.imageUrl != null) {
                try {
                    // The bitmap is applied to rv only inside the callback, at a requested
                    // 1024x1024; with no bitmap or a thrown error, the row keeps its title and no
                    // image.
                    AppContext.imageCache().displayImageNow(
                            item.imageUrl,
                            new ImageCache.OnImageLoadedInterface() {
                                @Override
                                public void onImageLoaded(String url, Bitmap bitmap) {
                                    if (bitmap != null) {
                                        rv.setImageViewBitmap(R.id.image,
                                                bitmap);
                                    }
                                }
                            }, false, 1024, 1024);
                } catch (RuntimeException e) {
                    // continue without the image
                    Log.error("Widget cannot load image", e);
                }
            }

            // Fill-in intent for the pending intent template
            // which is set on the collection view in EpaperAppWidgetProvider.
            Intent fillInIntent = new Intent();
            // The fill-in extras are merged into the provider's template intent, so a tap on the
            // image opens this row's article.
            final String articleId = data.get(position).articleId;

            fillInIntent.putExtra(EpaperAppWidgetProvider.ARTICLE_ID, articleId);
            rv.setOnClickFillInIntent(R.id.image, fillInIntent);

            return rv;
        }

        @Override
        public RemoteViews getLoadingView() {
            if (loadingView == null) {
                loadingView = new RemoteViews(context.getPackageName(), R.layout.widget_loading);
            }
            return loadingView;
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            // Ids are positions, so after a reload row 2 keeps id 2 even if it now holds a
            // different article.
            return position;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void onDataSetChanged() {
            Log.debug("Widget - Service - onDataSetChanged()");
            // executeOnCurrentThread runs the request on the calling thread, so data is replaced
            // and REFRESH_DONE is sent before this method returns and the host queries getCount
            // again.
            new AbstractHttpAsyncTask<List<WidgetItemModel>>(
                    AppContext.modConfig().getBackendTask().getUrl(BackendTask.Url.WIDGET_DATA_SOURCE),
                    new HttpAsyncTaskConfiguration.Builder()
                            .setCache(AppContext.getCache()).build()) {

                @Override
                protected List<WidgetItemModel> extendedPostDoInBackground(byte[] result) {
                    List<WidgetItemModel> items;

                    try {
                        // Every WidgetItemModel is built through its Map constructor; any parse
                        // error yields null, which updateWidgetService turns into an empty list.
                        ObjectMapper mapper = new ObjectMapper();
                        AbstractWrapper<List<WidgetItemModel>> wrapper =
                                mapper.readValue(result, WidgetItemModel.getParser().getWrapper());
                        Log.debug("Widget - AsyncTask - Data wrapper ready");
                        // Drops items without a usable image before they are published.
                        cleanInvalidBitmapItems(wrapper.getResult());
                        items = wrapper.getResult();
                    } catch (Exception e) {
                        Log.error("Widget - AsyncTask - Exception while parsing json for widget.", e);
                        items = null;
                    }
                    return items;
                }

                @Override
                public void onSuccess(List<WidgetItemModel> widgetItemModels) {
                    Log.debug("Widget - AsyncTask - onSuccess()");
                    updateWidgetService(widgetItemModels);
                }

                @Override
                protected void onConnectionProblemWithoutViableContent(AbstractAsyncTask.FailHolder failHolder) {
                    Log.debug("Widget - AsyncTask - connection problem without cache");
                    // The provider is told to show the no-connection layout before the factory
                    // starts waiting for the network.
                    context.sendBroadcast(IntentUtil.getWidgetIntent(
                            context, EpaperAppWidgetProvider.REQUEST_NO_CONNECTION_LAYOUT, appWidgetId,
                            EpaperAppWidgetProvider.CustomIntentType.UPDATE_FROM_SERVICE));
                    if (connectivityReceiver != null) {
                        return; // already waiting for the network
                    }
                    // Runs on each connectivity broadcast; only once connected does it detach
                    // itself and ask the provider for a refresh, which leads to another
                    // onDataSetChanged.
                    connectivityRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Log.debug("Widget - connectivity received");
                            if (NetworkStateReceiver.isConnected()) {
                                Log.debug("Widget - connectivity received - isConnected.");
                                NetworkStateReceiver.removeOnReceiveRunnable(this);
                                context.unregisterReceiver(connectivityReceiver);
                                connectivityReceiver = null;
                                context.sendBroadcast(IntentUtil.getWidgetIntent(
                                        context, EpaperAppWidgetProvider.REFRESH_ACTION, appWidgetId,
                                        EpaperAppWidgetProvider.CustomIntentType.UPDATE_FROM_SERVICE));
                            }
                        }
                    };
                    NetworkStateReceiver.addOnReceiveRunnable(connectivityRunnable);
                    connectivityReceiver = new NetworkStateReceiver();
                    context.registerReceiver(connectivityReceiver, new IntentFilter(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
                }

                private void updateWidgetService(List<WidgetItemModel> widgetItemModels) {
                    // A null result, from a parse error or a null response, empties the widget
                    // rather than keeping the previous items.
                    if (widgetItemModels == null) {
                        widgetItemModels = new ArrayList<WidgetItemModel>();
                    }
                    Log.debug("Widget - AsyncTask - updateWidgetService(), data length: " + widgetItemModels.size());
                    data = widgetItemModels;
                    context.sendBroadcast(IntentUtil.getWidgetIntent(
                            context, EpaperAppWidgetProvider.REFRESH_DONE, appWidgetId,
                            EpaperAppWidgetProvider.CustomIntentType.UPDATE_FROM_SERVICE));
                }
            }.setIsNullResponseSuccess().executeOnCurrentThread();
        }

        protected void cleanInvalidBitmapItems(List<WidgetItemModel> items) {
            // Iterator.remove deletes the element last returned by next, so the removal in the
            // callback hits this item only if the callback runs before the loop advances.
            Iterator<WidgetItemModel> it = items.iterator();

            while (it.hasNext()) {
                final WidgetItemModel item = it.next();

                if (item.imageUrl == null) {
                    it.remove();
                } else {
                    AppContext.imageCache().displayImageNow(
                            item.imageUrl,
                            new ImageCache.OnImageLoadedInterface() {
                                @Override
                                public void onImageLoaded(String url, Bitmap bitmap) {
                                    if (bitmap == null) {
                                        it.remove();
                                    }
                                }
                            }, false, 1024, 1024);
                }
            }
        }
    }
}
