/*
 * Category record parceled as three strings in a fixed order and rebuilt by CREATOR. Only name and
 * slug are exposed, while id travels through the parcel unchanged.
 */
package com.tv.rophimm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A category (also used for regions, studios and networks). Gson fills it by field name; it goes
 * into a Bundle under "genre".
 */
public class Genre implements Parcelable {
    private String id;
    private String name;
    private String slug;

    public Genre() {
    }

    /**
     * Reads id, name and slug in the order writeToParcel writes them; reordering either side would
     * swap the values.
     */
    protected Genre(Parcel in) {
        id = in.readString();
        name = in.readString();
        slug = in.readString();
    }

    public static final Creator<Genre> CREATOR = new Creator<Genre>() {
        @Override
        public Genre createFromParcel(Parcel in) {
            return new Genre(in);
        }

        @Override
        public Genre[] newArray(int size) {
            return new Genre[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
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
    }
}
