package de.velbefen.epaper.android.base.plugins.pushNotifications.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import de.infonline.lib.IOLEventType;
import de.velbefen.android.generic.util.Log;
import de.velbefen.epaper.android.base.R;
import de.velbefen.epaper.android.base.app.AppContext;
import de.velbefen.epaper.android.base.tracking.Flurry;
import de.velbefen.epaper.android.base.util.IntentUtil;

import java.util.Random;

public class GcmIntentService extends IntentService {

    public GcmIntentService() {
        // IntentService uses this name for its worker thread.
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (extras.isEmpty()) {
            Log.error("GCM - message extras is empty.");
        } else {
            // Both tracking events fire for every non-empty push, before filtering by type, so
            // error and deleted messages are counted too.
            AppContext.flurry().logEvent(Flurry.Event.ACTION_NOTIFICATION_RECEIVED);
            AppContext.iolTracking().logEvent(IOLEventType.PushReceived);
            /**
             * Filter messages based on message type. Since it is likely that
             * GCM will be extended in the future with new message types, just
             * ignore any message types you're not interested in, or that you
             * don't recognize.
             */
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                Log.error("GCM received error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                Log.warn("GCM Deleted messages on server: "
                        + extras.toString());
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                Log.debug("GCM message type message.");
                handleMessage(extras, this);
            } else {
                Log.error("GCM message type unknown.");
            }
        }

        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }


    /**
     * Parse gcm message.
     */
    public static void handleMessage(Bundle extras, Context context) {
        Log.debug("GCM - extras: " + extras.toString());
        String message = extras.getString("message");
        String articleId = extras.getString("id");
        Log.debug("GCM message: " + message);
        Log.debug("GCM articleId: " + articleId);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setAutoCancel(true)
                .setContentTitle(context.getString(R.string.notification_name))
                .setContentText(message);

        // An empty id string counts as absent and falls through to the tag check.
        if (!TextUtils.isEmpty(articleId)) {
            Log.debug("GCM - will open articleId.");
            // open this article
            Intent resultIntent = IntentUtil.getNewsActivityIntent(context, articleId);
            resultIntent.putExtra("extras_IS_PUSH_NOTIFICATION", true);
            notify(mBuilder, resultIntent, context);
        } else {
            String tempTag = extras.getString("tag");
            Log.debug("GCM tempTag: " + tempTag);
            if (tempTag != null) {
                Log.debug("GCM - Received push notification - tag:" + tempTag);
                long tag = Long.parseLong(tempTag);

                Intent resultIntent = IntentUtil.getShopDocumentDetailActivityIntent(context, tag);
                notify(mBuilder, resultIntent, context);
            } else {
                // well, at least we show the app.
                Log.debug("GCM - will open launcher activity.");
                Intent resultIntent = new Intent(context, AppContext.modConfig().getLaunchActivity());
                notify(mBuilder, resultIntent, context);
            }
        }
    }


    /**
     * Points the notification at resultIntent and posts it under a random id.
     */
    public static void notify(NotificationCompat.Builder mBuilder, Intent resultIntent, Context context) {
        Random rnd = new Random();
        // A new random id per call keeps earlier notifications from being replaced, though two ids
        // can collide. It is also the request code, so each notification keeps its own extras.
        int notificationId = rnd.nextInt();
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, notificationId,
                resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.notify(notificationId, mBuilder.build());
    }
}
