/*
 * STUB (stubs/): in-memory state of the replacement backend server (stubs.backend.DrawServer)
 * that stands in for the app's outside server on this machine. Users, follows, blocks, the
 * blacklist, reports, rooms with their points, posts with stars, comments and categories. Every
 * answer is computed from what earlier calls stored; nothing survives a stop.
 */
package stubs.backend;

import com.alrera.draw.Properties;
import com.alrera.draw.SharedVars;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TimeZone;

class Store {
    static final int OK = SharedVars.RESULT_CODE_OK, DENIED = SharedVars.RESULT_CODE_PERM_DENIED,
            BAD_AUTH = SharedVars.RESULT_CODE_BAD_AUTH, WRONG_PASSWORD = SharedVars.RESULT_CODE_WRONG_PASSWORD,
            MISSING = SharedVars.RESULT_CODE_MISSING_PARAM;
    /**
     * Room id of the private publishing session, and the id the app gives a new custom category.
     */
    static final int ROOM_ID_POST = -4600, CATEGORY_ID_NEW = -55;
    static final int PAGE_SIZE = 10, MAX_POINTS = 1000000;
    static final String AVATAR_URL = "https://images.example/avatars/";

    static class User {
        String uid, name, auth5, fireToken;
        Set<String> following = new LinkedHashSet<>(), blocked = new HashSet<>();
        /**
         * The push messages (FCM data) the server sent this user, oldest first.
         */
        List<Map<String, String>> pushes = new ArrayList<>();
    }

    static class DrawRoom {
        int rid;
        String name, owner, password, time;
        boolean anon;
        List<String> points = new ArrayList<>();
        List<WebSocket> sockets = new ArrayList<>();
        /**
         * A pending clear request: who asked and who agreed so far.
         */
        String clearUid, clearName;
        Set<String> clearConfirmed = new HashSet<>();
    }

    static class Comment {
        String time, uid, com;
    }

    static class Post {
        int pid;
        String time, uid, contributors;
        byte[] png, pointsData;
        Set<Integer> categories = new LinkedHashSet<>();
        Set<String> stars = new LinkedHashSet<>();
        List<Comment> comments = new ArrayList<>();

