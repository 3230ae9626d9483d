/*
 * Robolectric tests that drive the app's home screen through whole user flows against an
 * in-process DrawServer, which setUp starts before every test. Each test starts screens with start
 * or launch and records their controllers. It then follows the screens the app opens with next,
 * feeding results back by hand where a screen returns one. waitFor and idle advance the main
 * looper while real network answers arrive, so most steps poll until the server's effect shows in
 * the UI. Peer objects open their own socket connections to act as other users. tearDown destroys
 * every recorded screen, closes every peer socket and resets night mode. It fails the test if any
 * thread ended with an uncaught exception.
 */
package com.alrera.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.app.Service;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alrera.draw.ui.MaterialActivity;
import com.alrera.draw.ui.ProfileChipView;
import com.alrera.draw.ui.fragments.Stream;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.material.tabs.TabLayout;

import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jboss.UniversialServerObject;
import jboss.UniversialServerObject3;
import stubs.backend.DrawServer;

/**
 * The home screen's jobs (issue 6), each run from the launcher intent against the in-process
 * replacement server.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {
    /**
     * Used for peer ids, room ids and image colours, so values from different tests and runs are
     * unlikely to clash on the server.
     */
    static final Random RANDOM = new Random();
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every screen opened through start is recorded here; next, current, controllerOf and tearDown
     * all search this list in start order.
     */
    final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
    /**
     * Each Peer adds itself in its constructor, so tearDown can close its socket.
     */
    final List<Peer> peers = new ArrayList<>();
    /**
     * A copy-on-write list, because the uncaught-exception handler adds to it from other threads
     * while tearDown reads it on the test thread.
     */
    final List<String> crashes = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        DrawServer.start();
        // A device makes the manifest's content providers (Picasso's) at start; Robolectric on use.
        app.getContentResolver().acquireContentProviderClient(app.getPackageName() + ".com.squareup.picasso").close();
        // On a device an exception that ends any thread of the app ends the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(thread.getName() + ": " + e));
    }

    @After
    public void tearDown() {
        // Unsets the handler first, so threads that outlive this test stop reporting into this
        // test's list.
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (ActivityController<? extends Activity> controller : controllers) {
            // Screens already destroyed by next, by a test or by a recreation are skipped; only
            // live ones are taken through pause, stop and destroy.
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
            // A home screen that still holds a client has it closed after destruction, so no
            // connection carries over into the next test.
            if (controller.get() instanceof MaterialActivity && ((MaterialActivity) controller.get()).webSocketClient != null) {
                ((MaterialActivity) controller.get()).webSocketClient.close();
            }
        }
        for (Peer peer : peers) {
            peer.socket.close();
        }
        // The dark-mode test changes the process-wide night mode; resetting it here keeps later
        // tests in the system mode.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        // Comparing against the list's text makes a failure print every thread name and exception
        // that was caught.
        assertEquals("threads that would end the app", "[]", crashes.toString());
    }

    // Job 1: first start without an account signs in; the server can end the session.
    @Test
    public void firstStartSignsInAndEndedSessionSignsInAgain() {
        // With no stored account, the home screen finishes at once and hands over to
        // LoginActivity.
        MaterialActivity first = launch();
        assertTrue(first.isFinishing());
        LoginActivity login = start(next(LoginActivity.class));
        login.findViewById(R.id.login_button).performClick();
        // An empty name is refused with a toast before any account is made.
        assertEquals(app.getString(R.string.login_name_empty), ShadowToast.getTextOfLatestToast());
        ((EditText) login.findViewById(R.id.login_username)).setText("Ann");
        login.findViewById(R.id.login_button).performClick();
        String userID = prefs().getString("userid", "");
        // The stored id is 21 digits with no leading zero, the same shape Peer builds for its ids.
        assertTrue(userID.matches("[1-9][0-9]{20}"));
        MaterialActivity home = awaitOnline(start(next(MaterialActivity.class)));
        // Polls the server's online list until the new id shows up, proving the home screen
        // registered with the lobby.
        waitFor(() -> http("http://draw-backend.example/GetOnlineUsers").contains(userID));

        // Replacing the stored token with a stale one makes the server refuse the session on the
        // next launch.
        prefs().edit().putString("auth", "an old token").apply();
        launch();
        waitFor(() -> app.getString(R.string.session_ended).equals(ShadowToast.getTextOfLatestToast()));
        next(LoginActivity.class);
        // Ending the session also removes the stored user id, so the next start signs in afresh.
        assertNull(prefs().getString("userid", null));
    }

    // Job 2: browse the feed, switch the order, filter by category, change the grid, scroll up.
    @Test
    public void feedPagesOrderCategoriesGridAndScrollUp() throws Exception {
        // The peer posts 25 drawings: the first two in one new category, the third in another, and
        // the rest with none. Both category names carry the peer's id, so each run makes its own
        // categories.
        Peer peer = new Peer("Pia");
        String chipCategory = "Chip" + peer.uid, pickedCategory = "Pick" + peer.uid;
        for (int i = 0; i < 25; i++) {
            peer.publish(i < 2 ? chipCategory : i == 2 ? pickedCategory : null);
        }
        MaterialActivity home = showStream(signIn("Bea"));
        Stream stream = home.getStreamFragment();
        // The first page is expected to hold ten of this peer's drawings.
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 10);
        RecyclerView gallery = stream.getGridView();
        String firstPage = postNames(drawingsOf(stream, peer.uid));
        // A refresh after the second page starts the feed with the first page again, and the end of
        // it then loads the second page.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) gallery.getParent();
        // Scrolling to the last item loads the next page; ten more of the peer's drawings bring
        // the count to 20.
        gallery.scrollToPosition(stream.getDrawings().size() - 1);
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 20);
        pullDown(gallery);
        waitFor(() -> drawingsOf(stream, peer.uid).size() >= 10 && !refresh.isRefreshing());
        // After the pull-to-refresh, the first ten drawings match the first page exactly, in the
        // same order.
        assertEquals(firstPage, postNames(drawingsOf(stream, peer.uid).subList(0, 10)));
        gallery.scrollToPosition(stream.getDrawings().size() - 1);
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 20);
        gallery.scrollToPosition(0);

        // Clicks header positions 2 and then 3 (4 - type for type 2, then type 1). Each click is
        // accepted once every non-ad drawing carries that stream type, which here equals the
        // header position.
        for (int type = 2; type >= 1; type--) {
            clickHeaderItem(stream, 4 - type);
            // A final copy, because the lambda below cannot capture the changing loop variable.
            final int streamType = 4 - type;
            waitFor(() -> drawingsOf(stream, peer.uid).size() > 0 && allOfType(stream, streamType) && !refresh.isRefreshing());
        }
        // Position 3 is the random order; the first tab's title follows the chosen order.
        assertEquals(app.getString(R.string.random), tabText(home));
        clickHeaderItem(stream, 1);
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 10 && allOfType(stream, 1));
        assertEquals(app.getString(R.string.latest), tabText(home));

        // categoryPosition searches from position 4, past the picker and the three order items.
        clickHeaderItem(stream, categoryPosition(stream, chipCategory));
        // The feed shrinks to exactly the two drawings in that category, with no drawings from
        // anyone else.
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 2 && stream.getDrawings().size() == 2);
        // The tab title is updated after the list, so the looper runs a little longer before
        // checking it.
        idle(400);
        assertEquals(chipCategory, tabText(home));
        // Position 0 opens the category picker, started in preview mode.
        clickHeaderItem(stream, 0);
        Intent picker = next(SetCategoriesActivity.class);
        assertTrue(picker.getBooleanExtra("preview", false));
        SetCategoriesActivity categories = start(picker);
        waitFor(() -> findByText(categories.findViewById(R.id.categoriesGroup), pickedCategory) != null);
        findByText(categories.findViewById(R.id.categoriesGroup), pickedCategory).performClick();
        // Robolectric does not deliver activity results on its own, so the picker's result is
        // handed back to the home screen by hand.
        shadowOf(home).receiveResult(picker, shadowOf(categories).getResultCode(), shadowOf(categories).getResultIntent());
        // Only the third post was put in the picked category.
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 1 && stream.getDrawings().size() == 1);

        // Back leaves the category filter and brings the full first page back.
        home.onBackPressed();
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 10);
        // The grid-style button switches the feed to two columns.
        home.findViewById(R.id.header_gridstyle).performClick();
        idle(100);
        assertEquals(2, stream.getSpanCount());
        // A 3000-pixel scroll moves the first item out of view; the same button then brings
        // position 0 back.
        gallery.scrollBy(0, 3000);
        idle(100);
        assertTrue(((LinearLayoutManager) gallery.getLayoutManager()).findFirstVisibleItemPosition() > 0);
        home.findViewById(R.id.main_fab).performClick();
        idle(200);
        assertEquals(0, ((LinearLayoutManager) gallery.getLayoutManager()).findFirstVisibleItemPosition());
    }

    // Job 3: star and unstar a drawing; a long press on the star lists who starred it.
    @Test
    public void starUnstarAndSeeWhoStarred() throws Exception {
        Peer peer = new Peer("Sid");
        peer.publish(null);
        MaterialActivity home = showStream(signIn("Cleo"));
        Stream stream = home.getStreamFragment();
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 1);
        Drawing drawing = drawingsOf(stream, peer.uid).get(0);
        // The star icon inside the drawing's row in the feed.
        View star = row(stream, drawing).findViewById(R.id.gal_item_numstars_ico);
        // A single click stars the drawing at once on the local object: starred, with a count of
        // 1.
        star.performClick();
        assertTrue(drawing.isStared());
        assertEquals(1, drawing.getNumStars());
        // A long press opens StarersActivity, which lists the signed-in user's name.
        star.performLongClick();
        StarersActivity starers = start(next(StarersActivity.class));
        assertNotNull(findByText(starers.getWindow().getDecorView(), "Cleo"));

        star.performClick();
        assertFalse(drawing.isStared());
        assertEquals(0, drawing.getNumStars());
        // Gives the unstar time to reach the server before the list of starers is asked for again.
        idle(300);
        star.performLongClick();
        starers = start(next(StarersActivity.class));
        // With nobody left, the list shows the stars_nobody text instead of names.
        assertNotNull(findByText(starers.getWindow().getDecorView(), app.getString(R.string.stars_nobody)));
    }

    // Job 4: the people sheet lists who is online, followed and following; a chip opens a profile.
    @Test
    public void peopleSheetListsPeopleAndOpensAProfile() throws Exception {
        Peer peer = new Peer("Otto");
        MaterialActivity home = signIn("Dana");
        // The signed-in user follows the peer through the app's own request, which must answer
        // with the OK code.
        assertEquals(SharedVars.RESULT_CODE_OK, NetTools.followProfile(peer.uid, true, home));
        // The peer follows back through a direct request to the server, so both the following and
        // the followers lists hold the peer.
        http("https://drawserver.example/FollowUser?uid=" + peer.uid + "&fuser=" + MaterialActivity.userID + "&folg=true&auth5=" + peer.uid);
        View sheet = openPeopleSheet(home);
        RecyclerView list = sheet.findViewById(R.id.participants_list);
        waitFor(() -> chipOf(list, peer.uid) != null);
        // The signed-in user's own chip is not in the online list.
        assertNull(chipOf(list, MaterialActivity.userID));
        // Each tab must show exactly one entry, the peer, and its title must appear in the sheet's
        // header.
        for (int title : new int[]{R.string.following, R.string.followers}) {
            findByText(sheet, app.getString(title)).performClick();
            waitFor(() -> list.getAdapter().getItemCount() == 1 && chipOf(list, peer.uid) != null);
            assertEquals(app.getString(title), ((TextView) sheet.findViewById(R.id.usersAdapterTitle)).getText().toString());
        }
        // A user who is not an admin does not see the blacklist chip.
        assertEquals(View.GONE, sheet.findViewById(R.id.blacklisted_chip).getVisibility());
        chipOf(list, peer.uid).performClick();
        // Tapping a chip closes the sheet and opens that user's profile.
        assertFalse(home.bottomOnlineSheetDialog.isShowing());
        assertEquals(peer.uid, next(ViewProfileActivity.class).getStringExtra("userid"));
    }

    // Job 5: removing ads starts the purchase; unpaid, nothing unlocks.
    @Test
    public void removeAdsUnpaidKeepsTheAds() {
        MaterialActivity home = signIn("Eve");
        View sheet = openPeopleSheet(home);
        // Remove-ads closes the sheet and starts the purchase; with nothing paid, the account does
        // not turn pro.
        findByText(sheet, app.getString(R.string.remove_ads)).performClick();
        idle(300);
        assertFalse(home.bottomOnlineSheetDialog.isShowing());
        assertFalse(Properties.isPro(home));
        RecyclerView rooms = home.findViewById(R.id.rooms);
        // Row 0 of the room list is still a native ad.
        assertTrue(holderView(rooms, 0) instanceof NativeAdView);
        openPeopleSheet(home);
        // The upgrade header is still offered, since nothing was bought.
        assertNotNull(sheet.findViewById(R.id.bs_upgrade_header));
    }

    // Job 6: the room list with its memory bar; create rooms, join open and protected ones, go offline.
    @Test
    public void roomListCreateJoinAndOfflineMode() {
        MaterialActivity home = signIn("Finn");
        // The memory bar shows above the room list.
        assertEquals(View.VISIBLE, home.findViewById(R.id.mem_bar).getVisibility());
        // Room names carry the user's id, so each run's rooms are told apart from older ones on
        // the server.
        String open = "Open " + MaterialActivity.userID, safe = "Safe " + MaterialActivity.userID;
        // A two-letter name is too short and brings up the room_title_length dialog instead of
        // making a room.
        createRoom(home, "ab", null);
        assertNotNull(dialogWith(app.getString(R.string.room_title_length)));
        createRoom(home, open, null);
        createRoom(home, safe, "pw");
        RecyclerView list = home.findViewById(R.id.rooms);
        // rowOf returns null until the row is bound with the right name, so this polls until both
        // new rooms show.
        waitFor(() -> rowOf(home, list, open) != null && rowOf(home, list, safe) != null);

        rowOf(home, list, open).performClick();
        // An open room asks for confirmation first; confirming starts MainActivity.
        clickButton(dialogWith(app.getString(R.string.public_room_message)), DialogInterface.BUTTON_POSITIVE);
        Intent room = next(MainActivity.class);
        // The ID extra points back to the room that was tapped.
        assertEquals(open, home.findRoom(room.getIntExtra("ID", 0)).getName());
        comeBack(home);

        // A protected room handed on in a parcel still asks others for its password.
        Parcel parcel = Parcel.obtain();
        // Writes the protected room to a parcel and rewinds before reading, as a receiving screen
        // would, to check the copy still guards its password.
        home.rooms.stream().filter(r -> safe.equals(r.getName())).findFirst().get().writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertFalse(Room.CREATOR.createFromParcel(parcel).hasAccessToTime("someone else", prefs()));
        // The wrong password must bring up the incorrect_password dialog; the second pass enters
        // the right one.
        for (String password : new String[]{"wrong", "pw"}) {
            rowOf(home, list, safe).performClick();
            waitFor(() -> dialogWith(app.getString(R.string.enter_password)) != null);
            Dialog prompt = dialogWith(app.getString(R.string.enter_password));
            ((EditText) prompt.findViewById(R.id.enter_password)).setText(password);
            clickButton(prompt, DialogInterface.BUTTON_POSITIVE);
            if (password.equals("wrong")) {
                waitFor(() -> dialogWith(app.getString(R.string.incorrect_password)) != null);
            }
        }
        // The accepted password goes to the room screen as the pw extra.
        assertEquals("pw", next(MainActivity.class).getStringExtra("pw"));
        comeBack(home);

        // Position 1 is the offline row; it opens MainActivity with no room ID at all.
        holderView(list, 1).performClick();
        Intent offline = next(MainActivity.class);
        assertFalse(offline.hasExtra("ID"));
    }

    // Job 7: start a new drawing, or open a saved one, in MainActivity.
    @Test
    public void newDrawingAndSavedDrawing() throws Exception {
        MaterialActivity home = showStream(signIn("Gus"));
        home.findViewById(R.id.main_fab).performClick();
        // A new drawing opens MainActivity with room ID -4600, the same number Peer uses when it
        // joins a drawing room.
        assertEquals(-4600, next(MainActivity.class).getIntExtra("ID", 0));
        comeBack(home);

        File drawings = new File(app.getApplicationInfo().dataDir, "drawings");
        drawings.mkdirs();
        // A saved drawing is a serialized String array of data points, stored next to a PNG
        // preview with the same base name.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(drawings, "Cat")))) {
            out.writeObject(new String[]{Tools.convertToDataPoint("YOU-1", 10, 10, Color.BLACK, 5, null, false, false, (short) 0, 0)});
        }
        Files.write(new File(drawings, "Cat.png").toPath(), png());
        home.findViewById(R.id.main_fab).performClick();
        // This time the button shows a dialog with a grid menu; the loop clicks the item whose id
        // is menu_open_saved.
        GridView menu = (GridView) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), v -> v instanceof GridView);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_open_saved) {
                menu.performItemClick(menu.getChildAt(i), i, menu.getAdapter().getItemId(i));
            }
        }
        Intent open = next(OpenDrawingActivity.class);
        OpenDrawingActivity picker = start(open);
        // Picks the first saved drawing in the picker's grid.
        holderView(picker.findViewById(R.id.open_drawing_grid), 0).performClick();
        shadowOf(home).receiveResult(open, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        Intent draw = next(MainActivity.class);
        // The chosen file's path goes to MainActivity as the drawing extra, and the room ID stays
        // -4600.
        assertEquals(new File(drawings, "Cat").getPath(), draw.getStringExtra("drawing"));
        assertEquals(-4600, draw.getIntExtra("ID", 0));
    }

    // Job 8: pushed notifications show in the drawer; tapping one acts on it; clear all.
    @Test
    public void notificationsShowActAndClear() throws Exception {
        Peer peer = new Peer("Nia");
        peer.publish(null);
        MaterialActivity home = showStream(signIn("Hal"));
        waitFor(() -> drawingsOf(home.getStreamFragment(), peer.uid).size() == 1);
        String post = drawingsOf(home.getStreamFragment(), peer.uid).get(0).getPostName();
        // A room id from 7,000,000 to 7,999,999.
        int rid = 7000000 + RANDOM.nextInt(1000000);
        // Three pushes arrive in order: an invite, a comment and a new follower.
        push(SharedVars.NOTIFICATION_TYPE_INVITE, peer, SharedVars.ROOM_ID, String.valueOf(rid));
        push(SharedVars.NOTIFICATION_TYPE_COMMENT, peer, SharedVars.NOT_POST, post);
        push(SharedVars.NOTIFICATION_TYPE_FOLLOWER, peer, SharedVars.NOT_UID, peer.uid);
        // The drawer's adapter holds one row besides the notifications, hence the minus one.
        assertEquals(3, home.notificationDrawer.getAdapter().getCount() - 1);
        // Takes the intent that tapping the first system notification would launch.
        Intent tapped = shadowOf(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().get(0).contentIntent).getSavedIntent();
        assertTrue(tapped.getBooleanExtra("notification", false));
        // A start carrying the notification extra opens with the notification drawer already open.
        MaterialActivity opened = awaitOnline(start(tapped));
        assertTrue(opened.notificationDrawerLayout.isDrawerOpen(opened.notificationDrawer));

        // Each tap at position 1 acts on the newest notification left and removes it: first the
        // follower, then the comment, then the invite.
        tapNotification(opened, 1);
        assertEquals(peer.uid, next(ViewProfileActivity.class).getStringExtra("userid"));
        tapNotification(opened, 1);
        // A post name is the date and the author's id joined by a dash.
        assertEquals(post, next(DrawingViewerActivity.class).getStringExtra("date") + "-" + peer.uid);
        tapNotification(opened, 1);
        assertEquals(rid, next(MainActivity.class).getIntExtra("ID", 0));
        assertEquals(0, opened.notificationDrawer.getAdapter().getCount() - 1);

        push(SharedVars.NOTIFICATION_TYPE_FOLLOWER, peer, SharedVars.NOT_UID, peer.uid);
        // Position 0 is the extra row; tapping it clears every notification, including the ones
        // stored locally.
        tapNotification(opened, 0);
        assertEquals(0, opened.notificationDrawer.getAdapter().getCount() - 1);
        assertTrue(NotificationService.getLocalNotifications(app).isEmpty());
    }

    // Job 9: settings switch dark mode on and off and sound effects.
    @Test
    public void settingsDarkModeAndSoundEffects() {
        MaterialActivity home = signIn("Ivy");
        // First switches dark mode on, then off again.
        for (boolean dark : new boolean[]{true, false}) {
            shadowOf(home).clickMenuItem(R.id.menu_settings);
            Intent intent = next(SettingsActivity.class);
            // The system may let the stopped home screen go; then only the settings screen is
            // recreated in the new mode (Robolectric loops when AppCompat recreates two at once).
            controllerOf(home).pause().stop().destroy();
            // The toggle recreates the settings screen, so the lines below look up its live
            // instance through current instead of keeping the old reference.
            start(intent).findViewById(R.id.settings_dark_mode).performClick();
            idle(100);
            if (dark) {
                // Sound effects are toggled once, in the dark pass only, and are expected to stay
                // off through both passes.
                current(SettingsActivity.class).findViewById(R.id.settings_sound_effects).performClick();
            }
            assertEquals(dark, isDark(current(SettingsActivity.class)));
            current(SettingsActivity.class).finish();
            // A new home screen must come up in the same mode as the settings screen.
            home = awaitOnline(launch());
            assertEquals(dark, isDark(home));
            // The default is the opposite of the expected value, so a missing preference fails the
            // check.
            assertEquals(dark, prefs().getBoolean("dark_mode", !dark));
            assertFalse(Properties.soundEffects);
        }
    }

    // Job 10: losing the lobby connection shows the failure dialog and the go-online banner.
    @Test
    public void lostConnectionShowsDialogAndBannerThenReconnects() {
        MaterialActivity home = signIn("Jo");
        // The offline room is opened and left first, so the connection loss happens after a return
        // to the home screen.
        holderView(home.findViewById(R.id.rooms), 1).performClick();
        next(MainActivity.class);
        comeBack(home);
        // Stopping the server drops the lobby connection; the finally block restarts it so the
        // rest of the test and tearDown have a server.
        DrawServer.stop();
        try {
            waitFor(() -> dialogWith(app.getString(R.string.connection_failed_message)) != null);
            // Declining the dialog leaves the app offline, with the go-online banner showing.
            clickButton(dialogWith(app.getString(R.string.connection_failed_message)), DialogInterface.BUTTON_NEGATIVE);
            idle(200);
            assertEquals(View.VISIBLE, home.findViewById(R.id.go_online_holder).getVisibility());
        } finally {
            DrawServer.start();
        }
        // Tapping the banner reconnects and hides it again.
        home.findViewById(R.id.go_online_holder).performClick();
        awaitOnline(home);
        assertEquals(View.GONE, home.findViewById(R.id.go_online_holder).getVisibility());
        // Leaving the home screen for good closes its open connection.
        controllerOf(home).pause().stop().destroy();
        waitFor(() -> home.webSocketClient.isClosed());
    }

    // Rules the jobs rest on

    // The room list shows the busiest rooms first, then the latest changed; no time counts oldest.
    @Test
    public void roomsSortBusiestThenLatest() {
        ArrayList<Room> rooms = new ArrayList<>();
        String[][] given = {{"quiet old", "0", "20240101000000"}, {"busy", "3", "20230101000000"},
                {"no time", "0", null}, {"quiet new", "0", "20240102000000"}, {"busier", "5", null}};
        for (String[] values : given) {
            Room room = new Room();
            room.setName(values[0]);
            room.setNumUsers(Integer.parseInt(values[1]));
            room.setTimeModified(values[2]);
            rooms.add(room);
        }
        // Traced: busier (5 users) comes before busy (3) even though busier has no time. Among the
        // three empty rooms, 20240102000000 comes before 20240101000000, and the null time ends
        // the list.
        Tools.sortRooms(rooms);
        String order = "";
        for (Room room : rooms) {
            order += room.getName() + ";";
        }
        assertEquals("busier;busy;quiet new;quiet old;no time;", order);
    }

    // Job 1 and 4: a blacklisted user is sent back to sign in, and only admins see the blacklist.
    @Test
    public void blacklistedUserSignsInAgainAndAdminsListThem() {
        // A fresh server, so the admin account takes this test's token.
        DrawServer.stop();
        DrawServer.start();
        // The first admin id is used with a token of this test's choosing; the requests below are
        // signed with the MD5 of that token.
        String admin = Properties.ADMIN_IDS[0], token = "admin-token";
        MaterialActivity home = signIn("Kim");
        String kim = MaterialActivity.userID;
        http("https://drawserver.example/BlacklistUser?uid=" + admin + "&rptuid=" + kim + "&blacklst=true&com=spam&auth5=" + Tools.MD5(token));
        // A blacklisted user gets a toast, and the home screen finishes and sends them back to
        // sign in.
        waitFor(() -> app.getString(R.string.you_are_blacklisted).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(home.isFinishing());
        next(LoginActivity.class);

        // Stores the admin's account in preferences, so the next launch signs in as the admin
        // without LoginActivity.
        prefs().edit().putString("userid", admin).putString("username", "Ada").putString("auth", token).apply();
        View sheet = openPeopleSheet(awaitOnline(launch()));
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.blacklisted_chip).getVisibility());
        sheet.findViewById(R.id.blacklisted_chip).performClick();
        RecyclerView list = sheet.findViewById(R.id.participants_list);
        // The blacklist view lists the user who was blacklisted above.
        waitFor(() -> chipOf(list, kim) != null);
    }

    // Job 6: the room's owner blocked you, so joining is refused.
    @Test
    public void joiningARoomWhoseOwnerBlockedYouIsRefused() throws Exception {
        MaterialActivity home = signIn("Lee");
        // The owner joins the lobby rather than a drawing room, so it can create rooms and block
        // users over its own socket.
        Peer owner = new Peer("Max", true);
        String name = "Max's " + owner.uid;
        JsonMessenger.addNewRoom(owner.socket, name, false, null);
        JsonMessenger.blockProfile(owner.socket, MaterialActivity.userID, true);
        // With firsttimeinroom set to false, the row click is expected to lead straight to the
        // no_permission dialog.
        prefs().edit().putBoolean("firsttimeinroom", false).apply();
        RecyclerView list = home.findViewById(R.id.rooms);
        waitFor(() -> rowOf(home, list, name) != null);
        rowOf(home, list, name).performClick();
        waitFor(() -> dialogWith(app.getString(R.string.no_permission)) != null);
    }

    // Job 3 and 6 offline: a star tap changes nothing, and an empty room list stops spinning.
    @Test
    public void offlineStarTapAndEmptyRoomListDoNotHang() throws Exception {
        Peer peer = new Peer("Ned");
        peer.publish(null);
        showStream(signIn("Oda"));
        // A second home screen is launched for the same account, and the rest of the test runs on
        // it.
        MaterialActivity home = awaitOnline(launch());
        Stream stream = home.getStreamFragment();
        waitFor(() -> drawingsOf(stream, peer.uid).size() == 1);
        Drawing drawing = drawingsOf(stream, peer.uid).get(0);
        View star = row(stream, drawing).findViewById(R.id.gal_item_numstars_ico);
        RecyclerView rooms = home.findViewById(R.id.rooms);
        // This home screen starts with no rooms, so the room list checked below is empty.
        assertTrue(home.rooms.isEmpty());
        DrawServer.stop();
        try {
            // Polls until the client reports the connection gone before tapping.
            waitFor(() -> !home.webSocketClient.isOpen());
            star.performClick();
            // Offline, the star tap leaves the drawing unstarred.
            assertFalse(drawing.isStared());
            ((TabLayout) home.findViewById(R.id.page_tabs)).getTabAt(1).select();
            idle(1000);
            waitFor(() -> !((SwipeRefreshLayout) rooms.getParent()).isRefreshing());
        } finally {
            DrawServer.start();
        }
    }

    // Job 2: a page holding a drawing marked new goes into an empty feed.
    @Test
    public void newDrawingInAPageJoinsAnEmptyFeed() throws Exception {
        Stream stream = showStream(signIn("Pat")).getStreamFragment();
        // Waits for the first load to finish, so no page that is still loading refills the feed
        // after it is cleared.
        waitFor(() -> !((SwipeRefreshLayout) stream.getGridView().getParent()).isRefreshing());
        stream.getDrawings().clear();
        // A drawing parsed from JSON with the dnew flag set.
        Drawing drawing = JSONParser.getDrawing(new JSONObject().put("pid", 1).put("time", "20240101000000")
                .put("uid", "300000000000000000009").put("uname", "Quinn").put("stype", 1).put("dnew", true));
        ArrayList<Drawing> page = new ArrayList<>(List.of(drawing));
        stream.addDrawings(page, stream.getActivity());
        // The feed then holds exactly that drawing.
        assertEquals(List.of(drawing), stream.getDrawings());
    }

    // Helpers

    SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /**
     * Starts the home screen as the launcher does, from the manifest's launcher entry.
     */
    MaterialActivity launch() {
        // Uses the package manager's launch intent, so the screen started is the one the manifest
        // marks as the launcher entry.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    @SuppressWarnings("unchecked")
    <T extends Activity> T start(Intent intent) {
        // setup takes the screen through create, start and resume; the class comes from the
        // intent's component, and the controller is recorded for later lookups.
        try {
            ActivityController<T> controller = Robolectric.buildActivity(
                    (Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup();
            controllers.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            // An intent naming an unknown class fails the test.
            throw new AssertionError(e);
        }
    }

    /**
     * Signs a new user in through LoginActivity; the home screen it starts, once online.
     */
    MaterialActivity signIn(String name) {
        // With no stored account, the launch finishes at once and starts LoginActivity, which next
        // then picks up.
        launch();
        LoginActivity login = start(next(LoginActivity.class));
        ((EditText) login.findViewById(R.id.login_username)).setText(name);
        login.findViewById(R.id.login_button).performClick();
        return awaitOnline(start(next(MaterialActivity.class)));
    }

    MaterialActivity awaitOnline(MaterialActivity home) {
        // Waits for the lobby socket to open, then runs the looper 300 ms more so the first server
        // messages are handled.
        waitFor(() -> home.webSocketClient.isOpen());
        idle(300);
        return home;
    }

    /**
     * The next started activity of that class (others are skipped). Finished screens are
     * destroyed first, as the system does.
     */
    Intent next(Class<?> activityClass) {
        // Destroys screens that called finish, as the system would, before reading what they
        // started.
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get().isFinishing() && !controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        // A one-slot array, because the lambda must hand back the intent it found.
        Intent[] found = new Intent[1];
        waitFor(() -> {
            // Drains the started-activity queue; intents for other classes are consumed and lost.
            // If none matches within waitFor's time limit, the test fails.
            while ((found[0] = shadowOf(app).getNextStartedActivity()) != null) {
                if (found[0].getComponent() != null && found[0].getComponent().getClassName().equals(activityClass.getName())) {
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /**
     * The live screen of that class (a recreated screen replaces its old instance).
     */
    <T extends Activity> T current(Class<T> activityClass) {
        // Controllers are kept in start order, so the last live match wins.
        T found = null;
        for (ActivityController<? extends Activity> controller : controllers) {
            if (activityClass.isInstance(controller.get()) && !controller.get().isDestroyed()) {
                found = activityClass.cast(controller.get());
            }
        }
        return found;
    }

    ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (ActivityController<? extends Activity> controller : controllers) {
            if (controller.get() == activity) {
                return controller;
            }
        }
        // The activity must have been opened through start.
        throw new AssertionError("not started here: " + activity);
    }

    /**
     * Back on the home screen after another screen (MainActivity) covered it.
     */
    void comeBack(MaterialActivity home) {
        // Pauses and stops only a screen that is still started, since a covered home screen may
        // already be stopped; it then restarts, resumes and waits for the connection.
        if (home.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            controllerOf(home).pause().stop();
        }
        controllerOf(home).restart().resume();
        awaitOnline(home);
    }

    MaterialActivity showStream(MaterialActivity home) {
        ((TabLayout) home.findViewById(R.id.page_tabs)).getTabAt(0).select();
        idle(1000);
        assertEquals(MaterialActivity.MENU_DRAWINGS, home.getPageSelected());
        return home;
    }

    static String postNames(List<Drawing> drawings) {
        StringBuilder names = new StringBuilder();
        for (Drawing drawing : drawings) {
            // Names are joined with spaces, so comparing two results also checks their order.
            names.append(drawing.getPostName()).append(' ');
        }
        return names.toString();
    }

    static List<Drawing> drawingsOf(Stream stream, String uid) {
        List<Drawing> found = new ArrayList<>();
        // Iterates a copy of the feed, skips ads and keeps only that author's drawings, in feed
        // order.
        for (Drawing drawing : new ArrayList<>(stream.getDrawings())) {
            if (!drawing.isIsanAd() && uid.equals(drawing.person.getUserID())) {
                found.add(drawing);
            }
        }
        return found;
    }

    static boolean allOfType(Stream stream, int type) {
        for (Drawing drawing : new ArrayList<>(stream.getDrawings())) {
            // Ads are ignored; an empty feed counts as all of the given type.
            if (!drawing.isIsanAd() && drawing.getStreamType() != type) {
                return false;
            }
        }
        return true;
    }

    static String tabText(MaterialActivity home) {
        // The first tab's title shows the current order or category.
        return String.valueOf(((TabLayout) home.findViewById(R.id.page_tabs)).getTabAt(0).getText());
    }

    /**
     * The list's item view at that position, scrolled into view.
     */
    static View holderView(RecyclerView list, int position) {
        // Scrolling and running the looper binds the row; a position that is still not bound ends
        // in a NullPointerException.
        list.scrollToPosition(position);
        idle(100);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static View row(Stream stream, Drawing drawing) {
        // The drawing must be in the feed; if indexOf gives -1, no holder is found.
        return holderView(stream.getGridView(), stream.getDrawings().indexOf(drawing));
    }

    static void clickHeaderItem(Stream stream, int position) {
        holderView(stream.getCategoryHeaderScroll().findViewById(R.id.catRV), position).performClick();
    }

    static int categoryPosition(Stream stream, String name) {
        RecyclerView header = stream.getCategoryHeaderScroll().findViewById(R.id.catRV);
        // Positions 0 to 3 are the picker and the three orders, so categories start at 4.
        for (int position = 4; position < header.getAdapter().getItemCount(); position++) {
            if (findByText(holderView(header, position), name) != null) {
                return position;
            }
        }
        throw new AssertionError("no category " + name);
    }

    static View findByText(View view, String text) {
        // String.valueOf turns a null text into a string, so a blank TextView is compared without
        // failing.
        return find(view, v -> v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText())));
    }

    static View find(View view, java.util.function.Predicate<View> test) {
        // A depth-first search that tests the view itself first and returns the first match, or
        // null.
        if (test.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), test);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * A finger dragging the list down from its top edge.
     */
    static void pullDown(RecyclerView list) {
        ViewGroup refreshLayout = (ViewGroup) list.getParent();
        list.scrollToPosition(0);
        idle(100);
        // Each move is dated y ms after the down event: 30 moves of 30 pixels from 30 to 900, then
        // the up event at 1000 ms.
        long time = SystemClock.uptimeMillis();
        float x = refreshLayout.getWidth() / 2f;
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 30; y <= 900; y += 30) {
            refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, x, 900, 0));
        idle(500);
        // Robolectric runs a view Animation's frames but never calls the view's onAnimationEnd,
        // which is where the spinner tells the layout to refresh.
        try {
            Method onAnimationEnd = View.class.getDeclaredMethod("onAnimationEnd");
            onAnimationEnd.setAccessible(true);
            // The spinner is found by its class's simple name; any failure to reflect ends the
            // test.
            onAnimationEnd.invoke(find(refreshLayout, v -> v.getClass().getSimpleName().equals("CircleImageView")));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    View openPeopleSheet(MaterialActivity home) {
        Toolbar bar = home.findViewById(R.id.bottom_app_bar);
        // The navigation button is found by matching its drawable to the toolbar's navigation
        // icon.
        find(bar, v -> v instanceof ImageButton && ((ImageButton) v).getDrawable() == bar.getNavigationIcon()).performClick();
        idle(300);
        assertTrue(home.bottomOnlineSheetDialog.isShowing());
        // The root view of the whole sheet, so callers can search all of it.
        return home.bottomOnlineSheetDialog.findViewById(R.id.participants_list).getRootView();
    }

    static ProfileChipView chipOf(RecyclerView list, String uid) {
        return (ProfileChipView) find(list, v -> v instanceof ProfileChipView && uid.equals(((ProfileChipView) v).getUserID()));
    }

    void createRoom(MaterialActivity home, String name, String password) {
        home.findViewById(R.id.main_fab).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newRoomInput)).setText(name);
        if (password != null) {
            // A private room needs the box ticked before its password field is used.
            dialog.findViewById(R.id.privateCheckBox).performClick();
            ((EditText) dialog.findViewById(R.id.newRoomPasswordInput)).setText(password);
        }
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * The room list's row for the room of that name, scrolled into view (after the ad and the
     * offline row).
     */
    static View rowOf(MaterialActivity home, RecyclerView list, String name) {
        for (Room room : new ArrayList<>(home.rooms)) {
            if (name.equals(room.getName())) {
                // The position is offset by 2 for the ad and offline rows. A row whose text does
                // not match yet returns null, so waitFor keeps polling.
                View row = holderView(list, home.rooms.indexOf(room) + 2);
                return name.equals(((TextView) row.findViewById(R.id.roomName)).getText().toString()) ? row : null;
            }
        }
        return null;
    }

    static void clickButton(Dialog dialog, int which) {
        // Handles both platform and AppCompat alert dialogs; any other dialog type fails the cast.
        if (dialog instanceof android.app.AlertDialog) {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle(100);
    }

    /**
     * A showing dialog that holds that text.
     */
    static Dialog dialogWith(String text) {
        // Only dialogs still showing count; dismissed ones stay in Robolectric's list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && findByText(dialog.getWindow().getDecorView(), text) != null) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * Hands the manifest's push service a message as the push service does: an Intent with the
     * messaging action whose string extras are the message data.
     */
    @SuppressWarnings("unchecked")
    void push(int type, Peer from, String key, String value) throws Exception {
        // setPackage limits the lookup to this app's services; the type is sent as a string, as
        // the extras of a push message are.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName())
                .putExtra(SharedVars.NOT_TYPE, String.valueOf(type)).putExtra(SharedVars.NOT_UNAME, from.name).putExtra(key, value);
        // The service class is the one the manifest declares for this action; it gets one start
        // command with start id 1.
        Class<Service> service = (Class<Service>) Class.forName(app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        Robolectric.buildService(service, message).create().startCommand(0, 1);
        idle(100);
    }

    static void tapNotification(MaterialActivity home, int position) {
        ListView drawer = home.notificationDrawer;
        idle(100);
        // The child index is taken relative to the first visible position, since the ListView only
        // holds children for visible rows.
        drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position, drawer.getItemIdAtPosition(position));
        idle(100);
    }

    static boolean isDark(Activity activity) {
        idle(100);
        TypedValue background = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.colorBackground, background, true);
        // A theme background with luminance below 0.5 counts as dark.
        return Color.luminance(background.data) < 0.5f;
    }

    static void idle(int millis) {
        try {
            // The real sleep gives network threads time to work, and advancing the looper by the
            // same time runs tasks posted with that delay; each step needs the other.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Polls (10 s at most) while the main looper runs, for answers that come over the network.
     */
    static void waitFor(BooleanSupplier condition) {
        // 400 rounds of 25 ms come to about 10 s; each round runs due tasks before testing the
        // condition.
        for (int i = 0; i < 400; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            idle(25);
        }
        throw new AssertionError("condition not met in time");
    }

    static String http(String url) {
        // Any failure to fetch becomes a test failure.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Another user, connected to the drawing-room socket as MainActivity connects.
     */
    class Peer {
        /**
         * The digit 3 followed by two zero-padded 10-digit numbers makes 21 digits, for example 3,
         * 0000000042, 1234567890.
         */
        final String uid = String.format("3%010d%010d", RANDOM.nextInt(Integer.MAX_VALUE), RANDOM.nextInt(Integer.MAX_VALUE)), name;
        /**
         * Every text message from the server, kept so publish can see that a new answer arrived.
         */
        final List<String> texts = new CopyOnWriteArrayList<>();
        final MyWebSocketClient socket;

        Peer(String name) throws Exception {
            this(name, false);
        }

        /**
         * In the lobby, as MaterialActivity registers; otherwise in a drawing room.
         */
        Peer(String name, boolean lobby) throws Exception {
            this.name = name;
            // The lobby and drawing-room connections go to different endpoints.
            socket = new MyWebSocketClient(new URI(lobby ? "wss://sketch-server.example:8443/drawroomconnectorendpointv1"
                    : "wss://sketchserver.example:8443/serverendpointv1"), new Draft_6455()) {
                public void onOpen(ServerHandshake handshake) {
                }

                public void onMessage(String message) {
                    texts.add(message);
                }

                public void onClose(int code, String reason, boolean remote) {
                }

                public void onError(Exception e) {
                }
            };
            // The socket is built from the app's own SSL context before connecting, so it trusts
            // the same certificates as the app.
            socket.setSocket(Tools.getSSLcontext(app).getSocketFactory().createSocket());
            // connectBlocking returns true only once the connection is open.
            assertTrue(socket.connectBlocking());
            if (lobby) {
                UniversialServerObject register = new UniversialServerObject(UniversialServerObject.TYPE_REGISTER);
                register.register = register.new SerializableRegister(name, uid, Tools.encrypt(uid), uid, SimplePerson.getImageURL(uid));
                DrawView.sendServerObject(register, socket);
            } else {
                // Joins room -4600, the ID the app gives MainActivity for a new drawing.
                JsonMessenger.joinRoom(socket, -4600, uid, name);
            }
            // Added only after a successful connect, so tearDown closes every open peer socket.
            peers.add(this);
        }

        /**
         * Publishes a drawing (a plain coloured square) as MainActivity does, optionally in a new
         * category, and waits for the server's confirmation.
         */
        void publish(String category) throws Exception {
            UniversialServerObject3 post = new UniversialServerObject3(UniversialServerObject3.TYPE_DRAWING_POST);
            // A random image with no drawing points.
            post.drawing = post.new SerializableDrawing(png(), new PointsArray(), uid);
            ArrayList<Category> categories = new ArrayList<>();
            if (category != null) {
                categories.add(new Category(-55, category));
            }
            post.drawing.setCategories(categories);
            // The count is taken before sending, so any later message, whatever it says, counts as
            // the server's answer.
            int done = texts.size();
            DrawView.sendServerObject(post, socket);
            waitFor(() -> texts.size() > done);
        }
    }

    static byte[] png() throws Exception {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        // A random colour, so each call gives a different image.
        graphics.setColor(new java.awt.Color(RANDOM.nextInt(0xFFFFFF)));
        graphics.fillRect(0, 0, 64, 64);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
