package com.alrera.draw;

import android.app.Activity;

import org.java_websocket.client.WebSocketClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Sends JSON commands as text frames over the lobby and room sockets. Each message carries its
 * SharedVars "what" code; every send is skipped if the client is null or not open.
 */
public class JsonMessenger {

    public static void joinRoom(WebSocketClient client, int roomID, String userID, String userName) {
        joinRoom(client, roomID, userID, userName, null);
    }

    /**
     * The password is the plain text typed in the lobby; it is left out when null.
     */
    public static void joinRoom(WebSocketClient client, int roomID, String userID, String userName, String password) {
        try {
            JSONObject json = message(SharedVars.WHAT_JOIN_ROOM);
            json.put(SharedVars.ROOM_ID, roomID);
            json.put(SharedVars.USER_ID, userID);
            json.put(SharedVars.USER_NAME, userName);
            if (password != null) {
                json.put(SharedVars.PASSWORD, password);
            }
            send(client, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The point travels as its data-point string; the server stores it under the sender's plain
     * user id and relays it to the others.
     */
    public static void addPoint(WebSocketClient client, CustomPoint point) {
        try {
            JSONObject json = message(SharedVars.WHAT_ADD_POINT);
            json.put("pt", point.toString());
            send(client, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * removeAll asks to remove every point of baseUid; otherwise the given points are named one
     * by one. The keys are the ones MainActivity reads when the server relays the message.
     */
    public static void removePoints(WebSocketClient client, ArrayList<CustomPoint> points, Activity activity, String baseUid, boolean removeAll) {
        try {
            JSONObject json = message(SharedVars.WHAT_REMOVE_POINTS_REQUEST);
            if (removeAll) {
                json.put(SharedVars.REMOVE_USER_ID, baseUid);
            } else {
                JSONArray array = new JSONArray();
                for (CustomPoint point : points) {
                    JSONObject jsonPoint = new JSONObject();
                    jsonPoint.put("uid", baseUid);
                    jsonPoint.put("x", point.x);
                    jsonPoint.put("y", point.y);
                    jsonPoint.put("color", point.color);
                    jsonPoint.put("strokeWidth", point.strokeWidth);
                    array.put(jsonPoint);
                }
                json.put(SharedVars.POINTS, array);
            }
            send(client, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The answer comes back as binary what 17 with permtype 0 and the same room id.
     */
    public static void doesUserHavePermission(WebSocketClient client, int roomID) {
        try {
            JSONObject json = message(SharedVars.WHAT_PERMISSION_CHECK);
            json.put(SharedVars.ROOM_ID, roomID);
            json.put(SharedVars.PERMISSION_TYPE, SharedVars.PERMISSION_ROOM);
            send(client, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void blockProfile(WebSocketClient client, String userID, boolean block) {
        try {
            JSONObject json = message(SharedVars.WHAT_BLOCK);
            json.put(SharedVars.BLOCKED, userID);
            json.put(SharedVars.BLOCK, block);
            send(client, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public static void sendInvite(WebSocketClient client, int roomID, ArrayList<String> userIDs, String password) {
        try {
            JSONObject json = message(SharedVars.WHAT_INVITE);
            json.put(SharedVars.ROOM_ID, roomID);
            json.put(SharedVars.PEOPLE, new JSONArray(userIDs));
            if (password != null) {
                json.put(SharedVars.PASSWORD, password);
            }
            send(client, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The room id is chosen here and returned at once, so the caller can save a password under
     * it before the server answers.
     */
    public static int addNewRoom(WebSocketClient client, String roomName, boolean anonymous, String password) {
        int roomID = Room.generateRandomRID();
        try {
            JSONObject json = message(SharedVars.WHAT_NEW_ROOM);
            json.put(SharedVars.ROOM_ID, roomID);
            json.put(SharedVars.ROOM_NAME, roomName);
            json.put(SharedVars.ANON, anonymous);
            if (password != null) {
                json.put(SharedVars.PASSWORD, password);
            }
            send(client, json);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return roomID;
    }

    private static JSONObject message(int what) throws JSONException {
        JSONObject json = new JSONObject();
        json.put(SharedVars.WHAT, what);
        return json;
    }

    private static void send(WebSocketClient client, JSONObject json) {
        if (client != null && client.isOpen()) {
            client.send(json.toString());
        }
    }
}
