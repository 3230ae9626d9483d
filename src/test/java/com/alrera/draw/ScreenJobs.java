package com.alrera.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alrera.draw.ui.MaterialActivity;
import com.squareup.picasso.PicassoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import stubs.backend.DrawServer;

/**
 * Shared steps of the screen job tests: signing in, the home screen, the screens it starts, and
 * the state of the in-process server (read by reflection, as no API of it lists reports or posts).
 */
final class ScreenJobs {
    static final String AUTH = "screens-token";
    /**
     * The smallest valid PNG, 1x1 white, for posts made by the tests.
     */
    static final byte[] PNG = android.util.Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4//8/AAX+Av4N70a4AAAAAElFTkSuQmCC", 0);

    private ScreenJobs() {
    }

    /**
     * Signs uid in and fixes the page the home screen opens on (0 feed, 1 rooms).
     */
    static void signIn(String uid, String name, int menuTab) {
        DrawServer.start();
        // Picasso takes its context from its provider, which the manifest declares.
        Robolectric.setupContentProvider(PicassoProvider.class);
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear()
                .putString("userid", uid).putString("username", name).putString("auth", AUTH)
                .putString("avatarurl", SimplePerson.getImageURL(uid)).putInt("menutab", menuTab)
                .putBoolean("firsttimeinroom", false).commit();
    }

    private static final List<MaterialActivity> homes = new ArrayList<>();

    static MaterialActivity home() throws Exception {
        final MaterialActivity home = Robolectric.buildActivity(MaterialActivity.class).setup().get();
        homes.add(home);
        waitFor(() -> home.webSocketClient.isOpen());
        // The notification permission request is not a screen of the app.
        while (shadowOf(home).getNextStartedActivity() != null) {
            idle();
        }
        return home;
    }

    /**
     * Closes the lobby sockets of the home screens a test opened, so that they stop answering.
     */
    static void closeAll() {
        for (MaterialActivity home : homes) {
            home.finish();
            home.webSocketClient.close();
        }
        homes.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 400; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(25);
        }
        assertTrue("timed out", done.call());
    }

    /**
     * Builds the activity that caller started last, with the Intent it built.
     */
    static <T extends Activity> T opened(Activity caller, Class<T> type) {
        Intent intent = shadowOf(caller).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Hands the result of a finished screen back to the screen that started it.
     */
    static void returnResult(Activity caller, Activity finished) {
        idle();
        assertTrue(finished.isFinishing());
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        idle();
    }

    static void click(Activity activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
        idle();
    }

    /**
     * The feed row of the post by uid, laid out.
     */
    static View feedRow(MaterialActivity home, String uid) throws Exception {
        waitFor(() -> findPost(home, uid) >= 0);
        RecyclerView feed = home.getStreamFragment().getGridView();
        feed.scrollToPosition(findPost(home, uid));
        idle();
        return feed.findViewHolderForAdapterPosition(findPost(home, uid)).itemView;
    }

    /**
     * The room list's row of room rid, laid out.
     */
    static View roomRow(MaterialActivity home, int rid) throws Exception {
        waitFor(() -> home.findRoom(rid) != null);
        RecyclerView list = home.findViewById(R.id.rooms);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            idle();
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (row.getTag() instanceof Room && ((Room) row.getTag()).getId() == rid) {
                return row;
            }
        }
        throw new AssertionError("no row for room " + rid);
    }

    static int findPost(MaterialActivity home, String uid) {
        for (int i = 0; i < home.getStreamFragment().getDrawings().size(); i++) {
            Drawing drawing = home.getStreamFragment().getDrawings().get(i);
            if (!drawing.isIsanAd() && uid.equals(drawing.getPerson().getUserID())) {
                return i;
            }
        }
        return -1;
    }

    // The server's state

    static Object store() throws Exception {
        DrawServer.start();
        return get(get(DrawServer.class, null, "running"), "store");
    }

    static Object user(String uid) throws Exception {
        return call(store(), "user", uid);
    }

    static Object user(String uid, String name) throws Exception {
        Object user = user(uid);
        set(user, "name", name);
        return user;
    }

    /**
     * A post by uid whose points are the given data points (Tools.convertToDataPoint).
     */
    static Object post(String uid, String contributors, String... points) throws Exception {
        byte[] data = GZIPCompression.compress("[" + String.join(", ", points) + "]");
        Object post = call(store(), "addPost", uid, PNG, data, contributors, null, null);
        // Newest of all, so that the feed's first page holds it whatever other tests posted.
        long newest = 0;
        for (Object each : (List<?>) get(store(), "posts")) {
            newest = Math.max(newest, Long.parseLong((String) get(each, "time")));
        }
        set(post, "time", String.valueOf(newest + (get(post, "time").equals("" + newest) ? 0 : 1)));
        return post;
    }

    static Object get(Object object, String name) throws Exception {
        return get(object.getClass(), object, name);
    }

    static Object get(Class<?> type, Object object, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    static void set(Object object, String name, Object value) throws Exception {
        Field field = object.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(object, value);
    }

    static Object call(Object object, String name, Object... args) throws Exception {
        for (Method method : object.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length
                    && (args.length == 0 || args[0] == null || !(args[0] instanceof String) == method.getParameterTypes()[0].isPrimitive())) {
                method.setAccessible(true);
                return method.invoke(object, args);
            }
        }
        throw new NoSuchMethodException(name);
    }
}
