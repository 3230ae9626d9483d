/*
 * Same upload wrapper as UniversialServerObject2, with the type field choosing among drawing,
 * register and message and the same serialVersionUID, but here SerializableDrawing also carries
 * categories. Categories travel as two parallel arrays, IDs and names. setCategories fills them,
 * and getCategories zips them back into Category objects. The points text is compressed and parsed
 * as in the other wrappers.
 */
package jboss;

import android.graphics.Bitmap;

import com.alrera.draw.Category;
import com.alrera.draw.GZIPCompression;
import com.alrera.draw.PointsArray;
import com.alrera.draw.Tools;

import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;

public class UniversialServerObject3 implements Serializable {
	private static final long serialVersionUID = 5831419889340258535L;

	public class SerializableChatMessage implements Serializable {

		private static final long serialVersionUID = -97132326759570771L;
		
		String userName;
		String message;
		String type;
		/**
		 * Holds the image as the String returned by Tools.bytesToString; getGif builds a Bitmap
		 * from it through Tools.stringToBitMap on each call.
		 */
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
					// The UTF-8 encode and decode leaves well-formed text as it was, while an
					// unpaired surrogate comes back as '?'.
					byte[] utf8Bytes = message.getBytes("UTF-8");

					this.message = new String(utf8Bytes, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			if(gif != null){
				this.gif = Tools.bytesToString(gif);
			}
		}
		public SerializableChatMessage(byte[] gif, String userName){
			this.userName = userName;
			this.message = message;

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
		/**
		 * categoryIDs[i] and categoryNames[i] describe the same category; setCategories always
		 * writes both arrays with equal lengths.
		 */
		public int[] categoryIDs;
		public String[] categoryNames;
		
		public void setCategories(ArrayList<Category> categories){
			// An empty list gives two zero-length arrays; a null list throws NullPointerException.
			categoryIDs = new int[categories.size()];
			categoryNames = new String[categories.size()];
			for(int i = 0; i < categories.size(); ++i){
				categoryIDs[i] = categories.get(i).getId();
				categoryNames[i] = categories.get(i).getName();
			}
		}
		public ArrayList<Category> getCategories(){
			ArrayList<Category> categories = new ArrayList<Category>();
			// Null or empty IDs give an empty list. Names are indexed by the ID positions, so
			// categoryNames needs at least as many entries; for IDs {3, 7} and names {"art",
			// "pets"} this returns Category(3, "art") then Category(7, "pets").
			if(categoryIDs != null && categoryIDs.length > 0){
				for(int i = 0; i < categoryIDs.length; ++i){
					categories.add(new Category(categoryIDs[i], categoryNames[i]));
				}
			}
			return categories;
		}
	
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
				// The array {"a", "b"} is stored as the compressed text "[a, b]"; an IOException
				// leaves the previous value in place.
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
				// Strips the outer brackets, then splits on the ", " that Arrays.toString placed
				// between entries; "[]" yields one empty entry.
				string = string.substring (1, string.length() - 1);
				String[] array = string.split(", ");
				
				for (int i=0; i<array.length; i++) {
					array[i] = array[i].replaceAll ("\"", "").replaceAll ("\\[", "").replaceAll ("\\]", "");
				}
				
				try {
					points.setStringPointData (new ArrayList<String> (Arrays.asList (array)));
				} catch (Exception e) {
					e.printStackTrace ();
				}
				
				return points;
			} else {
				// Null when decompression threw or gave null, unlike the non-null PointsArray
				// returned when only setStringPointData fails.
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
	public UniversialServerObject3 (int type) {
		this.type = type;
	}


}
