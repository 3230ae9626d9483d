/*
 * Carries a category id and name between screens as a Parcelable. writeToParcel and the Parcel
 * constructor write and read id, name and the isNew flag in that order, so any change to one must
 * be mirrored in the other. Equality and hash use only the id, so name and isNew never affect
 * them.
 */
package com.alrera.draw;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A post category. Two categories are equal when their ids are.
 */
public class Category implements Parcelable {
    public static final Creator<Category> CREATOR = new Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel in) {
            return new Category(in);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };
    public int id;
    public String name;
    /**
     * Set for a category the user has just made, not yet known to the server.
     */
    private boolean isNew;

    /**
     * isNew stays false here and is set only through setNew or read from a parcel.
     */
    public Category(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /**
     * Reads int, string and int in the order writeToParcel writes them; only 1 reads as true for
     * isNew.
     */
    public Category(Parcel in) {
        id = in.readInt();
        name = in.readString();
        isNew = in.readInt() == 1;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setNew(boolean isNew) {
        this.isNew = isNew;
    }

    @Override
    public boolean equals(Object o) {
        // Category(3, "Art") equals Category(3, "Sky"), and null or another type gives false.
        return o instanceof Category && ((Category) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(isNew ? 1 : 0);
    }
}
