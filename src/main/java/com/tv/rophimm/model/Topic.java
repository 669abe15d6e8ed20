/*
 * Home topic parceled as four strings in a fixed order and rebuilt by CREATOR. Only name, slug and
 * color are exposed, while id travels through the parcel unchanged.
 */
package com.tv.rophimm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A home topic. color is a "#RRGGBB" or "#AARRGGBB" string for Color.parseColor. It goes into a
 * Bundle under "topic".
 */
public class Topic implements Parcelable {
    private String id;
    private String name;
    private String slug;
    /**
     * Color.parseColor throws IllegalArgumentException on a string it cannot parse.
     */
    private String color;

    public Topic() {
    }

    /**
     * Uses the same order as writeToParcel: id, name, slug, color. A new field has to go at the
     * same place in both methods.
     */
    protected Topic(Parcel in) {
        id = in.readString();
        name = in.readString();
        slug = in.readString();
        color = in.readString();
    }

    public static final Creator<Topic> CREATOR = new Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel in) {
            return new Topic(in);
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };

    public String getName() {
        return name;
    }

    public String getSlug() {
        return slug;
    }

    public String getColor() {
        return color;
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
        dest.writeString(color);
    }
}
