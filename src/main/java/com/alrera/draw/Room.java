/*
 * Represents a drawing room's metadata and carries it between Android components as a Parcelable.
 * Only name, id, the password-protected int and owner ID go through a parcel, in the same fixed
 * order in writeToParcel and the Parcel constructor; the password, user count and modification
 * time are dropped on that trip. Access checks combine the protection flag, the owner ID and a
 * per-room key in a preferences file.
 */
package com.alrera.draw;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;
import java.util.Random;

public class Room implements Parcelable {
    public static final String SERVER_USER_ID = "-69";
    public static final Creator<Room> CREATOR = new Creator<Room>() {
        @Override
        public Room createFromParcel(Parcel in) {
            return new Room(in);
        }

        @Override
        public Room[] newArray(int size) {
            return new Room[size];
        }
    };
    public String name;
    public int id;
    /**
     * Mirrors passwordProtected as 1 or 0 for the parcel. setPasswordProtected and the Parcel
     * constructor keep the two in step, but a direct write to this public field does not update
     * the boolean.
     */
    public int passwordProtectedInt = 0;
    int numUsers;
    String timeModified, ownerUserID;
    private String password;
    private boolean passwordProtected;

    public Room() {

    }

    /**
     * Reads fields in the same order writeToParcel writes them; changing one order without the
     * other scrambles every field after the change.
     */
    public Room(Parcel in) {
        name = in.readString();
        id = in.readInt();
        passwordProtectedInt = in.readInt();
        passwordProtected = passwordProtectedInt == 1;
        ownerUserID = in.readString();
    }

    public String getOwnerUserID() {
        return ownerUserID;
    }

    public void setOwnerUserID(String ownerUserID) {
        this.ownerUserID = ownerUserID;
    }

    public String getTimeModified() {
        return timeModified;
    }

    public void setTimeModified(String timeModified) {
        this.timeModified = timeModified;
    }

    public void setNumUsers(int numUsers) {
        this.numUsers = numUsers;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setId(int id) {
        this.id = id;
    }

    /**
     * Returns a value from 0 to 8968787 inclusive; uniqueness is not checked here.
     */
    public static int generateRandomRID() {
        return new Random().nextInt(8968788);
    }

    public void setPasswordProtected(boolean passwordProtected) {
        this.passwordProtected = passwordProtected;
        this.passwordProtectedInt = passwordProtected ? 1 : 0;
    }

    /**
     * Grants access when the room is unprotected, when userID equals the owner, or when notePrefs
     * holds a key equal to the room id as text. Only the passwordProtected boolean is consulted
     * for the first test, not the password or the int.
     */
    public boolean hasAccessToTime(String userID, SharedPreferences notePrefs) {
        if (!passwordProtected) {
            return true;
        } else if (ownerUserID != null && userID != null && userID.equals(ownerUserID)) {
            return true;
        } else if (notePrefs.contains(id + "")) {
            return true;
        } else {
            return false;
        }
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * Returns Tools.MD5 of the plain password, or null when none is set.
     */
    public String getRoomPassMD5() {
        if (password != null) {
            return Tools.MD5(password);
        }
        return null;
    }

    public int getNumUsers() {
        return numUsers;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return this.password;
    }

    /**
     * True if any of three sources says so: a non-null password, the boolean or the int flag.
     */
    public boolean isPasswordProtected() {
        return password != null || passwordProtected || passwordProtectedInt == 1;
    }


    /**
     * equals and hashCode use the same six fields, with ownerUserID and passwordProtectedInt left
     * out, so equal rooms always hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Room room = (Room) o;
        return numUsers == room.numUsers &&
                id == room.id &&
                passwordProtected == room.passwordProtected &&
                Objects.equals(name, room.name) &&
                Objects.equals(password, room.password) &&
                Objects.equals(timeModified, room.timeModified);
    }

    /**
     * A default-constructed Room, with no name and id 0, counts as offline.
     */
    public boolean isOffline() {
        return (name == null && id == 0);
    }

    @Override
    public int hashCode() {
        return Objects.hash(numUsers, name, id, passwordProtected, password, timeModified);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(id);
        dest.writeInt(passwordProtectedInt);
        dest.writeString(ownerUserID);
    }
}
