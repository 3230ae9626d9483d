/*
 * Deserializes menu payloads written under another package's class names by mapping each listed
 * stream name to the matching local UniversialMenuObject type and refusing any other class. For
 * each class descriptor, ObjectInputStream first calls readClassDescriptor, which swaps in the
 * local descriptor, and then resolveClass, which checks the swapped name against a fixed
 * allowlist. Both overrides read the shared static classNameMapping, and its values double as that
 * allowlist.
 */
package jboss;

import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class MenuObjectInputStream extends ObjectInputStream {
	
	 /**
	  * Uses ObjectInputStream's protected no-argument constructor, which attaches no underlying
	  * stream.
	  */
	 public MenuObjectInputStream() throws StreamCorruptedException, IOException {
		}
		public MenuObjectInputStream(InputStream in) throws StreamCorruptedException, IOException {
			super(in);
		}
		
		
		/**
		 * Keys are class names as written in the stream; values are the local classes they are
		 * read as.
		 */
		public static Map<String, Class> classNameMapping = initclassNameMapping();
		
		
		private static Map<String, Class> initclassNameMapping (){
			Map<String, Class> classNameMapping = new HashMap<String,  Class>();
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject", UniversialMenuObject.class );
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject$SerializableDrawing", UniversialMenuObject.SerializableDrawing.class );
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject$SerializablePerson", UniversialMenuObject.SerializablePerson.class );
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject$SerializableRoomPreview", UniversialMenuObject.SerializableRoomPreview.class );
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject$SerializableRooms", UniversialMenuObject.SerializableRooms.class );
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject$SerializableRooms$SerializableRoom", UniversialMenuObject.SerializableRooms.SerializableRoom.class );
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject$SerializablePeople", UniversialMenuObject.SerializablePeople.class );
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject$SerializableComment", UniversialMenuObject.SerializableComment.class );
			classNameMapping.put( "com.aws.drawingapp.UniversialMenuObject$SerializableComments", UniversialMenuObject.SerializableComments.class );
			
			
			return Collections.unmodifiableMap(classNameMapping);
		}

		
		@Override
		protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
			ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

			if ( classNameMapping.containsKey( resultClassDescriptor.getName() ) )
			{
				// The stream's own field list and serialVersionUID are dropped here, so reading
				// continues with the local class's fields and the written data must match that
				// layout.
				resultClassDescriptor = ObjectStreamClass.lookup(classNameMapping.get( resultClassDescriptor.getName()));
			}
			return resultClassDescriptor;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			// Runs on the descriptor already swapped in by readClassDescriptor, so a mapped class
			// is checked under its local name, which is among the mapping's values.
			if (!isExpectedClass(desc.getName())) {
				throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
			}
			return super.resolveClass(desc);
		}

		private static boolean isExpectedClass(String name) {
			if (ArrayList.class.getName().equals(name) || String.class.getName().equals(name)) {
				return true;
			}
			// Admits the two-character names of primitive arrays, such as "[B" for byte[]; object
			// array names like "[Ljava.lang.String;" are longer and fall through to the loop,
			// which rejects them.
			if (name.length() == 2 && name.charAt(0) == '[') {
				return true;
			}
			for (Class c : classNameMapping.values()) {
				if (c.getName().equals(name)) {
					return true;
				}
			}
			return false;
		}
	
}