        String name() {
            return time + "-" + uid;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final Set<String> blacklist = new LinkedHashSet<>();
    final List<String> reports = new ArrayList<>();
    final Map<Integer, DrawRoom> rooms = new LinkedHashMap<>();
    final List<Post> posts = new ArrayList<>();
    final Map<Integer, String> categories = new LinkedHashMap<>();
    int nextPostID = 1, nextCategoryID = 1;

    static String time() {
        return time(new Date());
    }

    static String time(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.format(date);
    }

    static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The text before "-", as the app's contributor ids are built.
     */
    static String baseUID(String uid) {
        return uid == null || !uid.contains("-") ? uid : uid.substring(0, uid.indexOf("-"));
    }

    static boolean isAdmin(String uid) {
        return Arrays.asList(Properties.ADMIN_IDS).contains(uid);
    }

    static String avatarURL(String uid) {
        return AVATAR_URL + uid + ".png";
    }

    User user(String uid) {
        if (uid == null || uid.equals("null")) {
            return null;
        }
        User user = users.get(uid);
        if (user == null) {
            user = new User();
            user.uid = uid;
            users.put(uid, user);
        }
        return user;
    }

    String name(String uid) {
        User user = users.get(uid);
        return user != null && user.name != null ? user.name : uid;
    }

    /**
     * The first auth5 seen for an id makes the account's token, as does the lobby registration;
     * after that it must match.
     */
    boolean authorized(String uid, String auth5) {
        if (auth5 == null || auth5.equals("null")) {
            return false;
        }
        User user = user(uid);
        if (user == null) {
            return false;
        }
        if (user.auth5 == null) {
            user.auth5 = auth5;
        }
        return user.auth5.equalsIgnoreCase(auth5);
    }

    /**
     * Registers a lobby session; false when the token does not match the account's.
     */
    boolean register(String uid, String name, String auth) {
        User user = user(uid);
        String auth5 = md5(auth);
        if (user.auth5 != null && !user.auth5.equalsIgnoreCase(auth5)) {
            return false;
        }
        user.auth5 = auth5;
        if (name != null) {
            user.name = name;
        }
        return true;
    }

    boolean blocks(String uid, String other) {
        User user = users.get(uid);
        return user != null && user.blocked.contains(other);
    }

    List<String> followers(String uid) {
        List<String> followers = new ArrayList<>();
        for (User user : users.values()) {
            if (user.following.contains(uid)) {
                followers.add(user.uid);
            }
        }
        return followers;
    }

    int follow(String uid, String other, boolean follow) {
        if (follow && blocks(other, uid)) {
            return DENIED;
        }
        if (follow && user(other) != null) {
            user(uid).following.add(other);
        } else {
            user(uid).following.remove(other);
        }
        return OK;
    }

    void block(String uid, String other, boolean block) {
        if (block && other != null) {
            user(uid).blocked.add(other);
            user(uid).following.remove(other);
        } else {
            user(uid).blocked.remove(other);
        }
    }

    void report(String uid, String text) {
        reports.add(time() + " " + uid + ": " + text);
    }

    int blacklist(String uid, String other, String reason, boolean blacklisted) {
        if (!isAdmin(uid) || other == null) {
            return DENIED;
        }
        if (blacklisted) {
            blacklist.add(other);
        } else {
            blacklist.remove(other);
        }
        report(uid, (blacklisted ? "blacklisted " : "removed from blacklist ") + other + ": " + reason);
        return OK;
    }

    /**
     * Removes an account with its follows and posts; returns the names of the removed posts.
     */
    List<String> deleteUser(String uid) {
        users.remove(uid);
        for (User user : users.values()) {
            user.following.remove(uid);
            user.blocked.remove(uid);
        }
        List<String> removed = new ArrayList<>();
        for (Post post : new ArrayList<>(posts)) {
            if (post.uid.equals(uid)) {
                posts.remove(post);
                removed.add(post.name());
            }
        }
        return removed;
    }

    // Rooms

    DrawRoom addRoom(int rid, String name, String owner, boolean anon, String password) {
        DrawRoom room = new DrawRoom();
        room.rid = rid;
        room.name = name;
        room.owner = owner;
        room.anon = anon;
        room.password = password == null || password.isEmpty() ? null : password;
        room.time = time();
        rooms.put(rid, room);
        return room;
    }

    boolean mayEnter(DrawRoom room, String uid) {
        return room != null && uid != null && !blacklist.contains(uid) && !blocks(room.owner, uid);
    }

    /**
     * The plain password, as the lobby prompt (C:) and the room join send it.
     */
    static boolean passwordMatches(DrawRoom room, String password) {
        return room.password == null || room.password.equals(password);
    }

    /**
     * Names of the invited users who cannot come: they blocked the inviter, or the room does not
     * let them in. The others get an invite push with the room id and the password given.
     */
    List<String> invite(String uid, int rid, JSONArray people, String password) throws JSONException {
        List<String> refused = new ArrayList<>();
        for (int i = 0; i < people.length(); i++) {
            String other = people.getString(i);
            if (blocks(other, uid) || !mayEnter(rooms.get(rid), other)) {
                refused.add(name(other));
            } else if (user(other) != null) {
                Map<String, String> push = new LinkedHashMap<>();
                push.put(SharedVars.NOT_TYPE, String.valueOf(SharedVars.NOTIFICATION_TYPE_INVITE));
                push.put(SharedVars.ROOM_ID, String.valueOf(rid));
                if (password != null) {
                    push.put(SharedVars.PASSWORD, password);
                }
                push.put(SharedVars.NOT_UID, uid);
                push.put(SharedVars.NOT_UNAME, name(uid));
                user(other).pushes.add(push);
            }
        }
        return refused;
    }

    List<String> participants(DrawRoom room) {
        List<String> uids = new ArrayList<>();
        for (WebSocket socket : room.sockets) {
            String uid = ((SocketServer.Session) socket.getAttachment()).uid;
            if (!uids.contains(uid)) {
                uids.add(uid);
            }
        }
        return uids;
    }

    JSONObject roomJson(DrawRoom room, String viewer) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SharedVars.ROOM_ID, room.rid);
        json.put(SharedVars.ROOM_NAME, room.name);
        json.put(SharedVars.NUM_USERS, participants(room).size());
        json.put(SharedVars.HAS_PASSWORD, room.password != null);
        json.put(SharedVars.TIME, room.time);
        // An anonymous room shows its owner only to the owner.
        if (!room.anon || room.owner.equals(viewer)) {
            json.put(SharedVars.USER_ID, room.owner);
        }
        return json;
    }

