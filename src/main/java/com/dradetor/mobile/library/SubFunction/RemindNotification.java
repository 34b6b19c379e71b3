/*
 * Shows a reminder when its alarm fires. The activity reads the message from its launching intent
 * and builds a notification with the custom_notification layout, which opens MainActivity when
 * tapped. It posts the notification and finishes at once.
 */
package com.dradetor.mobile.library.SubFunction;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.RemoteViews;

import com.dradetor.mobile.hospital.yeezen.MainActivity;
import com.dradetor.mobile.hospital.yeezen.R;
import com.dradetor.mobile.library.data.CommandPool;

public class RemindNotification extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launching intent must carry the text under remindNotificationString. Otherwise
        // getExtras() returns null.
        String notificationtext = this.getIntent().getExtras().getString(CommandPool.remindNotificationString);
        Intent i = new Intent(this, MainActivity.class);
        // The intent starts MainActivity from the notification, outside any existing task, which
        // is why NEW_TASK is set.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.S){
             pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_MUTABLE);
        }else{
             pi = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT|PendingIntent.FLAG_IMMUTABLE);
        }

        Notification n = new Notification(R.mipmap.ic_launcher, notificationtext, System.currentTimeMillis());
        n.defaults |= Notification.DEFAULT_SOUND;
        n.defaults |= Notification.DEFAULT_VIBRATE;
        RemoteViews rv = new RemoteViews(getPackageName(), R.layout.custom_notification);
        rv.setTextViewText(androidx.media.R.id.text, notificationtext);
        n.contentView = rv;
        n.contentIntent = pi;

        NotificationManager nm = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        // Since Android 8 a notification is shown only on a channel.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            nm.createNotificationChannel(new NotificationChannel("remind", "掛號提醒", NotificationManager.IMPORTANCE_DEFAULT));
            // recoverBuilder turns the constructed notification back into a builder so the channel
            // id can be attached. Creating an existing channel again leaves its settings
            // unchanged.
            n = Notification.Builder.recoverBuilder(this, n).setChannelId("remind").build();
        }
        // With the fixed id 10, a newer reminder replaces one that is still showing.
        nm.notify(10, n);

        // The activity closes right after posting, so only the notification is seen.
        finish();
        super.onCreate(savedInstanceState);
    }
}
