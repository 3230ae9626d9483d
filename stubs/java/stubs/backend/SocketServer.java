/*
 * STUB (stubs/): the two secure websockets of the replacement backend (stubs.backend.DrawServer),
 * both on 127.0.0.1:8443: the lobby (/drawroomconnectorendpointv1, MaterialActivity) and the
 * drawing room (/serverendpointv1, MainActivity). It reads the app's text commands, its JSON
 * (JsonMessenger) and its Java-serialized jboss objects, and answers as those screens parse.
 */
package stubs.backend;

import com.alrera.draw.GZIPCompression;
import com.alrera.draw.Room;
import com.alrera.draw.SharedVars;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.SSLContext;

import jboss.UniversialServerObject3;

class SocketServer extends WebSocketServer {
    static final String LOBBY_PATH = "/drawroomconnectorendpointv1";

    /**
     * One connection: lobby or room, the user it speaks for and the room it joined.
     */
    static class Session {
        boolean lobby;
        String uid, uname;
        Store.DrawRoom room;
    }

    private final Store store;
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;

    SocketServer(Store store, SSLContext sslContext, InetSocketAddress address) {
        super(address);
        this.store = store;
        setReuseAddr(true);
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext));
    }

    void startAndWait() throws Exception {
        start();
        started.await(10, TimeUnit.SECONDS);
        if (startError != null) {
            throw startError;
        }
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onError(WebSocket conn, Exception e) {
        if (conn == null) {
            startError = e;
            started.countDown();
        }
        e.printStackTrace();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Session session = new Session();
        session.lobby = handshake.getResourceDescriptor().startsWith(LOBBY_PATH);
        conn.setAttachment(session);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        synchronized (store) {
            Session session = conn.getAttachment();
            if (session != null && session.room != null) {
                leave(conn, session);
            }
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        Session session = conn.getAttachment();
        synchronized (store) {
            try {
                if (message.startsWith("{")) {
                    JSONObject json = new JSONObject(message);
                    if (session.lobby) {
                        lobbyJson(conn, session, json);
                    } else {
                        roomJson(conn, session, json);
                    }
                } else if (session.lobby) {
                    lobbyText(conn, session, message);
                } else if (session.room != null) {
                    roomText(conn, session, message);
                }
            } catch (JSONException | RuntimeException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binary frames hold a Java-serialized jboss object (DrawView.sendServerObject), or JSON.
     */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        byte[] data = new byte[bytes.remaining()];
        bytes.get(data);
        if (data.length > 0 && data[0] == '{') {
            onMessage(conn, new String(data, StandardCharsets.UTF_8));
            return;
        }
        Session session = conn.getAttachment();
        try {
            Object object = readObject(data);
            synchronized (store) {
                int type = (Integer) field(object, "type");
                if (type == UniversialServerObject3.TYPE_REGISTER && session.lobby) {
                    register(conn, session, field(object, "register"));
                } else if (type == UniversialServerObject3.TYPE_MESSAGE && session.room != null) {
                    chat(conn, session, field(object, "message"));
                } else if (type == UniversialServerObject3.TYPE_DRAWING_POST && !session.lobby) {
                    upload(conn, session, field(object, "drawing"));
                }
            }
        } catch (IOException | ClassNotFoundException | JSONException | RuntimeException e) {
            e.printStackTrace();
        }
    }

    static Object readObject(byte[] data) throws IOException, ClassNotFoundException {
        if (GZIPCompression.isCompressed(data)) {
            data = new GZIPInputStream(new ByteArrayInputStream(data)).readAllBytes();
        }
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data)) {
            @Override
            protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                String name = desc.getName();
                if (!name.startsWith("jboss.") && !name.equals("java.lang.String") && !name.equals("[Ljava.lang.String;")
                        && !(name.startsWith("[") && name.length() == 2)) {
                    throw new InvalidClassException(name, "Unexpected class in stream");
                }
                return super.resolveClass(desc);
            }
        }) {
            return in.readObject();
        }
    }

    /**
     * Reads a field of the app's objects by name, so every version of them (and their
     * package-private chat fields) reads the same way; null when absent.
     */
    static Object field(Object object, String name) {
        try {
            Field field = object.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(object);
        } catch (ReflectiveOperationException | NullPointerException e) {
            return null;
        }
    }

    // Sending

    static void send(WebSocket conn, Object message) {
        if (conn.isOpen()) {
            Session session = conn.getAttachment();
            if (message instanceof JSONObject && session.lobby) {
                // The lobby reads JSON from binary frames, the room from text frames.
                conn.send(message.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                conn.send(message.toString());
            }
        }
    }

    static void sendOthers(Store.DrawRoom room, WebSocket sender, Object message) {
        for (WebSocket conn : new ArrayList<>(room.sockets)) {
            if (conn != sender) {
                send(conn, message);
            }
        }
    }

    /**
     * To every open connection of uid (null: of everybody), only lobby ones if lobbyOnly.
     */
    void sendUser(String uid, boolean lobbyOnly, Object message) {
        for (WebSocket conn : getConnections()) {
            Session session = conn.getAttachment();
            if (session != null && (!lobbyOnly || session.lobby) && (uid == null || uid.equals(session.uid))) {
                send(conn, message);
            }
        }
    }

    List<String> online() {
        List<String> uids = new ArrayList<>();
        for (WebSocket conn : getConnections()) {
            Session session = conn.getAttachment();
            if (session != null && session.uid != null && !uids.contains(session.uid)) {
                uids.add(session.uid);
            }
        }
        return uids;
    }

    /**
     * Server notices must hold no comma, or the room reads them as points.
     */
    static String notice(Session session) {
        return (session.uname != null ? session.uname : session.uid).replace(",", " ");
    }

    // Lobby

    private void register(WebSocket conn, Session session, Object register) {
        String uid = (String) field(register, "userId");
        String auth = (String) field(register, "auth");
        if (uid == null || auth == null) {
            // Without a login the lobby is browsed anonymously.
            return;
        }
        if (store.blacklist.contains(uid)) {
            conn.send(SharedVars.BLACKLISTED);
        } else if (!store.register(uid, (String) field(register, "username"), auth)) {
            conn.send(SharedVars.END_SESSION);
        } else {
            session.uid = uid;
            session.uname = store.name(uid);
        }
    }

    private void lobbyText(WebSocket conn, Session session, String message) throws JSONException {
        String uid = session.uid;
        if (message.equals("getList")) {
            JSONObject json = new JSONObject();
            json.put(SharedVars.WHAT, SharedVars.WHAT_ROOMS);
            json.put(SharedVars.ROOMS, store.roomsJson(uid));
            send(conn, json);
        } else if (message.equals("getPeople")) {
            for (String online : online()) {
                send(conn, store.personJson(online).put(SharedVars.WHAT, SharedVars.WHAT_PERSON));
            }
        } else if (message.startsWith("openDrawing:")) {
            Store.Post post = store.post(message.substring("openDrawing:".length()));
            if (post == null) {
                conn.send("hideLoader");
            } else {
                send(conn, store.postJson(post, uid, SharedVars.STREAM_TYPE_LATEST, 0).put(SharedVars.WHAT, SharedVars.WHAT_OPEN_DRAWING));
            }
        } else if (message.startsWith("C:")) {
            int comma = message.indexOf(",");
            Store.DrawRoom room = store.rooms.get(Integer.parseInt(message.substring(2, comma)));
            boolean correct = store.mayEnter(room, uid) && Store.passwordMatches(room, message.substring(comma + 1));
            conn.send(correct ? "correct" : "incorrect");
        } else if (message.startsWith("DR:")) {
            Store.DrawRoom room = store.rooms.get(Integer.parseInt(message.substring(3)));
            if (room != null && uid != null && (room.owner.equals(uid) || Store.isAdmin(uid))) {
                store.rooms.remove(room.rid);
                sendUser(null, true, "refresh");
            }
        } else if (message.startsWith("DELPROF:")) {
            String profile = message.substring("DELPROF:".length());
            if (uid != null && (profile.equals(uid) || Store.isAdmin(uid))) {
                for (String postName : store.deleteUser(profile)) {
                    sendUser(null, true, "DP:" + postName);
                }
                sendUser(null, true, "refresh");
            }
        } else if (message.startsWith("SP:")) {
            Store.Post post = store.post(message.substring(3));
            if (post != null && uid != null) {
                store.star(post, uid, !post.stars.contains(uid));
            }
        } else if (message.startsWith("GUWSP:")) {
            Store.Post post = store.post(message.substring("GUWSP:".length()));
            JSONObject json = new JSONObject();
            json.put(SharedVars.WHAT, SharedVars.WHAT_STARERS);
            json.put(SharedVars.PEOPLE, store.peopleJson(post != null ? post.stars : new ArrayList<String>()));
            send(conn, json);
        }
    }

    private void lobbyJson(WebSocket conn, Session session, JSONObject json) throws JSONException {
        String uid = session.uid;
        int what = json.getInt(SharedVars.WHAT);
        if (uid == null) {
            if (what == SharedVars.WHAT_PERMISSION_CHECK) {
                send(conn, permission(json.optInt(SharedVars.ROOM_ID), json.optInt(SharedVars.PERMISSION_TYPE), false));
            }
        } else if (what == SharedVars.WHAT_NEW_ROOM) {
            int rid = json.getInt(SharedVars.ROOM_ID);
            if (!store.rooms.containsKey(rid) && !store.blacklist.contains(uid)) {
                store.addRoom(rid, json.getString(SharedVars.ROOM_NAME), uid, json.optBoolean(SharedVars.ANON),
                        json.optString(SharedVars.PASSWORD, null));
                sendUser(null, true, "refresh");
            }
        } else if (what == SharedVars.WHAT_PERMISSION_CHECK) {
            int rid = json.optInt(SharedVars.ROOM_ID);
            send(conn, permission(rid, json.optInt(SharedVars.PERMISSION_TYPE), store.mayEnter(store.rooms.get(rid), uid)));
        } else if (what == SharedVars.WHAT_BLOCK) {
            store.block(uid, json.getString(SharedVars.BLOCKED), json.getBoolean(SharedVars.BLOCK));
        } else if (what == SharedVars.WHAT_INVITE) {
            int rid = json.getInt(SharedVars.ROOM_ID);
            List<String> refused = store.invite(uid, rid, json.getJSONArray(SharedVars.PEOPLE), json.optString(SharedVars.PASSWORD, null));
            if (!refused.isEmpty()) {
                send(conn, permission(rid, SharedVars.PERMISSION_INVITE, false).put(SharedVars.USER_NAMES, String.join(", ", refused)));
            }
        } else if (what == SharedVars.WHAT_REPORT) {
            store.report(uid, json.toString());
        }
    }

    static JSONObject permission(int rid, int type, boolean hasPermission) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SharedVars.WHAT, SharedVars.WHAT_PERMISSION_CHECK);
        json.put(SharedVars.ROOM_ID, rid);
        json.put(SharedVars.PERMISSION_TYPE, type);
        json.put(SharedVars.HAS_PERMISSION, hasPermission);
        return json;
    }

    // Room

    private void roomJson(WebSocket conn, Session session, JSONObject json) throws JSONException {
        int what = json.getInt(SharedVars.WHAT);
        if (what == SharedVars.WHAT_JOIN_ROOM) {
            join(conn, session, json);
            return;
        }
        Store.DrawRoom room = session.room;
        if (room == null) {
            return;
        }
        if (what == SharedVars.WHAT_ADD_POINT) {
            String point = json.getString("pt");
            if (point.contains(",")) {
                String stored = Store.withLineID(point, session.uid);
                room.points.add(stored);
                room.time = Store.time();
                sendOthers(room, conn, stored);
            }
        } else if (what == SharedVars.WHAT_REMOVE_POINTS_REQUEST) {
            JSONObject relay = new JSONObject();
            relay.put(SharedVars.WHAT, SharedVars.WHAT_REMOVE_POINTS_REQUEST);
            if (json.has(SharedVars.REMOVE_USER_ID)) {
                // Everyone may remove their own traces; the owner and admins anybody's.
                String target = json.getString(SharedVars.REMOVE_USER_ID);
                if (!target.equals(session.uid) && !room.owner.equals(session.uid) && !Store.isAdmin(session.uid)) {
                    return;
                }
                Store.removePointsOf(room, target);
                relay.put(SharedVars.REMOVE_USER_ID, target);
            } else {
                JSONArray points = json.optJSONArray(SharedVars.POINTS);
                JSONArray removed = new JSONArray();
                for (int i = 0; points != null && i < points.length(); i++) {
                    JSONObject point = points.getJSONObject(i);
                    if (Store.removePoint(room, session.uid, point.getInt("x"), point.getInt("y"), point.getInt("color"), point.getInt("strokeWidth"))) {
                        removed.put(point.put(SharedVars.USER_ID, session.uid));
                    }
                }
                if (removed.length() == 0) {
                    return;
                }
                relay.put(SharedVars.POINTS, removed);
            }
            room.time = Store.time();
            sendOthers(room, conn, relay);
        }
    }

    /**
     * Room -4600 is a private publishing session; an id nobody made yet becomes a server room.
     */
    private void join(WebSocket conn, Session session, JSONObject json) throws JSONException {
        String uid = Store.baseUID(json.optString(SharedVars.USER_ID, null));
        if (store.user(uid) == null) {
            conn.send("blkd");
            return;
        }
        if (session.room != null) {
            leave(conn, session);
        }
        session.uid = uid;
        session.uname = json.optString(SharedVars.USER_NAME, uid);
        store.user(uid).name = session.uname;
        if (store.blacklist.contains(uid)) {
            conn.send(SharedVars.BLACKLISTED);
            return;
        }
        int rid = json.getInt(SharedVars.ROOM_ID);
        if (rid == Store.ROOM_ID_POST) {
            return;
        }
        Store.DrawRoom room = store.rooms.get(rid);
        if (room == null) {
            room = store.addRoom(rid, "Room " + rid, Room.SERVER_USER_ID, false, null);
        }
        if (!store.mayEnter(room, uid) || !Store.passwordMatches(room, json.optString(SharedVars.PASSWORD, null))) {
            conn.send("blkd");
            return;
        }
        session.room = room;
        room.sockets.add(conn);
        sendOthers(room, conn, notice(session) + " joined");
    }

    private void leave(WebSocket conn, Session session) {
        Store.DrawRoom room = session.room;
        session.room = null;
        room.sockets.remove(conn);
        sendOthers(room, conn, notice(session) + " left");
        checkClear(room);
    }

    private void roomText(WebSocket conn, Session session, String message) throws JSONException {
        Store.DrawRoom room = session.room;
        String who = session.uid + "," + session.uname;
        if (message.equals("getPoints")) {
            for (String point : room.points) {
                conn.send(point);
            }
        } else if (message.equals("list")) {
            List<String> listed = new ArrayList<>();
            for (WebSocket other : new ArrayList<>(room.sockets)) {
                Session person = other.getAttachment();
                if (!listed.contains(person.uid)) {
                    listed.add(person.uid);
                    JSONObject json = store.personJson(person.uid).put(SharedVars.WHAT, SharedVars.WHAT_PERSON);
                    send(conn, json.put(SharedVars.USER_NAME, person.uname));
                }
            }
        } else if (message.equals("typing")) {
            sendOthers(room, conn, "typing:" + session.uid);
        } else if (message.equals("clear")) {
            List<String> others = store.participants(room);
            others.remove(session.uid);
            room.clearUid = session.uid;
            room.clearName = session.uname;
            room.clearConfirmed.clear();
            room.clearConfirmed.add(session.uid);
            if (!others.isEmpty()) {
                sendOthers(room, conn, "reqclear:" + who);
            }
            checkClear(room);
        } else if (message.equals("clearconfirm") && room.clearUid != null) {
            room.clearConfirmed.add(session.uid);
            sendOthers(room, conn, "clearconfirm:" + who);
            checkClear(room);
        } else if (message.equals("cancelclear") && room.clearUid != null) {
            room.clearUid = null;
            sendOthers(room, conn, "cancelclear:" + who);
        }
    }

    /**
     * The room is cleared once everybody in it agreed to the pending request.
     */
    private void checkClear(Store.DrawRoom room) {
        if (room.clearUid != null && room.clearConfirmed.containsAll(store.participants(room))) {
            room.points.clear();
            room.time = Store.time();
            sendOthers(room, null, "clear:" + room.clearUid + "," + room.clearName);
            room.clearUid = null;
        }
    }

    private void chat(WebSocket conn, Session session, Object message) throws JSONException {
        if (message == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put(SharedVars.WHAT, SharedVars.WHAT_COMMENT);
        String userName = (String) field(message, "userName");
        String type = (String) field(message, "type");
        json.put(SharedVars.USER_NAME, userName != null ? userName : session.uname);
        json.put(SharedVars.TYPE, type != null ? type : "type/text");
        json.put(SharedVars.COMMENT, field(message, "message"));
        json.put(SharedVars.DRAWING, field(message, "gif"));
        json.put(SharedVars.TIME, Store.time());
        // The room reads media chat from binary frames.
        String text = json.toString();
        for (WebSocket other : new ArrayList<>(session.room.sockets)) {
            if (other != conn && other.isOpen()) {
                other.send(text.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * A published drawing becomes a post, announced to the lobbies as a new latest drawing.
     */
    private void upload(WebSocket conn, Session session, Object drawing) throws JSONException {
        if (drawing == null || session.uid == null || store.blacklist.contains(session.uid)) {
            return;
        }
        Store.Post post = store.addPost(session.uid, (byte[]) field(drawing, "drawing"), (byte[]) field(drawing, "pointsDataCompressed"),
                (String) field(drawing, "contribString"), (int[]) field(drawing, "categoryIDs"), (String[]) field(drawing, "categoryNames"));
        conn.send("M:SERVER:Upload Complete");
        JSONObject json = store.postJson(post, null, SharedVars.STREAM_TYPE_LATEST, 0);
        json.put(SharedVars.WHAT, SharedVars.WHAT_DRAWING);
        json.put(SharedVars.NEW_DRAWING, true);
        sendUser(null, true, json);
    }
}
