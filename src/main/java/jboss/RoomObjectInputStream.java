/*
 * Deserializes a Room written under another package's class name by mapping that one name to the
 * local Room class. Any class other than Room, String, ArrayList and primitive arrays is rejected.
 * readClassDescriptor swaps in Room's local descriptor first, and resolveClass then checks the
 * swapped name.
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

public class RoomObjectInputStream extends ObjectInputStream {
	
	 public RoomObjectInputStream() throws StreamCorruptedException, IOException {
		}
		public RoomObjectInputStream(InputStream in) throws StreamCorruptedException, IOException {
			super(in);
		}
		
		
		public static Map<String, Class> classNameMapping = initclassNameMapping();
		
		
		private static Map<String, Class> initclassNameMapping (){
			Map<String, Class> classNameMapping = new HashMap<String,  Class>();
			classNameMapping.put( "com.aws.drawingapp.Room", Room.class );
			return Collections.unmodifiableMap(classNameMapping);
		}

		
		@Override
		protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
			ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

			if ( classNameMapping.containsKey( resultClassDescriptor.getName() ) )
			{
				// Room's fields and serialVersionUID are taken from the local class, not from the
				// stream.
				resultClassDescriptor = ObjectStreamClass.lookup(classNameMapping.get( resultClassDescriptor.getName()));
			}
			return resultClassDescriptor;
		}

		@Override
		protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
			if (!isExpectedClass(desc.getName())) {
				throw new InvalidClassException(desc.getName(), "Unexpected class in stream");
			}
			return super.resolveClass(desc);
		}

		private static boolean isExpectedClass(String name) {
			// Needed because Room holds an ArrayList of String and several String fields.
			if (ArrayList.class.getName().equals(name) || String.class.getName().equals(name)) {
				return true;
			}
			if (name.length() == 2 && name.charAt(0) == '[') {
				return true;
			}
			// With one mapping, this loop only accepts Room's own name.
			for (Class c : classNameMapping.values()) {
				if (c.getName().equals(name)) {
					return true;
				}
			}
			return false;
		}

}
