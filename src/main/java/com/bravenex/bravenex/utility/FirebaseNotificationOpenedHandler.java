/*
 * A Firebase messaging service that handles incoming push messages. onMessageReceived only turns a
 * data message into a PushNotificationEvent on the EventBus. It does so when the app holds a
 * non-empty API key and the message type is present and not directMessageNotification.
 * handleRemoteNotification builds on sendNotification: it first posts a system notification with
 * the message body. It then opens MainActivity with the message's type, username and either a URL
 * or a numeric id, or opens EnterActivity when there is no API key.
 */
package com.bravenex.bravenex.utility;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.bravenex.bravenex.MyApplication;
import com.bravenex.bravenex.R;
import com.bravenex.bravenex.events.PushNotificationEvent;
import com.bravenex.bravenex.main.MainActivity;
import com.bravenex.bravenex.main.login.EnterActivity;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class FirebaseNotificationOpenedHandler extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        if (remoteMessage.getData() != null && !MyApplication.getApiKey().equalsIgnoreCase("")) {
            String type = remoteMessage.getData().get("type");

            if (type != null && !type.equalsIgnoreCase("directMessageNotification")) {
                // Subscribers receive false; direct-message pushes and messages without a type
                // post nothing.
                EventBus.getDefault().post(new PushNotificationEvent(false));
            }
        }
    }

    private void handleRemoteNotification(RemoteMessage remoteMessage) {
        sendNotification(remoteMessage.getNotification().getBody());

        Map<String, String> data = remoteMessage.getData();

        if (data != null && !MyApplication.getApiKey().equalsIgnoreCase("")) {

            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra("type", remoteMessage.getData().get("type"));
            intent.putExtra("username", data.get("username"));

            // A data value starting with http is passed on as the url extra; any other value must
            // be a decimal int such as "123", which becomes the id extra 123.
            if (data.get("data").startsWith("http")) {
                intent.putExtra("url", data.get("data"));
            } else {
                intent.putExtra("id", Integer.parseInt(data.get("data")));
            }

            // Starting an activity from a service context without FLAG_ACTIVITY_NEW_TASK throws,
            // so the retry adds that flag; the two branches below use the same pattern.
            try {
                startActivity(intent);
            } catch (Exception e) {

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }

        } else if (!MyApplication.getApiKey().equalsIgnoreCase("")) {
            try {
                startActivity(new Intent(this, MainActivity.class));
            } catch (Exception e) {
                startActivity(new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        } else {
            try {
                startActivity(new Intent(this, EnterActivity.class));
            } catch (Exception e) {
                startActivity(new Intent(this, EnterActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    private void sendNotification(String messageBody) {

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("fcm_notification", "Y");


        // Keeps only the low 8 bits of the clock, so the request code runs from 0 to 255; a time
        // ending in 0x1A3 gives 0xA3, which is 163.
        int requestCode = (int) (System.currentTimeMillis() & 0xff);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder.setSmallIcon(R.drawable.ic_pause)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(soundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The id is fixed at 0, so each new notification replaces the previous one instead of
        // stacking.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
