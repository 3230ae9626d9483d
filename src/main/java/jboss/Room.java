/*
 * Holds one room's drawing entries plus metadata, and ranks the users who contributed entries.
 * getTopContributors reads the public points list, takes the user ID from the text before the
 * first comma with any dash suffix cut off, counts entries per user and sorts by count.
 */
package jboss;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class Room implements Serializable {
	private static final long serialVersionUID = -97132324359570771L;
	
	String name;
	/**
	 * Stays -1 when the one-argument constructor is used.
	 */
	int ID = -1;
	public ArrayList <String> points = new ArrayList <String> ();
	int backgroundColor;
	String password = null;
	String timeModified;
	String ownerUserID;
	boolean publishedAnonomously;
	
	public Room(String n){
		name = n;
	}
	
	public Room(String n, int id){
		name = n;
		ID = id;
	}


	public Room(String n, int id, String pw){
		name = n;
		ID = id;
		password = pw;
	}
	public String getOwnerUserID(){
		return ownerUserID;
	}
	
	/**
	 * Entries starting with "cut" are skipped. Every other entry must contain a comma, or
	 * substring throws. A new contributor is made at its first entry, so each count is that
	 * user's matching entries.
	 */
	public ArrayList <Contributor> getTopContributors (String localUserId) {
		ArrayList <Contributor> contributors = new ArrayList <Contributor> ();

		for (String point : points) {
			if (!point.startsWith ("cut")) {
				int commaIndex = point.indexOf(",");
				boolean found = false;
				String userID = point.substring(0, commaIndex);
				// For example "u7-3,10,20" counts toward "u7", the same user as "u7,5".
				if(userID.contains("-")){
					userID = userID.substring(0, userID.indexOf("-"));//has an index suffix
				}
				
				// Linear search, so ranking n entries among k users costs up to n times k
				// comparisons.
				for(Contributor contributor : contributors){
					if (contributor.userID.equals (userID)) {
						contributor.numPoints++;
						found = true;
						break;
					}
				}
				if (found == false)
					contributors.add (new Contributor (userID));
			}
		}

		// Sorts by count descending; Collections.sort is stable, so users with equal counts keep
		// the order in which they first appeared.
		Collections.sort (contributors, new Comparator () {

			@Override
			public int compare (Object lhs, Object rhs) {
				return Long.compare (((Contributor) rhs).numPoints, ((Contributor) lhs).numPoints);
			}

		});
		
		return contributors;
		
	}
	
	public String getPassword() {
		return password;
	}


	public String getName() {
		return name;
	}
	
	public int getID() {
		return ID;
	}
	
	
	
	public ArrayList<String> getPoints() {
		return points;
	}
	
	class Contributor {
		String userID;
		long numPoints = 1;
		
		public Contributor (String id) {
			userID = id;
		}
	}
	
}
