/*
 * Extends the upload wrapper with chat messages: the type field, tagged by the TYPE_ constants
 * including TYPE_MESSAGE, says which of drawing, register or message is meant. SerializableDrawing
 * and SerializableRegister follow the same layout as in UniversialServerObject, and this class
 * declares the same serialVersionUID. SerializableChatMessage keeps its image as a String produced
 * by Tools.bytesToString and turns it into a Bitmap through Tools.stringToBitMap.
 */
package jboss;

import android.graphics.Bitmap;

import com.alrera.draw.GZIPCompression;
import com.alrera.draw.PointsArray;
import com.alrera.draw.Tools;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class UniversialServerObject2 implements Serializable {
	private static final long serialVersionUID = 5831419889340258535L;

	public class SerializableChatMessage implements Serializable {

		private static final long serialVersionUID = -97132326759570771L;
		
		String userName;
		String message;
		/**
		 * Set only through setType; none of the constructors assign it.
		 */
		String type;
		String gif;
		
		public void setType(String type){
			this.type = type;
		}
		
		public SerializableChatMessage(String n, String t){
			this.message = n;
		}	
		public SerializableChatMessage(String message, byte[] gif, String userName){
			this.userName = userName;
			if(message != null){
				try {
					// Encoding to UTF-8 and decoding back leaves well-formed text unchanged, while
					// an unpaired surrogate comes back as '?'.
					byte[] utf8Bytes = message.getBytes("UTF-8");

					this.message = new String(utf8Bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// A null gif leaves the field null, and getGif then passes null to
			// Tools.stringToBitMap.
			if(gif != null){
				this.gif = Tools.bytesToString(gif);
			}
		}
		public SerializableChatMessage(byte[] gif, String userName){
			this.userName = userName;
			this.message = message;

			// Unlike the three-argument form, gif goes to Tools.bytesToString without a null
			// check.
			this.gif = Tools.bytesToString(gif);

		}
		
		public Bitmap getGif(){
			return Tools.stringToBitMap(gif);
		}

		
	}

	public class SerializableDrawing implements Serializable {
		private static final long serialVersionUID = -3911664676404334541L;
		public String postName;
		public byte[] drawing;
		public byte[] pointsDataCompressed;
		public String contribString;
	
		public SerializableDrawing () {
			
		}
		
		public SerializableDrawing (byte[] draw, PointsArray data, String name) {
			this.postName = postName;
			drawing = draw;
			setPointsData (data);
			contribString = data.getContribString (name, true, 5);
		}
		
		public void setPointsData (PointsArray data) {
			try {
				// Arrays.toString gives "[a, b]" for {"a", "b"}; getPoints strips the brackets and
				// splits on ", " to get the entries back.
				pointsDataCompressed = GZIPCompression.compress (Arrays.toString (data.getConvertedStringArray()));
				
			} catch (IOException e) {
				e.printStackTrace ();
			}
		}
		
		public PointsArray getPoints () {
			String string = null;
			try {
				string = GZIPCompression.decompress (pointsDataCompressed);
			} catch (IOException e) {				
				e.printStackTrace ();
			}

			PointsArray points = new PointsArray ();
			if (string != null) {
				// Removes the outer brackets before splitting on the ", " that setPointsData's
				// Arrays.toString puts between items.
				string = string.substring (1, string.length() - 1);
				String[] array = string.split(", ");
				
				for (int i=0; i<array.length; i++) {
					// Strips quotes and any brackets left inside entries, so an entry written as
					// "[x]" becomes x.
					array[i] = array[i].replaceAll ("\"", "").replaceAll ("\\[", "").replaceAll ("\\]", "");
				}
				
				try {
					points.setStringPointData (new ArrayList<String> (Arrays.asList (array)));
				} catch (Exception e) {
					e.printStackTrace ();
				}
				
				return points;
			} else {
				// Reached when decompression threw or gave null, so callers must handle a null
				// PointsArray.
				return null;
			}
		}
		
	}
	
	public class SerializableRegister implements Serializable {
		private static final long serialVersionUID = 571544908337541302L;
		public String username;
		public String userId;
		public byte[] encryption;
		public String auth;
		public String avatarURL;
		
		public SerializableRegister (String username, String userId, byte[] encryption, String auth, String avatarURL) {
			this.userId = userId;
			this.username = username;
			this.encryption = encryption;
			this.auth = auth;
			this.avatarURL = avatarURL;
		}
	}
	
	
	public static final int TYPE_DRAWING_POST = 1;
	public static final int TYPE_DRAWING_COMMENT = 2;
	public static final int TYPE_REGISTER = 3;
	public static final int TYPE_MESSAGE = 4;
	
	public SerializableDrawing drawing;
	public SerializableRegister register;
	public SerializableChatMessage message;

	public int type;
	public UniversialServerObject2 (int type) {
		this.type = type;
	}


}
