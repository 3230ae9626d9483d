/*
 * Holds a room's preview data: name, ID, owner, online users and its points as serialized strings.
 * Each getPointsArray call parses the strings into a fresh PointsArray, so results never share
 * point objects with each other. A parse failure is printed and leaves an empty array, because
 * setStringPointData clears before parsing. getBitmap and getBitmapByID render the parsed points
 * with getSquareBitmap.
 */
package com.alrera.draw;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoomPreview {
    String name;
    ArrayList<String> points = new ArrayList<>();
    String[] people;
    String ownerID;
    int ID;

    /**
     * Defaults mark a preview that is not yet filled: name "Unnamed" and ID -1.
     */
    public RoomPreview() {
        name = "Unnamed";
        ID = -1;
    }

    public String getOwnerID() {
        return ownerID;
    }

    public void setOwnerID(String ownerID) {
        this.ownerID = ownerID;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns the live list, so changes made by callers alter this preview.
     */
    public ArrayList<String> getPoints() {
        return points;
    }

    /**
     * Passing userID lets "YOU" line IDs be rewritten to it before filtering by substring.
     */
    public PointsArray getPointsArray(String id, String userID) {
        PointsArray arr = new PointsArray();
        try {
            arr.setStringPointData(points);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr.getPointsByID(id, userID);
    }

    public PointsArray getPointsArray(String id) {
        PointsArray arr = new PointsArray();
        try {
            arr.setStringPointData(points);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr.getPointsByID(id);
    }

    public PointsArray getPointsArray() {
        PointsArray arr = new PointsArray();
        try {
            arr.setStringPointData(points);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arr;
    }

    public Bitmap getBitmap(Context context) {
        return getPointsArray().getSquareBitmap(context);
    }

    public Bitmap getBitmapByID(String id, Context context) {
        return getPointsArray(id).getSquareBitmap(context);
    }

    public void setOnlineUsers(String[] people) {
        this.people = people;
    }

    /**
     * Copies the list into a new array, so later changes to the list are not seen here; the array
     * overload stores the given array as it is.
     */
    public void setOnlineUsers(List<String> people) {
        this.people = new String[people.size()];
        int i = 0;
        for (String person : people) {
            this.people[i++] = person;
        }
    }

    public String[] getOnlineUsers() {
        return people;
    }

    /**
     * Returns an empty list instead of null when no users were set.
     */
    public ArrayList<String> getOnlineUsersArrayList() {
        ArrayList<String> arrayList = new ArrayList<>();
        if (people != null) {
            Collections.addAll(arrayList, people);
        }
        return arrayList;
    }

    /**
     * Stores the given list itself, not a copy.
     */
    public void setPoints(ArrayList<String> points) {
        this.points = points;
    }

    /**
     * Clears the current list in place, so a caller's list stored by the other overload is emptied
     * too; each point is then stored through its toString.
     */
    public void setPoints(PointsArray points) {
        this.points.clear();
        for (int i = 0; i < points.size(); i++) {
            this.points.add(points.get(i).toString());
        }
    }

    public int getID() {
        return ID;
    }

    public void setID(int ID) {
        this.ID = ID;
    }
}
