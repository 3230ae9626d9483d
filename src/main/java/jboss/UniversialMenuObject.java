/*
 * Wraps one menu payload whose kind is given by the int type field, matched against the TYPE_
 * constants, with the payload held in one of the drawing, person, rooms, roomPreview or comments
 * fields. The nested types are plain serializable records, and MenuObjectInputStream maps them by
 * name when reading. Because they are inner classes, every nested object also serializes a
 * reference to its enclosing instance.
 */
package jboss;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.ArrayList;

public class UniversialMenuObject implements Serializable {
	private static final long serialVersionUID = -6918032644040276986L;

	public class SerializablePeople implements Serializable {
		private static final long serialVersionUID = 6199673206424357996L;
		public ArrayList <SerializablePerson> people = new ArrayList <SerializablePerson> ();
	}

	public class SerializablePerson implements Serializable {
		private static final long serialVersionUID = -8301998379439548855L;
		/**
		 * Transient, so it is null after deserialization; the profileImage bytes are what travel.
		 */
		public transient Bitmap profileBitmap;
		public String name;
		public String userID;
		public byte[] profileImage;
		
		public SerializablePerson(){
		}
		
		public SerializablePerson(String id){
		}

	}

	public class SerializableDrawing implements Serializable {
		private static final long serialVersionUID = -3911664676404324541L;
		public byte[] drawing;
		/**
		 * Transient like profileBitmap, so only the drawing bytes are written.
		 */
		public transient Bitmap bitmap;
		public String time;
		public SerializablePerson person;
		public int numComments;
		public int numStars;
		public boolean isStared;
		public boolean newDrawing;
		public boolean forViewProfileActivity;
		
		public String getPostName(){
			// For time "1500" and user ID "abc" this gives "1500-abc"; person must be non-null.
			return time+"-"+person.userID;
		}
		
		
	}
	
	public class SerializableRoomPreview implements Serializable{
		private static final long serialVersionUID = 1L;
		/**
		 * These initial values apply only to objects built with new; deserialization does not run
		 * field initializers.
		 */
		public ArrayList<String> points = new ArrayList<String>();
		public String name = "Unnamed";
		public int ID = -1;
	}

	public class SerializableRooms implements Serializable {
		private static final long serialVersionUID = -8123556193815204039L;


		public class SerializableRoom implements Serializable {
			private static final long serialVersionUID = -8123556193815204030L;
			public String name;
			public boolean passwordProtected;
			public int numUsers;
			public int id;
			public String password;
		}

		public ArrayList <SerializableRoom> rooms = new ArrayList <SerializableRoom> ();

	}

	public class SerializableComment implements Serializable {
		private static final long serialVersionUID = -2461236925586550389L;
		public String userId;
		public String comment;
		public String time;
	}
	
	public class SerializableComments implements Serializable {
		private static final long serialVersionUID = 2415701747398439409L;
		
		public ArrayList<SerializableComment> comments = new ArrayList<SerializableComment>();
		public ArrayList<SerializablePerson> people = new ArrayList<SerializablePerson>();
		public ArrayList<String> stars = new ArrayList<String>();
		public String userId;
		public String time;
		
		public SerializablePerson findPerson(String userId){
			// Returns the first person whose userID equals the argument, or null if none does; a
			// null argument throws as soon as people is non-empty.
			for(SerializablePerson p: people){
				if(userId.equals(p.userID)){
					return p;
				}
			}
			
			return null;
		}
	}
	

	public static final int TYPE_USER = 0;
	public static final int TYPE_USERS = 1;
	public static final int TYPE_DRAWING = 2;
	public static final int TYPE_ROOM_PREVIEW = 3;
	public static final int TYPE_ROOMS = 4;
	public static final int TYPE_COMMENTS = 5;
	public static final int TYPE_OPEN_DRAWING = 6;
	
	public static final int ROOM_ID_POST = -4600;

	public SerializableDrawing drawing;
	public SerializablePerson person;
	public SerializableRooms rooms;
	public SerializableRoomPreview roomPreview;
	public SerializableComments comments;

	public int type;
	public UniversialMenuObject (int type) {
		this.type = type;
	}


}
