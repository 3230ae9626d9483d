/*
 * Static helpers that build query-string URLs for the drawing backend, send them, and turn the
 * replies into lists, model objects or integer result codes. Authenticated calls read the "userid"
 * and "auth" entries from the default SharedPreferences, pass the auth value through Tools.MD5,
 * and append both to the query. When those entries are absent, many of them return a failure code
 * or null without sending anything. Text replies come from makeHttpsRequest, makeJsonHttpsRequest
 * or makeHttpRequest, which return the body with a newline after every line, or null on any
 * exception, so callers trim before Integer.parseInt. JSON replies go through JSONParser, and post
 * data is fetched from storage as plain text, gzip bytes or a serialized String array.
 */
package com.alrera.draw;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Universal class for all http requests
 */
public class NetTools {

	/**
	 * Fetches a JSON array over plain HTTP with us appended as given, and copies each element as a
	 * string. On a network or JSON error the trace is printed and an empty list comes back, so an
	 * empty result means either no followers or a failed request.
	 */
	public static ArrayList<String> getFollowers(String us) {
		try {
			JSONArray json = JSONParser.makeHttpRequestForArray("http://draw-backend.example/GetFollowers?user="
					+ us);
			ArrayList<String> followers = new ArrayList<String>();
			for (int i = 0; i < json.length(); i++) {
				followers.add(json.getString(i));
			}
			return followers;
		} catch (NetworkErrorException | JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}

	/**
	 * Same pattern as getFollowers, against the blacklist endpoint. The caller cannot tell an
	 * empty blacklist from a failed request.
	 */
	public static ArrayList<String> getBlacklisted(String us) {
		try {
			JSONArray json = JSONParser.makeHttpRequestForArray("http://draw-backend.example/GetBlacklisted?user="
					+ us);
			ArrayList<String> blacklisted = new ArrayList<String>();
			for (int i = 0; i < json.length(); i++) {
				blacklisted.add(json.getString(i));
			}
			return blacklisted;
		} catch (NetworkErrorException | JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}

	/**
	 * Same pattern as getFollowers, listing the users that us follows.
	 */
	public static ArrayList<String> getFollowing(String us) {
		try {
			JSONArray json = JSONParser.makeHttpRequestForArray("http://draw-backend.example/GetFollowing?user="
					+ us);
			ArrayList<String> following = new ArrayList<String>();
			for (int i = 0; i < json.length(); i++) {
				following.add(json.getString(i));
			}
			return following;
		} catch (NetworkErrorException | JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}

	/**
	 * Same pattern as getFollowers, for the online-users endpoint.
	 */
	public static ArrayList<String> getOnlineUsers(String us) {
		try {
			JSONArray json = JSONParser.makeHttpRequestForArray("http://draw-backend.example/GetOnlineUsers?user="
					+ us);
			ArrayList<String> users = new ArrayList<String>();
			for (int i = 0; i < json.length(); i++) {
				users.add(json.getString(i));
			}
			return users;
		} catch (NetworkErrorException | JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<String>();
	}

	/**
	 * Fetches one room over the configured HTTPS path and maps the reply's keys onto a new
	 * RoomPreview. Returns null when the reply is null or parsing throws.
	 */
	public static RoomPreview getRoomData(SharedPreferences prefs, int roomID, String mdPassword, Context c) {
		try {
			// No null check guards these two values before the URL is built, unlike the profile
			// actions further down.
			String us = prefs.getString("userid", null);
			String auth5 = prefs.getString("auth", null);
			// The pmd5 part is added only when mdPassword is non-null. For example, roomID 7 with
			// no password ends the query at ...&rid=7&auth5=... with no &pmd5.
			JSONObject obj = JSONParser.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "GetRoomData?uid=" + us + "&rid=" + roomID + "&auth5="
					+ Tools.MD5(auth5) + (mdPassword != null ? "&pmd5=" + mdPassword : ""), c);
			if (obj != null) {
				RoomPreview preview = new RoomPreview();
				// Every key is optional. A missing key leaves that RoomPreview field at whatever
				// its constructor set.
				if (obj.has("rid")) {
					preview.setID(obj.getInt("rid"));
				}
				if (obj.has("rname")) {
					preview.setName(obj.getString("rname"));
				}
				if (obj.has("uid")) {
					preview.setOwnerID(obj.getString("uid"));
				}
				if (obj.has("ppl")) {
					JSONArray array = obj.getJSONArray("ppl");
					// The array is sized from the JSON array, so an empty ppl gives a zero-length
					// array, not null.
					String[] arr = new String[array.length()];
					for (int i = 0; i < array.length(); i++) {
						arr[i] = array.getString(i);
					}
					preview.setOnlineUsers(arr);
				}
				if (obj.has("pts")) {
					JSONArray pointsArray = obj.getJSONArray("pts");
					ArrayList<String> points = new ArrayList<String>();
					for (int i = 0; i < pointsArray.length(); i++) {
						points.add(pointsArray.getString(i));
					}
					preview.setPoints(points);
				}
				return preview;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Reached when the reply object is null or a JSONException is thrown partway through, so a
		// half-filled preview is never returned.
		return null;
	}

	/**
	 * Lists rooms over plain HTTP. Each element becomes a Room, with only the keys present
	 * applied; a network or JSON error yields an empty list.
	 */
	public static ArrayList<Room> getRooms(String us) {
		try {
			JSONArray json = JSONParser.makeHttpRequestForArray("http://draw-backend.example/GetRooms?user=" + us);
			ArrayList<Room> rooms = new ArrayList<Room>();
			for (int i = 0; i < json.length(); i++) {
				// getJSONObject throws JSONException when an element is not an object, which
				// abandons the whole list and returns an empty one.
				JSONObject obj = json.getJSONObject(i);

				Room room = new Room();

				if (obj.has("rid")) {
					room.setId(obj.getInt("rid"));
				}
				if (obj.has("rname")) {
					room.setName(obj.getString("rname"));
				}
				if (obj.has("nusers")) {
					room.setNumUsers(obj.getInt("nusers"));
				}
				if (obj.has("haspswd")) {
					room.setPasswordProtected(obj.getBoolean("haspswd"));
				}
				if (obj.has("time")) {
					room.setTimeModified(obj.getString("time"));
				}
				if (obj.has("uid")) {
					room.setOwnerUserID(obj.getString("uid"));
				}
				rooms.add(room);

				// Sorting runs after each add, so the returned list is in the order left by the
				// last Tools.sortRooms call.
				Tools.sortRooms(rooms);
			}
			return rooms;
		} catch (NetworkErrorException | JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<Room>();
	}

	/**
	 * Builds the stream query from the paging and filter arguments. For example, viewer u1,
	 * streamType 2, offset 20, catName null and cid -1 give GetStream?viewer=u1&stype=2&indx=20.
	 */
	public static ArrayList<Drawing> getStream(String viewer, int streamType, int offset, String catName, int cid) {
		try {
			String url = "http://draw-backend.example/GetStream?viewer=" + viewer + "&stype=" + streamType + "&indx="
					+ offset;
			if (catName != null) {
				// catName is sent as the time parameter, exactly as given.
				url += "&time=" + catName;
			}
			// -1 means no category filter. Any other value, including 0, adds &cid.
			if (cid != -1) {
				url += "&cid=" + cid;
			}
			if (Properties.DEBUG)
				Log.d("LLHTTP", url);
			JSONArray json = JSONParser.makeHttpRequestForArray(url);
			ArrayList<Drawing> drawings = new ArrayList<Drawing>();
			for (int i = 0; i < json.length(); i++) {
				// Each element must be a JSON object; JSONParser.getDrawing builds the Drawing
				// from it.
				drawings.add(JSONParser.getDrawing(json.getJSONObject(i)));
			}
			return drawings;
		} catch (NetworkErrorException | JSONException e) {
			e.printStackTrace();
		}
		return new ArrayList<Drawing>();
	}

	/**
	 * Sends a block or unblock for otherUser. Returns the server's integer code, or
	 * RESULT_CODE_FAILED when not logged in, when the reply is null, or when the request or parse
	 * throws.
	 */
	public static int blockProfile(String otherUser, boolean blocked, Context c) {

		int resultCode = SharedVars.RESULT_CODE_FAILED;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);
		if (us != null && auth5 != null) {

			try {
				String result = NetTools.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "BlockUser?uid=" + us + "&blk=" + blocked + "&blkd="
						+ otherUser + "&auth5=" + Tools.MD5(auth5), c);

				if (result != null) {
					// makeHttpsRequest adds a newline after every line, so a body of 1 arrives as
					// "1\n" and must be trimmed before parseInt.
					return Integer.parseInt(result.trim());
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			// Only reached on failure, because a parsed reply returns early, so this always logs
			// the failed code.
			if (Properties.DEBUG)
				Log.d("draw5", "RP RQ:" + resultCode);
		}
		return resultCode;
	}

	/**
	 * Same flow as blockProfile, sending a follow or unfollow flag for otherUser.
	 */
	public static int followProfile(String otherUser, boolean folg, Context c) {

		int resultCode = SharedVars.RESULT_CODE_FAILED;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);
		if (us != null && auth5 != null) {

			try {
				String result = NetTools.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "FollowUser?uid=" + us + "&folg=" + folg + "&fuser="
						+ otherUser + "&auth5=" + Tools.MD5(auth5), c);

				if (result != null) {
					return Integer.parseInt(result.trim());
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			if (Properties.DEBUG)
				Log.d("draw5", "RP RQ:" + resultCode);
		}
		return resultCode;
	}

	/**
	 * 
	 * @param otherUser
	 *            the user that was reported
	 * @param report
	 *            the text for the report
	 * @param blacklist
	 *            whether the user is blacklisted or removed from the blacklist
	 * @param c
	 *            context
	 * @return the result
	 */
	public static int blacklistProfile(String otherUser, String report, boolean blacklist, Context c) {

		// Unlike blockProfile, a parsed reply is stored and falls through, so the single return
		// covers both success and failure.
		int resultCode = SharedVars.RESULT_CODE_FAILED;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);

		if (us != null && auth5 != null) {
			try {
				// report is URL-encoded as UTF-8, so spaces or & in the text cannot split the
				// query; otherUser is appended as given.
				String result = NetTools.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "BlacklistUser?rptuid=" + otherUser + "&uid=" + us
						+ "&com=" + URLEncoder.encode(report, "UTF-8") + "&blacklst=" + blacklist + "&auth5=" + Tools.MD5(auth5), c);
				if (Properties.DEBUG)
					Log.d("draw5", "RP RQ:" + result);

				if (result != null) {
					resultCode = Integer.parseInt(result.trim());
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return resultCode;

	}

	/**
	 * This gets comments for a post
	 * 
	 * @param name
	 *            the drawing that was commented on
	 * @param c
	 *            context
	 * @return the comments, or null if they could not be loaded
	 */
	public static Comments getComments(String name, Context c) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String auth5 = prefs.getString("auth", null);
		String us = prefs.getString("userid", null);
		// us is null if the user is not logged in
		if (auth5 != null) {

			// Only auth is required. With no stored userid the query carries uid=null, because
			// Java concatenates a null reference as the text null.
			JSONObject json = JSONParser.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "GetComments?uid=" + us
					+ "&pname=" + name + "&auth5=" + Tools.MD5(auth5), c);
			if (json == null)
				return null;
			// JSONParser.getComments turns the reply object into the returned Comments.
			return JSONParser.getComments(json);
		}

		return null;
	}

	/**
	 * Returns the reply's integer code. It returns RESULT_CODE_FAILED when no auth is stored, the
	 * reply is null or UTF-8 encoding fails. A non-numeric reply raises NumberFormatException to
	 * the caller, since only the encoding exception is caught.
	 */
	public static int addCategory(Context c, String name) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String auth5 = prefs.getString("auth", null);
		String us = prefs.getString("userid", null);
		// us is null if the user is not logged in
		if (auth5 != null) {

			try {
				String link = Properties.HOMEPAGE_SECURE + "AddCategory?uid=" + us + "&auth5=" + Tools.MD5(auth5) + "&name="
						+ URLEncoder.encode(name, "UTF-8");
				if (Properties.DEBUG)
					Log.d("draw5", link);
				String result = NetTools.makeHttpsRequest(link, c);
				if (result != null)
					return Integer.parseInt(result.trim());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return SharedVars.RESULT_CODE_FAILED;
		}
		return SharedVars.RESULT_CODE_FAILED;
	}

	/**
	 * No checked exception arises here, so there is no try block. A non-numeric reply's
	 * NumberFormatException reaches the caller.
	 */
	public static int deleteCategoryForPost(Context c, int postID, int categoryID) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String auth5 = prefs.getString("auth", null);
		String us = prefs.getString("userid", null);
		// us is null if the user is not logged in
		if (auth5 != null) {

			String link = Properties.HOMEPAGE_SECURE + "DeleteCategoryFromPost?uid=" + us + "&auth5=" + Tools.MD5(auth5) + "&pid=" + postID
					+ "&cid=" + categoryID;
			if (Properties.DEBUG)
				Log.d("draw5", link);
			String result = NetTools.makeHttpsRequest(link, c);
			if (result != null)
				return Integer.parseInt(result.trim());
			return SharedVars.RESULT_CODE_FAILED;
		}
		return SharedVars.RESULT_CODE_FAILED;
	}

	public static int setCategoriesForPost(Context c, int postID, ArrayList<Category> categoryID) {
		// Category objects are reduced to their ids and serialized as a JSON array. For example,
		// ids 3 and 8 become [3,8], which UTF-8 URL encoding turns into %5B3%2C8%5D for cids.
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (Category cc : categoryID) {
			ids.add(cc.getId());
		}
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String auth5 = prefs.getString("auth", null);
		String us = prefs.getString("userid", null);

		JSONArray array = new JSONArray(ids);

		// us is null if the user is not logged in
		if (auth5 != null) {
			try {
				String link = Properties.HOMEPAGE_SECURE + "SetCategoriesForPost?uid=" + us + "&auth5=" + Tools.MD5(auth5) + "&pid=" + postID
						+ "&cids=" + URLEncoder.encode(array.toString(), "UTF-8");
				if (Properties.DEBUG)
					Log.d("draw5", link);
				String result = NetTools.makeHttpsRequest(link, c);
				if (result != null)
					return Integer.parseInt(result.trim());
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			return SharedVars.RESULT_CODE_FAILED;
		}
		return SharedVars.RESULT_CODE_FAILED;
	}

	/**
	 * Returns null, not an empty list, when auth is missing or no array comes back. A
	 * NetworkErrorException is printed and treated like a null reply.
	 */
	public static ArrayList<Category> getCategoriesForPost(Context c, int postID) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String auth5 = prefs.getString("auth", null);
		String us = prefs.getString("userid", null);
		// us is null if the user is not logged in
		if (auth5 != null) {

			JSONArray json = null;
			try {
				json = JSONParser.makeHttpsRequestForArray(Properties.HOMEPAGE_SECURE + "GetCategoriesForPost?uid="
						+ us + "&auth5=" + Tools.MD5(auth5) + "&pid=" + postID, c);
			} catch (NetworkErrorException e) {
				e.printStackTrace();
			}
			if (json == null)
				return null;
			return JSONParser.getCategories(json);
		}
		return null;
	}

	/**
	 * Same as getCategoriesForPost without a post id, except that every exception from the request
	 * is caught, not only NetworkErrorException.
	 */
	public static ArrayList<Category> getCategories(Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String auth5 = prefs.getString("auth", null);
		String us = prefs.getString("userid", null);
		// us is null if the user is not logged in
		if (auth5 != null) {

			JSONArray json = null;
			try {
				json = JSONParser.makeHttpsRequestForArray(Properties.HOMEPAGE_SECURE + "GetCategories?uid=" + us + "&auth5="
						+ Tools.MD5(auth5), c);
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (json == null)
				return null;
			return JSONParser.getCategories(json);
		}
		return null;
	}

	/**
	 * 
	 * 
	 * @param post
	 *            the post to star or unstar
	 * @param starred
	 *            whether the post is stared or unstared
	 * @param c
	 *            context
	 * @return the result
	 */
	public static int starPost(String post, boolean starred, Context c) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String auth5 = prefs.getString("auth", null);
		String us = prefs.getString("userid", null);
		// Missing auth gives RESULT_CODE_MISSING_PARAM, while a null reply gives
		// RESULT_CODE_FAILED, so callers can tell the two cases apart.
		if (auth5 != null) {
			String res = NetTools.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "StarPost?uid=" + us + "&pname=" + post + "&stared="
					+ starred + "&auth5=" + Tools.MD5(auth5), c);
			return res == null ? SharedVars.RESULT_CODE_FAILED : Integer.parseInt(res.trim());
		}
		return SharedVars.RESULT_CODE_MISSING_PARAM;
	}

	/**
	 * Takes the user id from the caller instead of preferences and sends no auth value. A null id
	 * returns null without a request; any exception is printed and also yields null.
	 */
	public static JSONObject getMemory(String us, Context c) {
		if (us != null) {
			try {
				JSONObject json = JSONParser.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "GetMemory?uid=" + us, c);
				if (Properties.DEBUG)
					Log.d("ddd", "mem:" + json.toString());
				return json;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Searches users by text and returns the raw JSON array. It returns null when not logged in or
	 * when the request or encoding throws.
	 */
	public static JSONArray searchProfiles(String user, Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);
		if (us != null && auth5 != null) {

			try {
				// The search text goes in the com parameter, URL-encoded as UTF-8, while uid and
				// auth5 are appended as they are.
				return JSONParser.makeHttpsRequestForArray(
						Properties.HOMEPAGE_SECURE + "SearchUsers?uid=" + us + "&com=" + URLEncoder.encode(user, "UTF-8") + "&auth5="
								+ Tools.MD5(auth5), c);
			}

			catch (Exception e) {

				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Same flow as blockProfile. The report text is URL-encoded into com, and otherUser is sent as
	 * rptuid.
	 */
	public static int reportProfile(String otherUser, String report, Context c) {

		int resultCode = SharedVars.RESULT_CODE_FAILED;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);
		if (us != null && auth5 != null) {

			try {
				String result = NetTools.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "ReportUser?rptuid=" + otherUser + "&uid=" + us + "&com="
						+ URLEncoder.encode(report, "UTF-8") + "&auth5=" + Tools.MD5(auth5), c);

				if (result != null) {
					return Integer.parseInt(result.trim());
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			if (Properties.DEBUG)
				Log.d("draw5", "RP RQ:" + resultCode);
		}
		return resultCode;

	}

	/**
	 * Deletes a post by name. Returns the parsed code, or RESULT_CODE_FAILED when not logged in or
	 * on any failure.
	 */
	public static int deletePost(String nameOfDrawing, Context c) {
		int resultCode = SharedVars.RESULT_CODE_FAILED;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);

		if (us != null && auth5 != null) {
			try {
				String result = NetTools.makeHttpsRequest(
						Properties.HOMEPAGE_SECURE + "DeletePost?uid=" + us + "&pname=" + nameOfDrawing + "&auth5=" + Tools.MD5(auth5), c);
				// A null reply makes result.trim() throw, and the catch turns that into
				// RESULT_CODE_FAILED like any other failure.
				return Integer.parseInt(result.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (Properties.DEBUG)
				Log.d("draw5", "RP DP:" + resultCode);
		}
		return resultCode;
	}

	/**
	 * The comment to remove is identified by the post name, the commenter id and its time value,
	 * all appended as given. A null reply fails through the catch, as in deletePost.
	 */
	public static int deleteComment(String nameOfDrawing, String time, String comuser, Context c) {

		int resultCode = SharedVars.RESULT_CODE_FAILED;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);
		if (us != null && auth5 != null) {
			try {
				String result = NetTools.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "DeleteComment?pname=" + nameOfDrawing + "&uid=" + us
						+ "&comuser=" + comuser + "&time=" + time + "&auth5=" + Tools.MD5(auth5), c);
				return Integer.parseInt(result.trim());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (Properties.DEBUG)
				Log.d("draw5", "RP RQ:" + resultCode);
		}
		return resultCode;
	}

	/**
	 * Posts comment text on the drawing name. The text is URL-encoded; the post name and user id
	 * are not.
	 */
	public static int comment(String name, String comment, Context c) {

		int resultCode = SharedVars.RESULT_CODE_FAILED;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);
		if (us != null && auth5 != null) {
			try {

				String result = NetTools.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "CommentOnPost?pname=" + name + "&uid=" + us + "&com="
						+ URLEncoder.encode(comment, "UTF-8") + "&auth5=" + Tools.MD5(auth5), c);
				if (result != null) {
					return Integer.parseInt(result.trim());
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			if (Properties.DEBUG)
				Log.d("draw5", "RP RQ:" + resultCode);
		}
		return resultCode;
	}

	/**
	 * Packs the room id, invitee list and optional password into one JSON object and sends it
	 * through makeJsonHttpsRequest, which adds uid and auth itself. If building the object throws,
	 * the request is still sent with the keys put so far.
	 */
	public static int invite(int room, Context c, ArrayList<String> users, String password) {
		JSONObject obj = new JSONObject();
		try {
			if (password != null)
				obj.put("pass", password);

			obj.put("rid", room);
			obj.put("ppl", new JSONArray(users));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		String out = makeJsonHttpsRequest(Properties.HOMEPAGE_SECURE + "Invite", obj, c);
		// A null reply maps to RESULT_CODE_FAILED; otherwise the trimmed body must parse as an
		// integer.
		return out == null ? SharedVars.RESULT_CODE_FAILED : Integer.parseInt(out.trim());
	}

	/**
	 * Same flow as reportProfile, naming the post in rppost instead of a user.
	 */
	public static int reportPost(String post, String report, Context c) {

		int resultCode = SharedVars.RESULT_CODE_FAILED;

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);
		if (us != null && auth5 != null) {

			try {

				String result = NetTools.makeHttpsRequest(Properties.HOMEPAGE_SECURE + "ReportPost?rppost=" + post + "&uid=" + us + "&com="
						+ URLEncoder.encode(report, "UTF-8") + "&auth5=" + Tools.MD5(auth5), c);

				if (result != null) {
					return Integer.parseInt(result.trim());
				}

			} catch (Exception e) {

				e.printStackTrace();
			}
			if (Properties.DEBUG)
				Log.d("draw5", "RP RQ:" + resultCode);
		}
		return resultCode;
	}

	/**
	 * Sends the push token when a user and token are present; otherwise it stores the token in
	 * preferences.
	 */
	public static void setFireBaseToken(String fcmToken, Context c) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
		// Cleared first, so after this call the key holds a value only when the else branch stores
		// one.
		prefs.edit().remove("firetoken").apply();
		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);
		if (us != null && auth5 != null && fcmToken != null) {
			// The result is only logged; the token is not kept on failure.
			String result = makeHttpsRequest(Properties.HOMEPAGE_SECURE + "setfiretoken?auth=" + Tools.MD5(auth5) + "&fire=" + fcmToken
					+ "&user=" + us, c);
			if (Properties.DEBUG)
				Log.d("FMS", "setfiretoken result:" + result);
		} else {
			// keep the token until the user is logged in
			if (Properties.DEBUG)
				Log.d("FMS", "Save token:" + fcmToken);
			// Kept under firetoken when no logged-in user or no token is available for sending.
			prefs.edit().putString("firetoken", fcmToken).apply();
		}
	}

	/**
	 * Reads a post file as text and splits it into fields. Returns null when the download fails.
	 */
	public static String[] downloadDrawingData(String fileName) {
		String data = makeHttpRequest("https://posts-storage.example/posts/" + fileName);

		if (data != null) {
			// makeHttpRequest ends the body with a newline, so substring(1, length-1) drops the
			// leading bracket and that newline. For example, ["a","b"] plus a newline becomes
			// "a","b"], which splits on "," into "a and b"]. The loop below strips the quotes and
			// brackets, leaving a and b.
			String[] result = Arrays.asList(data.substring(1, data.length() - 1).split("\",\"")).toArray(new String[0]);
			for (int i = 0; i < result.length; i++) {
				result[i] = result[i].replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "");
			}
			return result;
		}
		return null;
	}

	/**
	 * Reads the whole resource into memory in 4096-byte chunks.
	 */
	public static byte[] downloadUrl(URL toDownload) {
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[4096];
			int bytesRead;
			InputStream stream = toDownload.openStream();

			// read returns -1 at end of stream and at least one byte otherwise for a non-empty
			// buffer, so the > 0 test ends the loop only at end of stream.
			while ((bytesRead = stream.read(chunk)) > 0) {
				outputStream.write(chunk, 0, bytesRead);
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Returns null, not a partial array, on any IOException.
			return null;
		}

		return outputStream.toByteArray();
	}

	/**
	 * Downloads gzip bytes, decompresses them to text and splits that into point strings for a
	 * PointsArray.
	 */
	public static PointsArray downloadDecompressPoints(String fileName) {
		String data = null;
		try {
			// MalformedURLException from new URL is an IOException, so it lands in this catch and
			// data stays null.
			data = GZIPCompression.decompress(downloadUrl(new URL("https://posts-storage.example/posts/" + fileName)));
		} catch (IOException e) {
			e.printStackTrace();
		}
		PointsArray pa = new PointsArray();
		// Null or empty data returns null. Otherwise a PointsArray is returned even if
		// setStringPointData throws.
		if (data != null && data.length() > 0) {
			// For data [1, 2, 3], trimming the ends gives 1, 2, 3, and splitting on comma-space
			// gives 1, 2 and 3. The replaceAll calls strip any quotes or brackets left inside the
			// elements.
			String[] result = Arrays.asList(data.substring(1, data.length() - 1).split(", ")).toArray(new String[0]);
			for (int i = 0; i < result.length; i++) {
				result[i] = result[i].replaceAll("\"", "").replaceAll("\\[", "").replaceAll("\\]", "");
			}
			try {
				pa.setStringPointData(new ArrayList<String>(Arrays.asList(result)));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return pa;
		}
		return null;
	}

	/**
	 * Fetches a serialized String array over a plain connection. Any failure yields null.
	 */
	static String[] downloadStringArray(String address) {
		try {
			URL url = new URL(address);
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			// Deserializes through the filtered stream, so only String and String[] class
			// descriptors resolve.
			ObjectInputStream ois = stringArrayInputStream(inputStream);
			// A rejected class, an IO error or an object that is not a String[] all land in the
			// catch and return null.
			return (String[]) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Wraps the stream in an ObjectInputStream whose resolveClass throws InvalidClassException for
	 * any class descriptor other than String[] or String, before that class is loaded.
	 */
	private static ObjectInputStream stringArrayInputStream(InputStream in) throws IOException {
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				String name = desc.getName();
				// These are binary names: String[] is [Ljava.lang.String; and String is
				// java.lang.String.
				if (!name.equals(String[].class.getName()) && !name.equals(String.class.getName())) {
					throw new InvalidClassException(name, "Unexpected class in stream");
				}
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * A static method for sending http requests with a json object within the
	 * request
	 * 
	 * @param link
	 *            url representing the json command
	 * @param json
	 *            the json object sent with the request
	 * @param c
	 *            context
	 * @return the response
	 */
	static String makeJsonHttpsRequest(String link, JSONObject json, Context c) {

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);

		String us = prefs.getString("userid", null);
		String auth5 = prefs.getString("auth", null);

		if (c != null) {
			auth5 = Tools.MD5(auth5);
		}

		try {

			// The JSON body is URL-encoded into the json parameter, so {"rid":5} becomes
			// %7B%22rid%22%3A5%7D. uid and auth5 follow without encoding.
			String fullLink = link + "?json=" + URLEncoder.encode(json.toString(), "UTF-8") + "&uid=" + us + "&auth5=" + auth5;
			if (Properties.DEBUG) {
				Log.d("draw5", fullLink);
			}
			URL url = new URL(fullLink);
			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			// TLS uses the socket factory from Tools.getHTTPSSSLcontext, and host checks use
			// JSONParser.CustomHostnameVerifier instead of the platform defaults.
			urlConnection.setSSLSocketFactory(Tools.getHTTPSSSLcontext(c).getSocketFactory());
			urlConnection.setHostnameVerifier(new JSONParser.CustomHostnameVerifier());

			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			StringBuilder total = new StringBuilder();
			// Every line, including the last, gets a newline appended, so callers trim before
			// parsing numbers.
			while ((line = bufferedReader.readLine()) != null) {
				total.append(line).append('\n');
			}

			urlConnection.disconnect();
			return total.toString();
		} catch (Exception e) {

			// Every failure, from building the URL to reading the body, yields null, which callers
			// treat as a failed request.
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends a GET to link with the same TLS setup as makeJsonHttpsRequest. Returns the body with a
	 * newline after each line, or null on any exception.
	 */
	static String makeHttpsRequest(String link, Context c) {
		try {
			URL url = new URL(link);

			HttpsURLConnection urlConnection = (HttpsURLConnection) url.openConnection();

			urlConnection.setSSLSocketFactory(Tools.getHTTPSSSLcontext(c).getSocketFactory());
			urlConnection.setHostnameVerifier(new JSONParser.CustomHostnameVerifier());
			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			StringBuffer total = new StringBuffer();
			while ((line = bufferedReader.readLine()) != null) {
				total.append(line + "\n");
			}
			urlConnection.disconnect();
			return total.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Sends a GET with the platform's default connection settings. Returns the newline-joined
	 * body, or null on any exception.
	 */
	static String makeHttpRequest(String link) {

		try {
			URL url = new URL(link);

			// For an https link, openConnection returns an HttpsURLConnection, which is a
			// subclass, so this cast still holds and platform TLS defaults apply, as in
			// downloadDrawingData.
			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String line = "";
			StringBuffer total = new StringBuffer();
			while ((line = bufferedReader.readLine()) != null) {
				total.append(line + "\n");
			}
			urlConnection.disconnect();

			return total.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Accepts only the host configured in Properties.HOST
	 */
	public static class CustomHostnameVerifier implements X509HostnameVerifier {

		/**
		 * Returns false instead of throwing. The result depends only on the host string matched
		 * against Properties.HOST with String.equals, so a difference in case or an extra
		 * subdomain gives false.
		 */
		@Override
		public boolean verify(String host, SSLSession session) {
			HttpsURLConnection.getDefaultHostnameVerifier();

			if (Properties.DEBUG) {
				Log.d("draw55", host);
			}
			if (host.equals(Properties.HOST)) {
				return true;
			} else {
				return false;
			}
		}

		/**
		 * This overload reports a mismatch by throwing SSLException rather than returning a value,
		 * following the X509HostnameVerifier contract.
		 */
		@Override
		public void verify(String host, SSLSocket ssl) throws IOException {
			if (Properties.DEBUG) {
				Log.d("draw55", host);
			}
			if (!host.equals(Properties.HOST)) {
				throw new SSLException("Host doesn't match");
			}

		}

		/**
		 * Applies the same exact-match rule as the other overloads, with a mismatch reported as
		 * SSLException.
		 */
		@Override
		public void verify(String host, X509Certificate cert) throws SSLException {
			if (Properties.DEBUG) {
				Log.d("draw55", host);
			}
			if (!host.equals(Properties.HOST)) {
				throw new SSLException("Host doesn't match");
			}
		}

		/**
		 * As in the other overloads, the decision compares host alone against Properties.HOST.
		 */
		@Override
		public void verify(String host, String[] cns, String[] subjectAlts) throws SSLException {
			if (Properties.DEBUG) {
				Log.d("draw55", host);
			}
			if (!host.equals(Properties.HOST)) {
				throw new SSLException("Host doesn't match");
			}

		}

	}
}
