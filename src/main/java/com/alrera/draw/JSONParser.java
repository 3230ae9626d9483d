/*
 * Fetches JSON from a URL over HTTP or HTTPS and maps parsed JSON into the app's model objects.
 * All four request methods follow the same path: open the connection, read the whole body line by
 * line, then parse it as a JSONObject or a JSONArray, giving null and a debug log when parsing
 * fails. The HTTPS variants first install the socket factory from Tools.getHTTPSSSLcontext and the
 * nested verifier, which pins the host to Properties.HOST. The object variants swallow I/O errors
 * and return null, while the array variants turn an IOException into NetworkErrorException. The
 * mapping methods read optional keys, and getDrawing reuses getPerson on the same object.
 */
package com.alrera.draw;

import android.accounts.NetworkErrorException;
import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.ssl.StrictHostnameVerifier;
import org.apache.http.conn.ssl.X509HostnameVerifier;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONParser {

	/**
	 * Returns null for a malformed URL, an I/O failure or a body that is not a JSON object, so a
	 * caller cannot tell these cases apart. Because the return sits inside try, finally still
	 * disconnects and closes the reader before the value reaches the caller.
	 */
	static JSONObject makeHttpRequest(String url) {
		JSONObject jObj = null;
		String json = "";
		InputStream is = null;
		BufferedReader reader = null;
		HttpURLConnection con = null;
		URL url_ = null;
		
		try {
			url_ = new URL(url);
			con = (HttpURLConnection) url_.openConnection();
			// An HTTP error status such as 404 makes getInputStream throw, so that response ends
			// in the IOException branch rather than being parsed.
			con.connect();
			is = con.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			// readLine drops line terminators, so a newline is appended to keep tokens on adjacent
			// lines apart; the lines "{\"a\":1" and "}" become "{\"a\":1\n}".
			while ((line = reader.readLine()) != null) {
				buffer.append(line + "\n");
			}
			json = buffer.toString();

			// try parse the string to a JSON object
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				// The full response body is logged only when Properties.DEBUG is set.
				if(Properties.DEBUG)Log.e("draw", "Error parsing data: " + json + "   " + e.toString()+" FOR: "+url);
			}

			// return JSON object
			return jObj;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		// Reached only after one of the caught exceptions above.
		return null;
	}
	
	/**
	 * Unlike makeHttpRequest, an I/O failure is rethrown as NetworkErrorException, so null here
	 * means a malformed URL or a body that is not a JSON array.
	 */
	public static JSONArray makeHttpRequestForArray(String url) throws NetworkErrorException {
		JSONArray jArr = null;
		String json = "";
		InputStream is = null;
		BufferedReader reader = null;
		HttpURLConnection con = null;
		URL url_ = null;
		
		try {
			url_ = new URL(url);
			if(Properties.DEBUG)Log.d("draw5", url);
			con = (HttpURLConnection) url_.openConnection();
			con.connect();
			is = con.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) {
				buffer.append(line + "\n");
				Log.d("tte", line);
			}
			json = buffer.toString();

			// try parse the string to a JSON array
			try {
				jArr = new JSONArray(json);
			} catch (JSONException e) {
				if(Properties.DEBUG)Log.e("draw", "Error parsing data " + e.toString()+" FOR: "+url);
			}

			// Closes the raw stream before returning; the reader wrapping it is closed again in
			// finally.
			is.close();
			// return JSON array
			return jArr;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			// finally still runs before this exception leaves the method, so the connection is
			// released either way.
			throw new NetworkErrorException();
		} finally {
			if (con != null) {
				con.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/**
	 * An http URL yields a connection that is not an HttpsURLConnection, so the cast throws
	 * ClassCastException, which none of the catch blocks handle and which reaches the caller.
	 */
	static JSONObject makeHttpsRequest(String url, Context ctx) {
		JSONObject jObj = null;
		String json = "";
		InputStream is = null;
		BufferedReader reader = null;
		HttpsURLConnection con = null;
		URL url_ = null;

		try {
			url_ = new URL(url);
			con = (HttpsURLConnection) url_.openConnection();
			
			// Both the socket factory and the verifier must be set before connect, because the TLS
			// handshake happens during connect.
			con.setSSLSocketFactory(Tools.getHTTPSSSLcontext(ctx).getSocketFactory());
			con.setHostnameVerifier(new CustomHostnameVerifier());
			
			con.connect();
			is = con.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			StringBuilder sb = new StringBuilder();
			String line = null;
			while ((line = reader.readLine()) != null) {
				sb.append(line + "\n");
			}
			json = sb.toString();

			// try parse the string to a JSON object
			try {
				jObj = new JSONObject(json);
			} catch (JSONException e) {
				if (Properties.DEBUG)Log.e("draw", "Error parsing data: " + json + "   " + e.toString()+" FOR: "+url);
			}
			is.close();
			// return JSON object
			return jObj;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (con != null) {
				con.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/**
	 * Accepts a host only when it equals Properties.HOST exactly, case included, and the server's
	 * certificate is issued for that host (checked by StrictHostnameVerifier).
	 */
	public static class CustomHostnameVerifier implements X509HostnameVerifier {
	    
	    @Override
	    public boolean verify(String hostname, SSLSession session) {
	    	HttpsURLConnection.getDefaultHostnameVerifier();
	        if (Properties.DEBUG)Log.d("draw55", "JSONParser" + hostname);
	        // The && short-circuits, so the certificate check runs only when the name already
	        // matches; returning false makes the connection fail during the handshake.
	        return hostname.equals(Properties.HOST) && new StrictHostnameVerifier().verify(hostname, session);
	    }

		@Override
		public void verify(String host, SSLSocket ssl) throws IOException {
			if (Properties.DEBUG)Log.d("draw55", "JSONParser" + host);
			// These overloads return nothing, so they reject a host by throwing, not by returning
			// false.
			if (!host.equals(Properties.HOST))
				throw new SSLException("Host doesn't match");
			new StrictHostnameVerifier().verify(host, ssl);
		}

		@Override
		public void verify(String host, X509Certificate cert) throws SSLException {
			if (!host.equals(Properties.HOST))
				throw new SSLException("Host doesn't match");
			new StrictHostnameVerifier().verify(host, cert);
		}

		@Override
		public void verify(String host, String[] cns, String[] subjectAlts)
				throws SSLException {
			if (!host.equals(Properties.HOST))
				throw new SSLException("Host doesn't match");
			new StrictHostnameVerifier().verify(host, cns, subjectAlts);
		}
	}
	
	/**
	 * The HTTPS counterpart of makeHttpRequestForArray, with the same null and exception rules and
	 * the same pinning as makeHttpsRequest.
	 */
	public static JSONArray makeHttpsRequestForArray(String url, Context ctx) throws NetworkErrorException {
		JSONArray jArr = null;
		String json = "";
		InputStream is = null;
		BufferedReader reader = null;
		HttpsURLConnection con = null; 
		URL url_ = null;

		try {
			url_ = new URL(url);
			con = (HttpsURLConnection) url_.openConnection();
			
			con.setSSLSocketFactory(Tools.getHTTPSSSLcontext(ctx).getSocketFactory());
			con.setHostnameVerifier(new CustomHostnameVerifier());
			
			con.connect();
			is = con.getInputStream();
			reader = new BufferedReader(new InputStreamReader(is));
			StringBuffer buffer = new StringBuffer();
			String line = "";
			while ((line = reader.readLine()) != null) {
				buffer.append(line + "\n");
				Log.d("tte", line);
			}
			json = buffer.toString();

			// try parse the string to a JSON array
			try {
				jArr = new JSONArray(json);
			} catch (JSONException e) {
				if(Properties.DEBUG)Log.e("draw", "Error parsing data " + e.toString()+" FOR: "+url);
			}

			// return JSON array
			return jArr;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			throw new NetworkErrorException();
		} finally {
			if (con != null) {
				con.disconnect();
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return null;
	}
	
	/**
	 * Every key is optional, and an absent key leaves that Drawing field at its default. A present
	 * key of the wrong type throws JSONException, so {"pid":"abc"} makes the whole method return
	 * null.
	 */
	public static Drawing getDrawing(JSONObject obj){
		try {
			Drawing dr = new Drawing();
			if (obj.has("pid"))
				dr.setID(obj.getInt("pid"));
			
			if (obj.has("time"))
				dr.setTime(obj.getString("time"));
			
			if (obj.has("indx"))
				dr.index = obj.getInt("indx");
			
			if (obj.has("vprof"))
				dr.setForViewProfileActivity(obj.getBoolean("vprof"));
			
			if (obj.has("dnew"))
				dr.setNewDrawing(obj.getBoolean("dnew"));
			
			if (obj.has("ncom"))
				dr.setNumComments(obj.getInt("ncom"));
			
			if (obj.has("nstars"))
				dr.setNumStars(obj.getInt("nstars"));
			
			if (obj.has("stared"))
				dr.setStared(obj.getBoolean("stared"));
			
			if (obj.has("cont"))
				dr.setContributors(obj.getString("cont"));
			
			if (obj.has("stype"))
				dr.setStreamType((short)obj.getInt("stype"));
			
			// The person fields uid, uname and pimg are read from this same top-level object, and
			// the person is attached only when getUserID() returns non-null.
			SimplePerson p = getPerson(obj);
			if (p.getUserID()!=null) dr.setPerson(p);
			
			return dr;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * The top-level "time" and "uid" keys are optional, but each entry in "coms" needs "time",
	 * "uid" and "com", and each entry in "ppl" needs "uname" and "uid". One missing key makes the
	 * whole result null.
	 */
	public static Comments getComments(JSONObject obj){
		Comments c = new Comments();
		try {
			if (obj.has("time"))
				c.setTime(obj.getString("time"));
			
			if (obj.has("uid"))
				c.setUserId(obj.getString("uid"));
			
			if (obj.has("coms")) {
				ArrayList<Comments.Comment> arr = new ArrayList<Comments.Comment>();
				JSONArray cArr = obj.getJSONArray("coms");
				
				for (int i = 0; i<cArr.length(); i++) {
					// Comment is an inner class, so it needs an enclosing Comments instance; a
					// fresh one is created for this purpose instead of using c.
					Comments.Comment com = new Comments().new Comment();
					JSONObject comObj = cArr.getJSONObject(i);
					com.setTime(comObj.getString("time"));
					com.setUserId(comObj.getString("uid"));
					com.setComment(comObj.getString("com"));
					arr.add(com);
				}
				c.setComments(arr);
			}
			
			if (obj.has("ppl")) {
				ArrayList<SimplePerson> arr = new ArrayList<SimplePerson>();
				JSONArray cArr = obj.getJSONArray("ppl");
				
				for (int i = 0; i<cArr.length(); i++) {
					SimplePerson person = new SimplePerson();
					JSONObject comObj = cArr.getJSONObject(i);
					person.setName(comObj.getString("uname"));
					person.setUserID(comObj.getString("uid"));
					arr.add(person);
				}
				c.setPeople(arr);
			}
			
			return c;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * An empty array gives an empty list, but any entry lacking "id" or "name" gives null rather
	 * than a partial list.
	 */
	public static ArrayList<Category> getCategories(JSONArray arr){
		ArrayList<Category> cats = new ArrayList<Category>();
		try {
			for (int i = 0; i<arr.length(); i++) {
				JSONObject obj = arr.getJSONObject(i);
				cats.add(new Category(obj.getInt("id"), obj.getString("name")));
			}
			
			return cats;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Never returns null; on a JSONException it returns the person with whatever fields were set
	 * before the failing key.
	 */
	public static SimplePerson getPerson(JSONObject obj){
		SimplePerson person = new SimplePerson();
		try {
			if (obj.has("uid"))
				person.setUserID(obj.getString("uid"));
			
			if (obj.has("uname"))
				person.setName(obj.getString("uname"));
			
			if (obj.has("pimg"))
				person.setAvatarURL(obj.getString("pimg"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return person;
	}
	
}
