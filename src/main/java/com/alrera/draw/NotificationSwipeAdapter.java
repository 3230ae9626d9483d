/*
 * Each call reads the static MaterialActivity.notifications list instead of holding a copy, so
 * whatever that list holds when the drawer asks is what it shows. Rows are reused when the list
 * passes an old view, and only a missing view inflates notification_item. Each row's line comes
 * from NotificationService.getText, and the avatar loads round through Tools.roundedPicaso, with
 * the person icon shown until it arrives.
 */
package com.alrera.draw;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.alrera.draw.ui.MaterialActivity;

/**
 * Rows of the notification drawer, read live from MaterialActivity.notifications: the sender's
 * round avatar and the notification's line.
 */
public class NotificationSwipeAdapter extends BaseAdapter {
    MaterialActivity activity;

    public NotificationSwipeAdapter(MaterialActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getCount() {
        // A null list counts as no rows; getItem and getView do not check for null and rely on
        // this returning 0, so no position is ever asked for.
        return MaterialActivity.notifications == null ? 0 : MaterialActivity.notifications.size();
    }

    @Override
    public Object getItem(int position) {
        return MaterialActivity.notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it shifts when a notification is inserted at the front.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // Passing the parent with attach false keeps the row's layout params without adding it
            // to the list early.
            convertView = LayoutInflater.from(activity).inflate(R.layout.notification_item, parent, false);
        }
        Notification notification = MaterialActivity.notifications.get(position);
        ((TextView) convertView.findViewById(R.id.notification_item_text)).setText(NotificationService.getText(activity, notification));
        Tools.roundedPicaso(R.drawable.ic_social_person, (ImageView) convertView.findViewById(R.id.notification_item_image), notification.getImageURL());
        return convertView;
    }
}