    JSONArray roomsJson(String viewer) throws JSONException {
        JSONArray array = new JSONArray();
        for (DrawRoom room : rooms.values()) {
            array.put(roomJson(room, viewer));
        }
        return array;
    }

    int totalPoints() {
        int total = 0;
        for (DrawRoom room : rooms.values()) {
            total += room.points.size();
        }
        return total;
    }

    /**
     * A data point "[cut:]<lineID>,<x>,<y>,<color>,<w>[,...]" with its lineID replaced.
     */
    static String withLineID(String point, String lineID) {
        String prefix = point.startsWith("cut:") ? "cut:" : "";
        String rest = point.substring(prefix.length());
        return prefix + lineID + rest.substring(rest.indexOf(","));
    }

    static String[] pointFields(String point) {
        return (point.startsWith("cut:") ? point.substring(4) : point).split(",");
    }

    /**
     * Removes the newest point of uid at x, y with that color and width; true if one was found.
     */
    static boolean removePoint(DrawRoom room, String uid, int x, int y, int color, int width) {
        for (int i = room.points.size() - 1; i >= 0; i--) {
            String[] fields = pointFields(room.points.get(i));
            if (fields[0].equals(uid) && fields[1].equals(x + "") && fields[2].equals(y + "")
                    && fields[3].equals(color + "") && fields[4].equals(width + "")) {
                room.points.remove(i);
                return true;
            }
        }
        return false;
    }

    static void removePointsOf(DrawRoom room, String uid) {
        for (int i = room.points.size() - 1; i >= 0; i--) {
            if (pointFields(room.points.get(i))[0].equals(uid)) {
                room.points.remove(i);
            }
        }
    }

    // Posts

    Post post(String name) {
        for (Post post : posts) {
            if (post.name().equals(name)) {
                return post;
            }
        }
        return null;
    }

    Post post(int pid) {
        for (Post post : posts) {
            if (post.pid == pid) {
                return post;
            }
        }
        return null;
    }

    /**
     * Post times are unique (the app tells posts apart by time), so a second post in the same
     * second takes the next free second.
     */
    Post addPost(String uid, byte[] png, byte[] pointsData, String contributors, int[] categoryIDs, String[] categoryNames) {
        long now = System.currentTimeMillis();
        String time = time(new Date(now));
        while (postAt(time)) {
            now += 1000;
            time = time(new Date(now));
        }
        Post post = new Post();
        post.pid = nextPostID++;
        post.time = time;
        post.uid = uid;
        post.png = png;
        post.pointsData = pointsData;
        post.contributors = contributors == null || contributors.isEmpty() ? null : contributors;
        for (int i = 0; categoryIDs != null && i < categoryIDs.length; i++) {
            if (categories.containsKey(categoryIDs[i])) {
                post.categories.add(categoryIDs[i]);
            } else if (categoryNames != null && i < categoryNames.length && categoryNames[i] != null) {
                post.categories.add(addCategory(categoryNames[i]));
            }
        }
        posts.add(post);
        return post;
    }

    private boolean postAt(String time) {
        for (Post post : posts) {
            if (post.time.equals(time)) {
                return true;
            }
        }
        return false;
    }

    boolean mayEdit(Post post, String uid) {
        return post != null && (post.uid.equals(uid) || isAdmin(uid));
    }

    void star(Post post, String uid, boolean star) {
        if (star) {
            post.stars.add(uid);
        } else {
            post.stars.remove(uid);
        }
    }

