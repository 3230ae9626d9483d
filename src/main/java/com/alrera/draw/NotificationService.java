package com.alrera.draw;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.alrera.draw.ui.MaterialActivity;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Map;

/**
 * Push receiver and keeper of the local notification list. The list is stored serialized in the
 * app's files folder. A pushed message carries in its data "type" (SharedVars.NOTIFICATION_TYPE_*)
 * and, as the type needs them, "userid", "uname", "post" (post name), "rid" and "pass". It becomes
 * a Notification that is saved first in the list, shown as a system notification (unless the
 * notification settings say otherwise) that opens MaterialActivity with "notification" true, and
 * sent to a running MaterialActivity with the "FBR-NOT" broadcast.
 */
public class NotificationService extends FirebaseMessagingService {
    private static final String FILE_NAME = "notifications";
    private static final String CHANNEL_ID = "community";

    /**
     * Returns the saved list, or an empty one when nothing was saved or it cannot be read.
     */
    @SuppressWarnings("unchecked")
    public static ArrayList<Notification> getLocalNotifications(Context context) {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
                return (ArrayList<Notification>) in.readObject();
            } catch (IOException | ClassNotFoundException e) {
                Log.e("draw", "reading notifications failed", e);
            }
        }
        return new ArrayList<>();
    }

    public static void saveNotifications(ArrayList<Notification> notifications, Context context) {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)))) {
            out.writeObject(notifications);
        } catch (IOException e) {
            Log.e("draw", "saving notifications failed", e);
        }
    }

    /**
     * The line a notification shows, in the system notification and in the drawer.
     */
    static String getText(Context context, Notification notification) {
        int text;
        switch (notification.getType()) {
            case SharedVars.NOTIFICATION_TYPE_COMMENT:
                text = R.string.notification_comment;
                break;
            case SharedVars.NOTIFICATION_TYPE_POST:
                text = R.string.notification_post;
                break;
            case SharedVars.NOTIFICATION_TYPE_COMMENT_ALSO:
                text = R.string.notification_comment_also;
                break;
            case SharedVars.NOTIFICATION_TYPE_FOLLOWER:
                text = R.string.notification_follower;
                break;
            case SharedVars.NOTIFICATION_TYPE_INVITE:
                text = R.string.notification_invite;
                break;
            default:
                text = R.string.notification_other;
        }
        return context.getString(text, notification.getUserName());
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        Notification notification = new Notification();
        notification.setType(Integer.parseInt(data.get(SharedVars.NOT_TYPE)));
        if (data.get(SharedVars.ROOM_ID) != null) {
            notification.setRid(Integer.parseInt(data.get(SharedVars.ROOM_ID)));
        }
        notification.setPassword(data.get(SharedVars.PASSWORD));
        notification.setPostName(data.get(SharedVars.NOT_POST));
        notification.setUserid(data.get(SharedVars.NOT_UID));
        notification.setUserName(data.get(SharedVars.NOT_UNAME));
        if (notification.getUserid() != null) {
            notification.setImageURL(SimplePerson.getImageURL(notification.getUserid()));
        }

        ArrayList<Notification> notifications = getLocalNotifications(this);
        notifications.add(0, notification);
        saveNotifications(notifications, this);

        Properties.updateNotificationProperties(PreferenceManager.getDefaultSharedPreferences(this));
        if (shouldNotify(notification.getType())) {
            showNotification(notification);
        }
        sendBroadcast(new Intent("FBR-NOT").putExtra("notification", notification).setPackage(getPackageName()));
    }

    /**
     * Applies the notification settings: new posts, new comments and invites each have a switch,
     * and "only on Wi-Fi" holds every system notification back on other networks.
     */
    private boolean shouldNotify(int type) {
        if (Properties.notifyOnWifiOnly) {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
            NetworkCapabilities capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            if (capabilities == null || !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return false;
            }
        }
        switch (type) {
            case SharedVars.NOTIFICATION_TYPE_POST:
                return Properties.notifyNewPost;
            case SharedVars.NOTIFICATION_TYPE_COMMENT:
            case SharedVars.NOTIFICATION_TYPE_COMMENT_ALSO:
                return Properties.notifyNewComment;
            case SharedVars.NOTIFICATION_TYPE_INVITE:
                return Properties.notifyInvites;
            default:
                return true;
        }
    }

    private void showNotification(Notification notification) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        // CLEAR_TOP replaces a running home screen instead of stacking a second one.
        Intent intent = new Intent(this, MaterialActivity.class)
                .putExtra("notification", true)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notifications)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getText(this, notification))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        notificationManager.notify((int) (System.currentTimeMillis() % Integer.MAX_VALUE), builder.build());
    }
}
