/*
 * Wraps one upload, tagged by the int type field against the TYPE_ constants, that carries either
 * a drawing or a registration. SerializableDrawing stores its points as text compressed through
 * GZIPCompression. setPointsData writes the bracketed, comma-separated text of the converted
 * string array, and getPoints parses that text back into a new PointsArray.
 */
package jboss;

import com.alrera.draw.GZIPCompression;
import com.alrera.draw.PointsArray;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;

public class UniversialServerObject implements Serializable {
	private static final long serialVersionUID = 5831419889340258535L;
	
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
				// For the array {"a", "b"} the compressed text is "[a, b]"; on IOException the
				// field keeps its previous value.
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
				// Drops the outer brackets; an empty array's "[]" leaves "", which splits into one
				// empty entry.
				string = string.substring (1, string.length() - 1);
				// Splits on the ", " that setPointsData's Arrays.toString puts between items.
				// Leftover quotes and brackets are stripped just below.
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
	
	public SerializableDrawing drawing;
	public SerializableRegister register;

	public int type;
	public UniversialServerObject (int type) {
		this.type = type;
	}


}
