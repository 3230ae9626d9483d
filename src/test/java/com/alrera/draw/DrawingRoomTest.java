/*
 * Robolectric tests that run MainActivity against an in-process DrawServer and check shared-room
 * behaviour end to end. Each test opens the room through open(), which builds MainActivity with
 * the extras a room launch carries and waits for the connection icon, then joins a second user as
 * a Peer socket that records every text and binary frame it receives. The tests drive the activity
 * with synthetic touches, tool-bar clicks and dialog buttons, and poll with waitFor, which
 * advances the paused main looper while worker threads and the server run in real time. setUp
 * starts the server and derives fresh ids from the counter next; tearDown finishes the activity,
 * closes every socket and clears the shared preview bitmap.
 */
package com.alrera.draw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.alrera.draw.ui.MaterialActivity;
import com.alrera.draw.ui.ProfileChipView;
import com.google.android.material.chip.ChipGroup;
import com.squareup.picasso.PicassoProvider;

import org.java_websocket.client.WebSocketClient;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import jboss.UniversialServerObject;
import jboss.UniversialServerObject3;
import stubs.backend.DrawServer;

/**
 * Drawing together (issue 7): MainActivity as MaterialActivity.startRoom opens it, against the
 * in-process server, with the second user as a plain room socket.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawingRoomTest {
    /**
     * Lobby socket address; lobbyRoom uses it to register a user and create a room before
     * MainActivity joins it.
     */
    static final String LOBBY = "wss://sketch-server.example:8443/drawroomconnectorendpointv1";
    /**
     * A small GIF kept as raw bytes; the chat-image test checks that the sent Base64 decodes back
     * to exactly this many bytes.
     */
    static final byte[] GIF = Base64.getDecoder().decode("R0lGODlhAQABAIAAAAAAAP///ywAAAAAAQABAAACAUwAOw==");
    /**
     * (int)(nanoTime % 100000) * 10 gives a multiple of ten, and setUp adds one per test; e.g. a
     * nanoTime ending in 12345 gives 123450, so the first test uses 123451 and uid
     * "41000000000000123451".
     */
    static int next = (int) (System.nanoTime() % 100000) * 10;

    /**
     * Filled by the media-player create listener; copy-on-write lets played() iterate while
     * players are still being added.
     */
    final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();
    /**
     * Every Peer adds itself here so tearDown can close it, whatever the test did.
     */
    final List<WebSocketClient> sockets = new ArrayList<>();
    /**
     * Rebuilt from next in setUp; lobbyRoom overwrites rid with the id the server assigns.
     */
    String uid, peerUid;
    int rid;
    MainActivity activity;
    /**
     * The intent MainActivity used to start UserListActivity; returnResult needs it to route the
     * list's result back.
     */
    Intent listIntent;

    /**
     * The second user: a socket that keeps what the server sends it.
     */
    class Peer extends WebSocketClient {
        /**
         * Written on the socket's thread and read by the test thread, hence the copy-on-write
         * list.
         */
        final List<String> texts = new CopyOnWriteArrayList<>();

        Peer(String url) throws Exception {
            super(new URI(url), new Draft_6455());
            // Uses the app's own SSL context, so the test socket reaches the server the same way
            // the app does.
            setSocketFactory(Tools.getSSLcontext(RuntimeEnvironment.getApplication()).getSocketFactory());
            // connectBlocking returns only after the handshake; a refused connection fails the
            // test here instead of in a later wait.
            assertTrue(connectBlocking());
            sockets.add(this);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onMessage(String message) {
            texts.add(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            // Binary frames are decoded as UTF-8 text so got() can match them like text frames.
            texts.add(StandardCharsets.UTF_8.decode(bytes).toString());
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }

        /**
         * Substring match over everything received so far, so an old message can satisfy it; tests
         * clear texts first when they need a fresh reply.
         */
        boolean got(String text) {
            for (String message : texts) {
                if (message.contains(text)) {
                    return true;
                }
            }
            return false;
        }

        void point(String point) {
            // Sends the point in the same message format the app uses, after parsing it from the
            // comma-separated string.
            JsonMessenger.addPoint(this, Tools.convertDataToPoint(point));
        }
    }

    @Before
    public void setUp() {
        DrawServer.start();
        // The provider the Picasso library's manifest brings (no manifest merge here).
        Robolectric.setupContentProvider(PicassoProvider.class);
        // Every sound gets a 500 ms duration and no preparation delay, so players can prepare and
        // play under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
        // Records each player's shadow so played() can check which sounds ran.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        next++;
        // Distinct prefixes plus next keep the app user, the peer and each test's ids apart.
        uid = "41000000000000" + next;
        peerUid = "42000000000000" + next;
        rid = 7000000 + next;
        // commit writes synchronously so MainActivity sees the user and auth on create; drawing
        // animation starts off and only the first test turns it on.
        prefs().edit().putString("userid", uid).putString("auth", "auth" + uid).putBoolean("animate_drawing", false).commit();
    }

    @After
    public void tearDown() {
        if (activity != null) {
            // Also after the system back, whose finish Robolectric makes without MainActivity's own.
            activity.finish();
        }
        for (WebSocketClient socket : sockets) {
            socket.close();
        }
        // The preview bitmap is static, so clearing it keeps one test's leftover from affecting
        // another test's assertNull.
        DrawView.contributedCanvasBitmap = null;
    }

    static android.content.SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // A ten-second deadline, in nanoseconds.
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean() && System.nanoTime() < end) {
            // The main looper is paused under Robolectric; idleFor runs posted and delayed UI work
            // for 50 ms of virtual time, while the sleep gives socket and server threads real
            // time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that turned true at the deadline still
        // passes; otherwise the test fails with "timed out".
        assertTrue("timed out", condition.getAsBoolean());
    }

    static void settle() throws InterruptedException {
        // Ten rounds advance one second of looper time and about 300 ms of real time, without
        // waiting on any condition.
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
    }

    /**
     * Opens the room as MaterialActivity.startRoom(room) does, and waits until the socket is up.
     */
    MainActivity open(String password, String owner) throws InterruptedException {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("ID", rid);
        intent.putExtra("pw", password);
        intent.putExtra("roomName", "room" + rid);
        intent.putExtra("ownerUID", owner);
        intent.putExtra("UserName", "ann");
        // setup() runs create, start and resume, as a real launch would.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        // A wrong password ends in finishing instead of a connected icon, so either outcome stops
        // the wait.
        waitFor(() -> activity.isFinishing() || status() == R.drawable.ic_net_status);
        return activity;
    }

    int status() {
        // Reads which drawable resource the connection icon was created from; the connected and
        // disconnected states use different icons.
        return shadowOf(((android.widget.ImageView) activity.findViewById(R.id.connectionStatus)).getDrawable()).getCreatedFromResId();
    }

    /**
     * The second user joins and waits for its own entry in the participant list.
     */
    Peer join(String who, String name) throws Exception {
        return join(who, name, null);
    }

    Peer join(String who, String name, String password) throws Exception {
        Peer peer = new Peer(MainActivity.WEBSOCKET);
        JsonMessenger.joinRoom(peer, rid, who, name, password);
        // Joining is confirmed by asking for the participant list and waiting until it holds the
        // peer's own uid as a JSON field.
        peer.send("list");
        waitFor(() -> peer.got("\"uid\":\"" + who + "\""));
        return peer;
    }

    /**
     * A room made in the lobby by the given user, as MaterialActivity registers and adds one.
     */
    void lobbyRoom(String owner, String password) throws Exception {
        Peer lobby = new Peer(LOBBY);
        UniversialServerObject register = new UniversialServerObject(3);
        // Registers the owner with the same "auth" + uid pattern setUp stores, so the lobby
        // accepts the user.
        register.register = register.new SerializableRegister("ann", owner, Tools.encrypt(owner), "auth" + owner, null);
        DrawView.sendServerObject(register, lobby);
        // The server-assigned room id replaces rid, so open() and join() then target this room.
        rid = JsonMessenger.addNewRoom(lobby, "room" + next, false, password);
        lobby.send("getList");
        // Waits until the room list holds the new room, so it exists before anyone joins.
        waitFor(() -> lobby.got("\"rid\":" + rid));
    }

    /**
     * A button of a tool bar, by its place in the layout (the buttons have no ids).
     */
    View bar(int bar, int index) {
        ViewGroup root = activity.findViewById(bar);
        // The top bar's buttons sit inside its first child; the bottom bar's buttons are its
        // direct children.
        ViewGroup row = bar == R.id.top_contents ? (ViewGroup) root.getChildAt(0) : root;
        return row.getChildAt(index);
    }

    void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * A finger drawn across the canvas, given in the 700-unit square.
     */
    void stroke(int x1, int y1, int x2, int y2) {
        // Coordinates in the 700-unit square become screen pixels as area.left + x * zoomness;
        // e.g. left 10 and zoomness 1.5 put x = 100 at 160.
        Rect area = DrawView.getDrawArea();
        float z = DrawView.zoomness;
        touch(MainActivity.drawView, MotionEvent.ACTION_DOWN, area.left + x1 * z, area.top + y1 * z);
        // The middle move goes through the midpoint, so 100,100 to 300,300 gives down at 100,100,
        // moves at 200,200 and 300,300, and up at 300,300.
        touch(MainActivity.drawView, MotionEvent.ACTION_MOVE, area.left + (x1 + x2) / 2f * z, area.top + (y1 + y2) / 2f * z);
        touch(MainActivity.drawView, MotionEvent.ACTION_MOVE, area.left + x2 * z, area.top + y2 * z);
        touch(MainActivity.drawView, MotionEvent.ACTION_UP, area.left + x2 * z, area.top + y2 * z);
    }

    /**
     * The list holds that many points of the line id, and the canvas bitmap has rendered up to
     * the last of them (a stroke's first point only starts the segment the next one draws).
     */
    static boolean drawn(String lineID, int count) {
        CustomPoint last = null;
        // Locked on the list itself because app threads add to it while the test reads.
        synchronized (MainActivity.webList) {
            for (CustomPoint point : MainActivity.webList) {
                if (point.lineID.equals(lineID)) {
                    last = point;
                    // Counting down means an excess of points gives a negative count and also
                    // fails; e.g. count 2 with three matches ends at -1.
                    count--;
                }
            }
        }
        return count == 0 && last != null && last.drawn;
    }

    static int pointsOf(String lineID) {
        int count = 0;
        synchronized (MainActivity.webList) {
            for (CustomPoint point : MainActivity.webList) {
                count += point.lineID.equals(lineID) ? 1 : 0;
            }
        }
        return count;
    }

    boolean played(int sound) {
        for (ShadowMediaPlayer player : players) {
            // Matches by raw resource id; a player still in PREPARED is not taken as played.
            if (player.getSourceResId() == sound && player.getState() != ShadowMediaPlayer.State.PREPARED) {
                return true;
            }
        }
        return false;
    }

    static AlertDialog dialog() {
        // The latest dialog Robolectric saw, cast to the appcompat AlertDialog type the app uses.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String bannerText(Activity activity) {
        return ((TextView) activity.findViewById(R.id.notification_text)).getText().toString();
    }

    // Job 1

    @Test
    public void joiningLoadsTheRoomDrawingOverHttpsOrTheSocket() throws Exception {
        Peer bob = join(peerUid, "bob");
        // bob draws a two-point line before ann opens the room, so it can only reach ann through
        // the initial load.
        bob.point(peerUid + "-999,100,100,-16777216,12");
        bob.point("cut:" + peerUid + "-999,300,300,-16777216,12");
        bob.send("list");
        // Two messages received by bob are taken as a sign that the server has handled the earlier
        // sends.
        waitFor(() -> bob.texts.size() == 2);

        open(null, null);
        waitFor(() -> drawn(peerUid, 2));
        // Finished before reopening so the second open() replaces the first activity.
        activity.finish();

        prefs().edit().putBoolean("animate_drawing", true).commit();
        open(null, null);
        // The second point must keep its "cut:" marker when loaded with animation on.
        waitFor(() -> drawn(peerUid, 2) && MainActivity.webList.get(1).cut);
    }

    @Test
    public void aProtectedRoomClosesOnAWrongPasswordAndOpensWithTheRightOne() throws Exception {
        // The room belongs to a third user and needs "secret"; bob joins with it, then his history
        // is cleared so only ann's join attempts count.
        lobbyRoom("43000000000000" + next, "secret");
        Peer bob = join(peerUid, "bob", "secret");
        bob.texts.clear();

        open("wrong", null);
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // The wrong password shows the no-permission message and then finishes the activity, and
        // bob never hears that ann joined.
        assertEquals(activity.getString(R.string.no_permission), ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        waitFor(activity::isFinishing);
        assertFalse(bob.got("ann joined"));

        open("secret", null);
        waitFor(() -> bob.got("ann joined"));
        assertFalse(activity.isFinishing());
    }

    // Job 2

    @Test
    public void strokesLinesAndTextReachTheOtherUserAndStayInTheRoom() throws Exception {
        open(null, null);
        Peer bob = join(peerUid, "bob");
        stroke(100, 100, 300, 300);
        // Line tool, then a straight line across the lower part of the canvas.
        bar(R.id.top_contents, 6).performClick(); // line
        stroke(100, 600, 600, 600);
        bar(R.id.top_contents, 7).performClick(); // text
        // The text dialog's input is the first child of its custom view.
        EditText input = (EditText) ((ViewGroup) dialog().findViewById(R.id.custom)).getChildAt(0);
        input.setText("hi bob");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> activity.findViewById(R.id.text_options) != null);
        // Confirming the text leaves a text-options panel, whose done button sends the text.
        DrawingScreenTest.find(activity.findViewById(R.id.text_options), TextView.class, activity.getString(R.string.text_done)).performClick();
        // Text travels Base64-encoded, so bob's messages are searched for the encoded form.
        String text = Tools.encodeBase64("hi bob");
        waitFor(() -> bob.got(text));
        // Points arrive in 700-unit coordinates, so stroke()'s pixel conversion is checked to
        // round-trip to the values given.
        assertTrue(bob.got(uid + ",100,100,") && bob.got("cut:" + uid + ",300,300,"));
        assertTrue(bob.got(uid + ",100,600,") && bob.got("cut:" + uid + ",600,600,"));
        assertTrue(drawn(uid + "-999", 8));

        bob.point(peerUid + "-999,500,100,-65536,12");
        bob.point("cut:" + peerUid + "-999,650,100,-65536,12");
        waitFor(() -> drawn(peerUid, 2));

        // A third user who joins afterwards must get the whole drawing from the server, ann's,
        // bob's and the text.
        Peer late = join("44000000000000" + next, "cid");
        late.send("getPoints");
        waitFor(() -> late.got(peerUid + ",650,100"));
        assertTrue(late.got(uid + ",100,100,") && late.got("cut:" + uid + ",600,600,") && late.got(text));
    }

    // Job 3

    @Test
    public void undoAndRemovedTracesDisappearForBoth() throws Exception {
        // ann owns the room here, which is what lets her remove bob's traces later.
        lobbyRoom(uid, null);
        open(null, uid);
        Peer bob = join(peerUid, "bob");
        stroke(100, 100, 300, 300);
        waitFor(() -> bob.got("cut:" + uid));
        bar(R.id.bottom_contents, 0).performClick(); // undo
        waitFor(() -> bob.got("\"what\":20"));
        // Undo leaves ann's list empty, tells bob with a "what":20 message, and plays the erase
        // sound.
        assertEquals(0, MainActivity.webList.size());
        assertTrue(played(R.raw.erase));

        String[] bobs = {peerUid + ",500,100,-65536,12", "cut:" + peerUid + ",650,100,-65536,12",
                peerUid + ",500,300,-65536,12", "cut:" + peerUid + ",650,300,-65536,12"};
        ArrayList<CustomPoint> undone = new ArrayList<>();
        for (String point : bobs) {
            bob.point(point);
            // Inserting at index 0 reverses the order, so undone.subList(0, 2) is bob's second
            // line (500,300 then its cut at 650,300).
            undone.add(0, Tools.convertDataToPoint(point));
        }
        waitFor(() -> pointsOf(peerUid) == 4);
        JsonMessenger.removePoints(bob, new ArrayList<>(undone.subList(0, 2)), null, peerUid, false);
        // After that removal only bob's first line remains, so index 1 must be its cut point at
        // 650,100.
        waitFor(() -> drawn(peerUid, 2) && MainActivity.webList.get(1).x == 650 && MainActivity.webList.get(1).y == 100);

        bar(R.id.top_contents, 1).performClick(); // account
        UserListActivity list = startedList();
        ProfileChipView chip = (ProfileChipView) ((ChipGroup) list.findViewById(R.id.contributors_chip_group)).getChildAt(0);
        assertTrue(chip.isCloseIconVisible());
        // Touching at the chip's right edge hits the close icon, which asks for confirmation.
        touch(chip, MotionEvent.ACTION_DOWN, chip.getWidth(), 1);
        touch(chip, MotionEvent.ACTION_UP, chip.getWidth(), 1);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Hands UserListActivity's result back to MainActivity, which then sends the removal for
        // bob's uid.
        returnResult(list);
        waitFor(() -> bob.got("\"remUID\":\"" + peerUid + "\""));
        assertEquals(0, MainActivity.webList.size());

        bob.texts.clear();
        bob.send("getPoints");
        bob.send("list");
        // The "what":4 reply answers the later request, which gives the points reply time to come
        // first; neither user's points may then remain on the server.
        waitFor(() -> bob.got("\"what\":4"));
        assertFalse(bob.got(uid + ",") || bob.got(peerUid + ","));
    }

    @Test
    public void onlyTheOwnerAnAdminOrTheUserThemselvesMayRemoveTraces() throws Exception {
        // The room is owned by another uid, so ann is neither the owner nor, here, allowed to
        // remove bob's traces.
        open(null, "45000000000000" + next);
        Peer bob = join(peerUid, "bob");
        stroke(100, 100, 300, 300);
        bob.point("cut:" + peerUid + ",650,100,-65536,12");
        waitFor(() -> pointsOf(peerUid) == 1);
        bar(R.id.top_contents, 1).performClick();
        UserListActivity list = startedList();
        ChipGroup contributors = list.findViewById(R.id.contributors_chip_group);
        assertEquals(2, contributors.getChildCount());
        for (int i = 0; i < 2; i++) {
            ProfileChipView chip = (ProfileChipView) contributors.getChildAt(i);
            // Only ann's own chip shows a close icon.
            assertEquals(chip.getUserID().equals(uid), chip.isCloseIconVisible());
        }
        // Opened without a user, the list lets no one remove anything.
        ChipGroup shown = Robolectric.buildActivity(UserListActivity.class, new Intent(listIntent).putExtra("userid", (String) null)).setup().get()
                .findViewById(R.id.contributors_chip_group);
        assertEquals(2, shown.getChildCount());
        assertFalse(((ProfileChipView) shown.getChildAt(0)).isCloseIconVisible() || ((ProfileChipView) shown.getChildAt(1)).isCloseIconVisible());

        // bob asks the server to remove ann's traces; ann still holds her four points and the
        // server still returns her cut point.
        bob.send("{\"what\":20,\"remUID\":\"" + uid + "\"}");
        bob.send("getPoints");
        waitFor(() -> bob.got("cut:" + uid));
        assertEquals(4, pointsOf(uid + "-999"));
    }

    UserListActivity startedList() {
        // Pops the launch from the plain started queue, then takes the for-result record, whose
        // intent returnResult needs.
        shadowOf(activity).getNextStartedActivity();
        listIntent = shadowOf(activity).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(UserListActivity.class, listIntent).setup().get();
    }

    void returnResult(Activity started) {
        // Delivers the list's result code and Intent to MainActivity as the answer to that launch.
        shadowOf(activity).receiveResult(listIntent, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    // Job 4

    @Test
    public void aConfirmedClearRequestEmptiesBothCanvases() throws Exception {
        open(null, null);
        Peer bob = join(peerUid, "bob");
        stroke(100, 100, 300, 300);
        waitFor(() -> bob.got("cut:" + uid));
        // bob requests a clear; ann sees a banner with his name and a countdown button that must
        // reach "(5)".
        bob.send("clear");
        View banner = activity.findViewById(R.id.draw_clear_request_layout);
        waitFor(() -> banner.getVisibility() == View.VISIBLE);
        assertEquals("bob " + activity.getString(R.string.clear_request),
                ((TextView) activity.findViewById(R.id.draw_clear_request_message_tv)).getText().toString());
        TextView clearNow = activity.findViewById(R.id.draw_clear_now);
        waitFor(() -> clearNow.getText().toString().equals(activity.getString(R.string.clear_now) + "(5)"));

        clearNow.performClick();
        // Confirming answers with "clear:" plus bob's uid and name, empties ann's list, hides the
        // banner and plays the trash sound.
        waitFor(() -> bob.got("clear:" + peerUid + ",bob"));
        waitFor(() -> MainActivity.webList.isEmpty() && banner.getVisibility() == View.GONE);
        assertTrue(played(R.raw.trash));
        bob.texts.clear();
        bob.send("getPoints");
        bob.send("list");
        waitFor(() -> bob.got("\"what\":4"));
        // The server must no longer hold ann's points.
        assertFalse(bob.got(uid + ","));
    }

    @Test
    public void aClearRequestCanBeCancelledByEitherSide() throws Exception {
        open(null, null);
        Peer bob = join(peerUid, "bob");
        stroke(100, 100, 300, 300);
        // The clear tool asks for confirmation before sending a request to the room.
        bar(R.id.top_contents, 9).performClick(); // clear
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> bob.got("reqclear:" + uid + ",ann"));
        // bob cancels ann's request, and ann's banner names him as the one who cancelled.
        bob.send("cancelclear");
        waitFor(() -> bannerText(activity).equals("bob " + activity.getString(R.string.canceled_request)));

        bob.send("clear");
        waitFor(() -> activity.findViewById(R.id.draw_clear_request_layout).getVisibility() == View.VISIBLE);
        // Then ann cancels bob's request; her stroke's points survive both cancelled clears.
        activity.findViewById(R.id.draw_cancel_clear).performClick();
        waitFor(() -> bob.got("cancelclear:" + uid + ",ann"));
        waitFor(() -> activity.findViewById(R.id.draw_clear_request_layout).getVisibility() == View.GONE);
        assertEquals(4, pointsOf(uid + "-999"));
    }

    // Job 5

    @Test
    public void chatMessagesReachTheOtherUserAndCanBeCopied() throws Exception {
        open(null, null);
        Peer bob = join(peerUid, "bob");
        waitFor(() -> bannerText(activity).equals("bob joined")); // the notice's list row comes first
        MediaEditText input = activity.findViewById(R.id.messageInput);
        input.setText("hello bob");
        // The send action on the keyboard posts the message and plays the send sound.
        input.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEND);
        waitFor(() -> bob.got("\"com\":\"hello bob\""));
        assertTrue(played(R.raw.msgsend));

        // A chat object of kind 4 from bob shows as "bob: hi ann" in the banner and plays the
        // message sound.
        UniversialServerObject3 chat = new UniversialServerObject3(4);
        chat.message = chat.new SerializableChatMessage("hi ann", null, "bob");
        chat.message.setType("type/text");
        DrawView.sendServerObject(chat, bob);
        waitFor(() -> bannerText(activity).equals("bob: hi ann"));
        assertTrue(played(R.raw.msg));

        RecyclerView list = activity.findViewById(R.id.chatRoom);
        bar(R.id.bottom_contents, 1).performClick(); // messages
        waitFor(() -> list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
        ChatRoomAdapter.ViewHolder row = (ChatRoomAdapter.ViewHolder) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        assertEquals("bob", row.name.getText().toString());
        // A long press on the message text copies it to the clipboard and confirms with a toast.
        row.text.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hi ann", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());

        // A server line shows who sent it; a media message may come without a type or a name.
        WebSocketClient socket = (WebSocketClient) ScreenJobs.get(MainActivity.class, null, "webSocketClient");
        // A text frame starting with "M:SERVER:" is shown with SERVER as the sender.
        socket.onMessage("M:SERVER:hello all");
        waitFor(() -> bannerText(activity).equals("SERVER: hello all"));
        int messages = list.getAdapter().getItemCount();
        // A binary "what":-76 frame with only "com" still adds one row; the banner only has to end
        // with the text.
        socket.onMessage(ByteBuffer.wrap("{\"what\":-76,\"com\":\"hi all\"}".getBytes(StandardCharsets.UTF_8)));
        waitFor(() -> list.getAdapter().getItemCount() == messages + 1 && bannerText(activity).endsWith(": hi all"));
    }

    /**
     * A GIF put in by the keyboard.
     */
    void insertGif(MediaEditText input) {
        // A content URI the keyboard would hand over; the bytes behind it are registered on the
        // next line.
        Uri uri = Uri.parse("content://keyboard/gif" + players.size());
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(GIF));
        ClipData clip = new ClipData(new ClipDescription("gif", new String[]{"image/gif"}), new ClipData.Item(uri));
        // Delivered as keyboard input, as if the user chose a GIF.
        ViewCompat.performReceiveContent(input, new ContentInfoCompat.Builder(clip, ContentInfoCompat.SOURCE_INPUT_METHOD).build());
    }

    @Test
    public void chatImagesAreSentOnlyByProUsersAndReceivedOnesShow() throws Exception {
        open(null, null);
        Peer bob = join(peerUid, "bob");
        waitFor(() -> bannerText(activity).equals("bob joined")); // the notice's list row comes first
        MediaEditText input = activity.findViewById(R.id.messageInput);
        insertGif(input);
        // Without the pro flag the GIF is refused with an upgrade toast.
        waitFor(() -> activity.getString(R.string.gif_upgrade).equals(ShadowToast.getTextOfLatestToast()));

        // The pro flag lives in the activity's private preferences, not the default ones.
        activity.getPreferences(Context.MODE_PRIVATE).edit().putBoolean("pro", true).commit();
        insertGif(input);
        // The JSON sent to bob escapes the slash, hence image\/gif in the match.
        waitFor(() -> bob.got("image\\/gif"));
        JSONObject sent = null;
        int sends = 0;
        for (String message : bob.texts) {
            if (message.contains("\"what\":-76")) {
                sent = new JSONObject(message);
                sends++;
            }
        }
        // Exactly one "what":-76 message, so the refused first GIF sent nothing.
        assertEquals(1, sends);
        assertEquals("image/gif", sent.getString("type"));
        assertEquals(GIF.length, android.util.Base64.decode(sent.getString("img"), android.util.Base64.DEFAULT).length);

        UniversialServerObject3 chat = new UniversialServerObject3(4);
        chat.message = chat.new SerializableChatMessage(null, GIF, "bob");
        chat.message.setType("image/gif");
        DrawView.sendServerObject(chat, bob);
        // A received GIF shows a "new GIF" text in the banner and an image view in its chat row.
        waitFor(() -> bannerText(activity).equals("bob: " + activity.getString(R.string.new_gif)));
        RecyclerView list = activity.findViewById(R.id.chatRoom);
        bar(R.id.bottom_contents, 1).performClick();
        waitFor(() -> list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1) != null);
        ChatRoomAdapter.ViewHolder row = (ChatRoomAdapter.ViewHolder) list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        assertEquals(View.VISIBLE, row.iv.getVisibility());
        assertEquals(1, row.iv.getDrawable().getIntrinsicWidth());
    }

    // Job 6

    @Test
    public void typingShowsTheOtherUsersChipForAFewSeconds() throws Exception {
        open(null, null);
        Peer bob = join(peerUid, "bob");
        ((EditText) activity.findViewById(R.id.messageInput)).setText("h");
        // Typing in the message field tells the room with "typing:" and ann's uid.
        waitFor(() -> bob.got("typing:" + uid));

        bob.send("typing");
        ChipGroup chatters = activity.findViewById(R.id.chattersGroup);
        // bob typing shows one chip whose text starts with "bob." and carries his uid; it goes
        // away again within waitFor's ten seconds.
        waitFor(() -> chatters.getChildCount() == 1 && ((ProfileChipView) chatters.getChildAt(0)).getText().toString().startsWith("bob."));
        assertEquals(peerUid, ((ProfileChipView) chatters.getChildAt(0)).getUserID());
        waitFor(() -> chatters.getChildCount() == 0);
    }

    // Job 7

    @Test
    public void participantsAndContributorsAreListedAndPreviewed() throws Exception {
        open(null, null);
        ChipGroup people = activity.findViewById(R.id.chat_people_layout);
        bar(R.id.bottom_contents, 1).performClick(); // messages
        // ann alone is listed first, then bob after he joins.
        waitFor(() -> people.getChildCount() == 1);
        Peer bob = join(peerUid, "bob");
        waitFor(() -> people.getChildCount() == 2);
        stroke(100, 100, 300, 300);
        bob.point("cut:" + peerUid + ",650,100,-65536,12");
        waitFor(() -> pointsOf(peerUid) == 1);

        bar(R.id.top_contents, 1).performClick();
        UserListActivity list = startedList();
        ChipGroup participants = list.findViewById(R.id.participants_chip_group);
        waitFor(() -> participants.getChildCount() == 2);
        ChipGroup contributors = list.findViewById(R.id.contributors_chip_group);
        View bobChip = contributors.getChildAt(0).getTag().equals(peerUid) ? contributors.getChildAt(0) : contributors.getChildAt(1);
        // Pressing a contributor's chip shows that user's drawing in the preview bitmap and hides
        // the other chip.
        touch(bobChip, MotionEvent.ACTION_DOWN, 1, 1);
        assertNotNull(DrawView.contributedCanvasBitmap);
        View otherChip = contributors.getChildAt(contributors.indexOfChild(bobChip) == 0 ? 1 : 0);
        assertEquals(View.INVISIBLE, otherChip.getVisibility());
        // Held for 200 ms before release; the preview is cleared and no profile opens.
        Thread.sleep(200);
        touch(bobChip, MotionEvent.ACTION_UP, 1, 1);
        assertNull(DrawView.contributedCanvasBitmap);
        assertNull(shadowOf(list).getNextStartedActivity());

        // A quick tap instead opens the profile screen with bob's uid.
        touch(bobChip, MotionEvent.ACTION_DOWN, 1, 1);
        touch(bobChip, MotionEvent.ACTION_UP, 1, 1);
        Intent profile = shadowOf(list).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals(peerUid, profile.getStringExtra("userid"));

        // bob leaving drops the participant chips back to one.
        bob.close();
        waitFor(() -> people.getChildCount() == 1);
    }

    // Job 8

    @Test
    public void aLostConnectionShowsTheBannerAndRefreshReconnects() throws Exception {
        open(null, null);
        // Stopping the server drops ann's socket; the icon, the refresh button and the failure
        // banner must all show.
        DrawServer.stop();
        try {
            waitFor(() -> status() == R.drawable.ic_net_status_disconnected);
            View refresh = activity.findViewById(R.id.notification_refresh);
            waitFor(() -> refresh.getVisibility() == View.VISIBLE);
            assertEquals(activity.getString(R.string.connection_failed), bannerText(activity));
            assertEquals(View.VISIBLE, activity.findViewById(R.id.notification_view).getVisibility());
        } finally {
            // Restarted in finally so later tests get a server even when an assertion above fails.
            DrawServer.start();
        }
        Peer bob = join(peerUid, "bob");
        // Refresh reconnects: bob sees ann join again, the icon returns to connected and the
        // refresh button hides.
        activity.findViewById(R.id.notification_refresh).performClick();
        waitFor(() -> bob.got("ann joined"));
        waitFor(() -> status() == R.drawable.ic_net_status);
        assertEquals(View.GONE, activity.findViewById(R.id.notification_refresh).getVisibility());
    }

    // Job 9

    @Test
    public void leavingTheRoomClosesItAndBackGoesHome() throws Exception {
        open(null, null);
        Peer bob = join(peerUid, "bob");
        // The bar's back button finishes the activity, and bob sees ann leave.
        bar(R.id.top_contents, 0).performClick(); // back
        assertTrue(activity.isFinishing());
        waitFor(() -> bob.got("ann left"));

        open(null, null);
        waitFor(() -> bob.got("ann joined"));
        // The system back also finishes and starts MaterialActivity with exactly the new-task and
        // clear-task flags.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(MaterialActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());
    }
}
