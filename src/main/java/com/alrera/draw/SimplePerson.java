package com.alrera.draw;

import java.io.Serializable;

/**
 * A user as lists and posts show one: id, display name and avatar.
 */
public class SimplePerson implements Serializable {
    public String name;
    public String userID;
    private String avatarURL;

    public SimplePerson() {
    }

    /**
     * Every user has one avatar URL, made from the user id alone.
     */
    public static String getImageURL(String userID) {
        return "https://images.example/avatars/" + userID + ".png";
    }

    public String getImageURL() {
        return getImageURL(userID);
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public void setAvatarURL(String avatarURL) {
        this.avatarURL = avatarURL;
    }
}
