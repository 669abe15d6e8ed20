/*
 * Actor or director record that moves between screens as a Parcelable. The Parcel constructor
 * reads the eight strings in exactly the order writeToParcel writes them. getGenderText turns the
 * raw gender into a display label.
 */
package com.tv.rophimm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * An actor or director. gender is "male" or "female" (other values are shown as given). It goes
 * into a Bundle under "cast".
 */
public class Cast implements Parcelable {
    private String id;
    private String name;
    private String slug;
    private String originalName;
    private String gender;
    private String birthday;
    private String biography;
    private String avatarUrl;

    public Cast() {
    }

    /**
     * Reads in the same order as writeToParcel. A new field must be added at the same place in
     * both methods, or every later field gets the wrong value.
     */
    protected Cast(Parcel in) {
        id = in.readString();
        name = in.readString();
        slug = in.readString();
        originalName = in.readString();
        gender = in.readString();
        birthday = in.readString();
        biography = in.readString();
        avatarUrl = in.readString();
    }

    /**
     * Rebuilds a Cast when it is read back from a Bundle; newArray only allocates.
     */
    public static final Creator<Cast> CREATOR = new Creator<Cast>() {
        @Override
        public Cast createFromParcel(Parcel in) {
            return new Cast(in);
        }

        @Override
        public Cast[] newArray(int size) {
            return new Cast[size];
        }
    };

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public String getOriginalName() {
        return originalName;
    }

    public String getGender() {
        return gender;
    }

    /**
     * The comparison ignores case, so "MALE" gives "Nam". A null gender gives "" so a TextView
     * never shows "null", and any other value such as "other" is returned unchanged.
     */
    public String getGenderText() {
        if ("male".equalsIgnoreCase(gender)) return "Nam";
        if ("female".equalsIgnoreCase(gender)) return "Nữ";
        return gender != null ? gender : "";
    }

    public String getBirthday() {
        return birthday;
    }

    public String getBiography() {
        return biography;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(slug);
        dest.writeString(originalName);
        dest.writeString(gender);
        dest.writeString(birthday);
        dest.writeString(biography);
        dest.writeString(avatarUrl);
    }
}
