/*
 * Holds app-wide constants and static settings, and reads user identity and preferences from
 * SharedPreferences. The mutable static flags take their preference values from updateProperties,
 * which also calls updateNotificationProperties. Before that call, only DEBUG and notifyInvites
 * have set defaults. The user ID stored under "userid" in the default preferences is also what
 * isAdmin checks against ADMIN_IDS.
 */
package com.alrera.draw;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.common.util.ArrayUtils;

public class Properties {
    public static final int LOADER_ASSET = R.raw.opener_loading;
    public static final int CERT = R.raw.apacheaws;
    public static final String[] ADMIN_IDS = new String[]{"100000000000000000001", "100000000000000000002"};
    public static final String WEBSOCKET = "wss://drawserver.example:8443/",
            HOMEPAGE = "http://drawserver.example/",
            SERVER_ZONE = "GMT+0:00";
    public static final String AMAZON_BUCKET = "https://s3.us-east-2.amazonaws.com/example-bucket/";
    /**
     * HOST and HOMEPAGE_SECURE are not final, so other code can reassign them at run time.
     */
    public static String
            HOST = "drawserver.example",
            HOMEPAGE_SECURE = "https://drawserver.example/";
    /**
     * Flags without an initializer start false until updateProperties runs; neither update method
     * sets notifyInvites.
     */
    public static boolean
            animateDrawing, soundEffects,
            DEBUG = false,
            notifyNewPost,
            notifyInvites = true,
            notifyNewComment,
            notifyOnWifiOnly;

    public static String getUserID(Context context) {
        return getUserID(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Returns null when no user ID has been stored.
     */
    public static String getUserID(SharedPreferences prefs) {
        return prefs.getString("userid", null);
    }

    public static String getUserName(Context context) {
        return getUserName(PreferenceManager.getDefaultSharedPreferences(context));
    }

    public static String getUserName(SharedPreferences prefs) {
        return prefs.getString("username", null);
    }

    public static boolean isAdmin(SharedPreferences prefs) {
        return ArrayUtils.contains(ADMIN_IDS, prefs.getString("userid", null));
    }

    public static boolean isAdmin(String uid) {
        return ArrayUtils.contains(ADMIN_IDS, uid);
    }

    /**
     * The pro flag is kept in the activity's own private preferences, not the default ones.
     * Activity.getPreferences names that file after the activity class, so the flag reads back
     * only through the same activity class.
     */
    public static void goPro(boolean sub, Activity activity) {
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("pro", true).apply();
    }

    /**
     * The context must be an Activity; any other Context fails the cast with ClassCastException.
     */
    public static boolean isPro(Context context) {
        return ((Activity) context).getPreferences(Context.MODE_PRIVATE).getBoolean("pro", false);
    }

    /**
     * Missing keys fall back to defaults: sound effects on, animation off, new-post and
     * new-comment notifications on, Wi-Fi-only off.
     */
    public static void updateProperties(SharedPreferences prefs) {
        soundEffects = prefs.getBoolean("sound_effects", true);
        animateDrawing = prefs.getBoolean("animate_drawing", false);
        updateNotificationProperties(prefs);
    }

    static void updateNotificationProperties(SharedPreferences prefs) {
        notifyNewPost = prefs.getBoolean("not_new_post", true);
        notifyNewComment = prefs.getBoolean("not_new_comment", true);
        notifyOnWifiOnly = prefs.getBoolean("not_on_wifi", false);
    }
}
