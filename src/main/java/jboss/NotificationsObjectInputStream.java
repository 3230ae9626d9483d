/*
 * Deserializes notification lists written under another package's class names by mapping the outer
 * list type and its nested notification type to the local SerializableNotifications classes, and
 * rejects any other class. readClassDescriptor swaps each mapped stream descriptor for the local
 * one before resolveClass checks the resulting name against String, ArrayList, primitive arrays
 * and the mapping's values.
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

public class NotificationsObjectInputStream extends ObjectInputStream {
		
		 public NotificationsObjectInputStream() throws StreamCorruptedException, IOException {
			}
			public NotificationsObjectInputStream(InputStream in) throws StreamCorruptedException, IOException {
				super(in);
			}
			
			
			public static Map<String, Class> classNameMapping = initclassNameMapping();
			
			
			private static Map<String, Class> initclassNameMapping (){
				Map<String, Class> classNameMapping = new HashMap<String,  Class>();
				classNameMapping.put( "com.aws.drawingapp.SerializableNotifications", SerializableNotifications.class );
				classNameMapping.put( "com.aws.drawingapp.SerializableNotifications$SerializableNotification", SerializableNotifications.SerializableNotification.class );
				return Collections.unmodifiableMap(classNameMapping);
			}

			
			@Override
			protected ObjectStreamClass readClassDescriptor() throws IOException, ClassNotFoundException {
				ObjectStreamClass resultClassDescriptor = super.readClassDescriptor();

				if ( classNameMapping.containsKey( resultClassDescriptor.getName() ) )
				{
					// From here the local class's fields and serialVersionUID govern how the rest
					// of this object is read.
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
				if (ArrayList.class.getName().equals(name) || String.class.getName().equals(name)) {
					return true;
				}
				// Accepts names such as "[I" or "[B", the two-character names of primitive arrays.
				if (name.length() == 2 && name.charAt(0) == '[') {
					return true;
				}
				// Matches on local class names, which is what a descriptor carries after
				// readClassDescriptor replaced it.
				for (Class c : classNameMapping.values()) {
					if (c.getName().equals(name)) {
						return true;
					}
				}
				return false;
			}

}
