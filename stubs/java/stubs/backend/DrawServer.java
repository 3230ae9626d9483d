/*
 * STUB (stubs/): replacement for the app's outside backend server, run on this machine. It
 * listens on the address stubs/hosts gives the app's host names (127.0.0.1): port 80 (plain HTTP API of draw-backend.example, app-server.example and
 * drawserver.example), 443 (HTTPS API of drawserver.example, post images and avatars of
 * images.example, post point files of posts-storage.example) and 8443 (the lobby and room
 * websockets, see SocketServer). The host names reach it through stubs/hosts
 * (-Djdk.net.hosts.file); TLS uses stubs/server.p12, whose certificate is res/raw/apacheaws.
 * State lives in memory (Store). Start alone with main(), in-process with start()/stop().
 */
package stubs.backend;

import com.alrera.draw.GZIPCompression;
import com.alrera.draw.SharedVars;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DrawServer {
    static final String KEY_STORE = "stubs/server.p12";
    static final char[] KEY_STORE_PASSWORD = "changeit".toCharArray();
    static final int HTTP_PORT = 80, HTTPS_PORT = 443, SOCKET_PORT = 8443;
    /**
     * Endpoints whose callers need a JSON array even when something fails.
     */
    static final List<String> ARRAY_PATHS = Arrays.asList("/GetFollowers", "/GetBlacklisted", "/GetFollowing", "/GetOnlineUsers",
            "/GetRooms", "/GetStream", "/GetCategoriesForPost", "/GetCategories", "/SearchUsers");

    private static DrawServer running;

    private final Store store = new Store();
    private HttpServer http;
    private HttpsServer https;
    private SocketServer sockets;

    public static void main(String[] args) throws IOException {
        start();
        System.out.println("DrawServer listening on " + InetAddress.getByName("sketch-server.example").getHostAddress() + " ports " + HTTP_PORT + ", " + HTTPS_PORT + " and " + SOCKET_PORT);
    }

    /**
     * Starts the server with empty state; does nothing if it is already running.
     */
    public static synchronized void start() {
        if (running != null) {
            return;
        }
        DrawServer server = new DrawServer();
        try {
            InetAddress loopback = InetAddress.getByName("sketch-server.example");
            SSLContext sslContext = sslContext();
            server.http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 0);
            server.https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 0);
            server.https.setHttpsConfigurator(new HttpsConfigurator(sslContext));
            for (HttpServer httpServer : new HttpServer[]{server.http, server.https}) {
                httpServer.createContext("/", server::handle);
                httpServer.setExecutor(Executors.newCachedThreadPool(runnable -> {
                    Thread thread = new Thread(runnable, "DrawServer-http");
                    thread.setDaemon(true);
                    return thread;
                }));
                httpServer.start();
            }
            server.sockets = new SocketServer(server.store, sslContext, new InetSocketAddress(loopback, SOCKET_PORT));
            server.sockets.startAndWait();
        } catch (Exception e) {
            server.close();
            throw new IllegalStateException("DrawServer could not start", e);
        }
        running = server;
    }

    /**
     * Stops the server; its state is dropped.
     */
    public static synchronized void stop() {
        if (running != null) {
            running.close();
            running = null;
        }
    }

    private void close() {
        if (http != null) {
            http.stop(0);
        }
        if (https != null) {
            https.stop(0);
        }
        if (sockets != null) {
            try {
                sockets.stop(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // Connections whose closing handshake did not end in time are cut, as a server that
            // goes away leaves none open.
            for (org.java_websocket.WebSocket conn : sockets.getConnections()) {
                ((org.java_websocket.WebSocketImpl) conn).closeConnection(org.java_websocket.framing.CloseFrame.ABNORMAL_CLOSE, "server stopped");
            }
        }
    }

    static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEY_STORE)) {
            keyStore.load(in, KEY_STORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        return sslContext;
    }

    /**
     * Every API answer is status 200 (the app treats any error status as a failure), with a
     * number, [] or {} when something is wrong. Only missing files get 404.
     */
    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String contentType = "text/plain; charset=utf-8";
        Object answer;
        try {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            synchronized (store) {
                answer = answer(path, exchange.getRequestHeaders().getFirst("Host"), query);
            }
        } catch (JSONException | IOException | RuntimeException e) {
            e.printStackTrace();
            answer = ARRAY_PATHS.contains(path) ? "[]" : String.valueOf(Store.MISSING);
        }
        byte[] body;
        if (answer instanceof byte[]) {
            body = (byte[]) answer;
            contentType = path.endsWith(".png") ? "image/png" : "application/octet-stream";
        } else {
            body = answer == null ? new byte[0] : String.valueOf(answer).getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf("=");
                if (equals > 0) {
                    String value = pair.substring(equals + 1);
                    try {
                        value = URLDecoder.decode(value, StandardCharsets.UTF_8);
                    } catch (IllegalArgumentException e) {
                        // Values the app sends raw stay as they came.
                    }
                    query.put(pair.substring(0, equals), value);
                }
            }
        }
        return query;
    }

    private Object answer(String path, String host, Map<String, String> query) throws JSONException, IOException {
        String user = query.get("user");
        if (path.startsWith("/posts/")) {
            return postFile(path.substring("/posts/".length()), host);
        } else if (path.startsWith("/avatars/") && path.endsWith(".png")) {
            return avatar(path.substring("/avatars/".length(), path.length() - ".png".length()));
        }
        switch (path) {
            case "/GetName":
                return store.name(user);
            case "/GetFollowers":
                return new JSONArray(store.followers(user));
            case "/GetFollowing":
                return new JSONArray(store.users.containsKey(user) ? store.users.get(user).following : new ArrayList<String>());
            case "/GetBlacklisted":
                return new JSONArray(Store.isAdmin(user) ? store.blacklist : new ArrayList<String>());
            case "/GetOnlineUsers":
                return new JSONArray(sockets.online());
            case "/GetRooms":
                return store.roomsJson(user);
            case "/GetStream":
                return store.stream(query.get("viewer"), Integer.parseInt(query.get("stype")), Integer.parseInt(query.get("indx")),
                        query.get("time"), query.containsKey("cid") ? Integer.parseInt(query.get("cid")) : -1);
            case "/GetCategories":
                return store.categoriesJson(store.categories.keySet());
            case "/GetMemory":
                return new JSONObject().put("max", Store.MAX_POINTS).put("free", Store.MAX_POINTS - store.totalPoints());
            case "/setfiretoken":
                if (!store.authorized(user, query.get("auth"))) {
                    return Store.BAD_AUTH;
                }
                store.user(user).fireToken = query.get("fire");
                return Store.OK;
            default:
                break;
        }
        String uid = query.get("uid");
        if (!store.authorized(uid, query.get("auth5"))) {
            return ARRAY_PATHS.contains(path) ? new JSONArray() : Store.BAD_AUTH;
        }
        Store.Post post = query.containsKey("pname") ? store.post(query.get("pname"))
                : query.containsKey("pid") ? store.post(Integer.parseInt(query.get("pid"))) : null;
        switch (path) {
            case "/GetRoomData":
                return roomData(uid, Integer.parseInt(query.get("rid")), query.get("pmd5"));
            case "/SearchUsers":
                return search(query.get("com"));
            case "/GetComments":
                return post == null ? Store.MISSING : store.commentsJson(post);
            case "/CommentOnPost":
            case "/DeleteComment": {
                int result = path.equals("/CommentOnPost") ? store.comment(post, uid, query.get("com"))
                        : store.deleteComment(post, uid, query.get("comuser"), query.get("time"));
                if (result == Store.OK) {
                    // The open viewer takes the fresh comments from the lobby (what 1).
                    sockets.sendUser(uid, true, store.commentsJson(post).put(SharedVars.WHAT, SharedVars.WHAT_COMMENTS));
                }
                return result;
            }
            case "/StarPost":
                if (post == null) {
                    return Store.MISSING;
                }
                store.star(post, uid, Boolean.parseBoolean(query.get("stared")));
                return Store.OK;
            case "/DeletePost":
                if (!store.mayEdit(post, uid)) {
                    return Store.DENIED;
                }
                store.posts.remove(post);
                sockets.sendUser(null, true, "DP:" + post.name());
                return Store.OK;
            case "/GetCategoriesForPost":
                return post == null ? new JSONArray() : store.categoriesJson(post.categories);
            case "/AddCategory": {
                String name = query.get("name");
                if (name == null || name.trim().isEmpty()) {
                    return Store.MISSING;
                }
                store.addCategory(name.trim());
                return Store.OK;
            }
            case "/SetCategoriesForPost": {
                if (!store.mayEdit(post, uid)) {
                    return Store.DENIED;
                }
                JSONArray ids = new JSONArray(query.get("cids"));
                post.categories.clear();
                for (int i = 0; i < ids.length(); i++) {
                    if (store.categories.containsKey(ids.getInt(i))) {
                        post.categories.add(ids.getInt(i));
                    }
                }
                return Store.OK;
            }
            case "/DeleteCategoryFromPost":
                if (!store.mayEdit(post, uid)) {
                    return Store.DENIED;
                }
                post.categories.remove(Integer.parseInt(query.get("cid")));
                return Store.OK;
            case "/BlockUser":
                store.block(uid, query.get("blkd"), Boolean.parseBoolean(query.get("blk")));
                return Store.OK;
            case "/FollowUser":
                return store.follow(uid, query.get("fuser"), Boolean.parseBoolean(query.get("folg")));
            case "/BlacklistUser": {
                String reported = query.get("rptuid");
                boolean blacklisted = Boolean.parseBoolean(query.get("blacklst"));
                int result = store.blacklist(uid, reported, query.get("com"), blacklisted);
                if (result == Store.OK && blacklisted) {
                    sockets.sendUser(reported, false, SharedVars.BLACKLISTED);
                }
                return result;
            }
            case "/ReportUser":
                store.report(uid, "user " + query.get("rptuid") + ": " + query.get("com"));
                return Store.OK;
            case "/ReportPost":
                store.report(uid, "post " + query.get("rppost") + ": " + query.get("com"));
                return Store.OK;
            case "/Invite": {
                JSONObject json = new JSONObject(query.get("json"));
                return store.invite(uid, json.getInt(SharedVars.ROOM_ID), json.getJSONArray(SharedVars.PEOPLE),
                        json.optString(SharedVars.PASSWORD, null)).isEmpty()
                        ? Store.OK : Store.DENIED;
            }
            default:
                return Store.MISSING;
        }
    }

    /**
     * A protected room needs its password's MD5, unless the user is its owner, an admin, or
     * already inside it.
     */
    private Object roomData(String uid, int rid, String passwordMD5) throws JSONException {
        Store.DrawRoom room = store.rooms.get(rid);
        if (room == null || !store.mayEnter(room, uid)) {
            return Store.DENIED;
        }
        List<String> participants = store.participants(room);
        boolean allowed = room.password == null || room.owner.equals(uid) || Store.isAdmin(uid) || participants.contains(uid)
                || Store.md5(room.password).equalsIgnoreCase(String.valueOf(passwordMD5));
        if (!allowed) {
            return Store.WRONG_PASSWORD;
        }
        JSONObject json = store.roomJson(room, uid);
        json.put(SharedVars.PEOPLE, new JSONArray(participants));
        json.put(SharedVars.POINTS, new JSONArray(room.points));
        return json;
    }

    private JSONArray search(String text) throws JSONException {
        List<String> found = new ArrayList<>();
        String lower = text == null ? "" : text.trim().toLowerCase();
        for (Store.User user : store.users.values()) {
            if (!lower.isEmpty() && (user.uid.equals(text) || user.name != null && user.name.toLowerCase().contains(lower))) {
                found.add(user.uid);
            }
        }
        return store.peopleJson(found);
    }

    /**
     * images.example gives the post's PNG. posts-storage.example gives its points: under the
     * post name the gzip of "[p1, p2]" as uploaded (NetTools.downloadDecompressPoints), with
     * ".json" the text ["p1","p2"] (NetTools.downloadDrawingData).
     */
    private Object postFile(String file, String host) throws IOException {
        Store.Post post = store.post(file.contains(".") ? file.substring(0, file.indexOf(".")) : file);
        if (post == null) {
            return null;
        }
        boolean image = host != null ? host.startsWith("images.") : file.endsWith(".png");
        if (image) {
            return post.png;
        }
        String points = GZIPCompression.decompress(post.pointsData);
        if (points.length() < 2) {
            points = "[]";
        }
        if (file.endsWith(".json")) {
            String inner = points.substring(1, points.length() - 1);
            points = inner.isEmpty() ? "[]" : "[\"" + String.join("\",\"", inner.split(", ")) + "\"]";
            return points.getBytes(StandardCharsets.UTF_8);
        }
        return post.pointsData != null ? post.pointsData : GZIPCompression.compress(points);
    }

    /**
     * A plain square in a colour of the user's own.
     */
    static byte[] avatar(String uid) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int color = uid.hashCode() & 0xFFFFFF;
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, color);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
