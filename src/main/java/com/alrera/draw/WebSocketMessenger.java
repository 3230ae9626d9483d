/*
 * Formats drawing and room commands as comma-separated text and sends them over a WebSocketClient.
 * Every method first checks isClientReady, so nothing is sent when the client is null or not open.
 * Joining uses a "J:" prefix, plain points have no prefix, text points use "txt:", cut points
 * "cut:", and the version code "V:".
 */
package com.alrera.draw;

import org.java_websocket.client.WebSocketClient;

public class WebSocketMessenger{
	public static void joinRoom(WebSocketClient client, int roomID, String userID, String password){
		if(isClientReady(client)){
			client.send("J:"+roomID+","+userID+","+password);
		}
	}

	public static void joinRoom(WebSocketClient client, int roomID, String userID, String auth5, String password){
		if(isClientReady(client)){
			client.send("J:"+roomID+","+userID+","+auth5+","+password);
		}
	}

	public static void addPoint(WebSocketClient client, int x, int y, int color, int weight){
		if(isClientReady(client)){
			// A plain point carries no prefix, e.g. x 10, y 20, color -16777216, weight 5 sends
			// "10,20,-16777216,5".
			client.send(x+","+y+","+color+","+weight);
		}
	}

	public static void addTextPoint(WebSocketClient client, int x, int y, int color, int weight, String text, boolean bold){
		if(isClientReady(client)){
			// The text goes through Tools.encodeBase64 before it is joined with the other fields;
			// bold is sent as "true" or "false".
			client.send("txt:"+x+","+y+","+color+","+weight+","+Tools.encodeBase64(text)+","+bold);
		}
	}
	
	/**
	 * cut takes priority over text: a point with cut set is sent as "cut:" even when text is
	 * non-null; otherwise non-null text selects "txt:".
	 */
	public static void addPoint(WebSocketClient client, CustomPoint point){
		if(isClientReady(client)){
			if(point.cut){
				addCutPoint(client, point.x, point.y, point.color, point.strokeWidth);
			}else{
				if(point.text != null){
					addTextPoint(client, point.x, point.y, point.color, point.strokeWidth, point.text, point.bold);
				}else{
					addPoint(client, point.x, point.y, point.color, point.strokeWidth);
				}
			}
		}
	}
	
	public static void addCutPoint(WebSocketClient client, int x, int y, int color, int weight){
		if(isClientReady(client)){
			client.send("cut:"+x+","+y+","+color+","+weight);
		}
	}

	public static void requestPoints(WebSocketClient client){
		if(isClientReady(client)){
			client.send("getPoints");
		}
	}

	public static void sendVersionCode(WebSocketClient client){
		if(isClientReady(client)){
			client.send("V:" + BuildConfig.VERSION_CODE);
		}
	}

	/**
	 * A null client returns false without calling isOpen.
	 */
	public static boolean isClientReady(WebSocketClient client){
		return client != null && client.isOpen();
	}
}