    /**
     * The posts of one feed page. Latest and category pages follow the time cursor when one is
     * given, otherwise the offset; top and random pages use the offset. The index written into
     * each post is its rank in the whole ordering.
     */
    JSONArray stream(String viewer, int type, int offset, String cursor, int cid) throws JSONException {
        List<Post> ordered = new ArrayList<>();
        for (Post post : posts) {
            if (cid == -1 || post.categories.contains(cid)) {
                ordered.add(post);
            }
        }
        ordered.sort((a, b) -> b.time.compareTo(a.time));
        if (type == SharedVars.STREAM_TYPE_POPULAR) {
            ordered.sort((a, b) -> b.stars.size() - a.stars.size());
        } else if (type == SharedVars.STREAM_TYPE_RANDOM) {
            Collections.shuffle(ordered, new Random(String.valueOf(viewer).hashCode()));
        }
        int start = offset;
        if (cursor != null && (type == SharedVars.STREAM_TYPE_LATEST || type == SharedVars.STREAM_TYPE_CATEGORY)) {
            start = 0;
            while (start < ordered.size() && ordered.get(start).time.compareTo(cursor) >= 0) {
                start++;
            }
        }
        JSONArray array = new JSONArray();
        for (int i = Math.max(start, 0); i < ordered.size() && i < start + PAGE_SIZE; i++) {
            array.put(postJson(ordered.get(i), viewer, type, i));
        }
        return array;
    }

    JSONObject postJson(Post post, String viewer, int type, int index) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SharedVars.POST_ID, post.pid);
        json.put(SharedVars.TIME, post.time);
        json.put(SharedVars.INDEX, index);
        json.put(SharedVars.NUM_COMMENTS, post.comments.size());
        json.put(SharedVars.NUM_STARS, post.stars.size());
        json.put(SharedVars.IS_STARED, post.stars.contains(viewer));
        if (post.contributors != null) {
            json.put(SharedVars.CONTRIBUTORS, post.contributors);
        }
        json.put(SharedVars.STREAM_TYPE, type);
        json.put(SharedVars.USER_ID, post.uid);
        json.put(SharedVars.USER_NAME, name(post.uid));
        json.put(SharedVars.PROFILE_IMAGE, avatarURL(post.uid));
        return json;
    }

    JSONArray peopleJson(Iterable<String> uids) throws JSONException {
        JSONArray array = new JSONArray();
        for (String uid : uids) {
            array.put(personJson(uid));
        }
        return array;
    }

    JSONObject personJson(String uid) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SharedVars.USER_ID, uid);
        json.put(SharedVars.USER_NAME, name(uid));
        json.put(SharedVars.PROFILE_IMAGE, avatarURL(uid));
        return json;
    }

    int comment(Post post, String uid, String text) {
        if (post == null || text == null) {
            return MISSING;
        }
        if (blacklist.contains(uid) || blocks(post.uid, uid)) {
            return DENIED;
        }
        Comment comment = new Comment();
        comment.time = time();
        comment.uid = uid;
        comment.com = text;
        post.comments.add(comment);
        return OK;
    }

    int deleteComment(Post post, String uid, String author, String time) {
        if (post == null) {
            return MISSING;
        }
        if (!uid.equals(author) && !mayEdit(post, uid)) {
            return DENIED;
        }
        for (Comment comment : post.comments) {
            if (comment.uid.equals(author) && comment.time.equals(time)) {
                post.comments.remove(comment);
                return OK;
            }
        }
        return MISSING;
    }

    JSONObject commentsJson(Post post) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SharedVars.TIME, post.time);
        json.put(SharedVars.USER_ID, post.uid);
        JSONArray comments = new JSONArray();
        Set<String> authors = new LinkedHashSet<>();
        for (Comment comment : post.comments) {
            JSONObject commentJson = new JSONObject();
            commentJson.put(SharedVars.TIME, comment.time);
            commentJson.put(SharedVars.USER_ID, comment.uid);
            commentJson.put(SharedVars.COMMENT, comment.com);
            comments.put(commentJson);
            authors.add(comment.uid);
        }
        json.put(SharedVars.COMMENTS, comments);
        json.put(SharedVars.PEOPLE, peopleJson(authors));
        return json;
    }

    // Categories

    /**
     * Returns the id of the category with that name, made if it does not exist yet.
     */
    int addCategory(String name) {
        for (Map.Entry<Integer, String> category : categories.entrySet()) {
            if (category.getValue().equalsIgnoreCase(name)) {
                return category.getKey();
            }
        }
        categories.put(nextCategoryID, name);
        return nextCategoryID++;
    }

    JSONArray categoriesJson(Iterable<Integer> ids) throws JSONException {
        JSONArray array = new JSONArray();
        for (Integer id : ids) {
            JSONObject json = new JSONObject();
            json.put(SharedVars.ID, id);
            json.put(SharedVars.NAME, categories.get(id));
            array.put(json);
        }
        return array;
    }
}
