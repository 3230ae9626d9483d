/*
 * A plain data holder for one notification, with a getter and setter for each field. It is
 * Serializable, so a whole instance can be put into an Intent extra or a Bundle. No
 * serialVersionUID is declared, so Java computes one from the class's shape, and adding or
 * changing a field makes copies serialized beforehand fail to deserialize.
 */
package com.alrera.draw;

import java.io.Serializable;

/**
 * One received notification, as the "FBR-NOT" broadcast carries it and the notification drawer
 * lists it. The type is one of SharedVars.NOTIFICATION_TYPE_*.
 */
public class Notification implements Serializable {
    /**
     * Compared against the SharedVars.NOTIFICATION_TYPE_* codes; it defaults to 0 until set.
     */
    private int type;
    private int rid;
    /**
     * Kept as a string, so it is written into the serialized form with the rest of the fields.
     */
    private String password;
    private String postName;
    private String userid;
    private String userName;
    private String imageURL;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public int getRid() {
        return rid;
    }

    public void setRid(int rid) {
        this.rid = rid;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getPostName() {
        return postName;
    }

    public void setPostName(String postName) {
        this.postName = postName;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }
}
