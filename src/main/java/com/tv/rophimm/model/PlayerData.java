/*
 * Pair of identifiers that selects what the player plays. It is filled through setters and
 * parceled as two strings.
 */
package com.tv.rophimm.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What the player opens: a movie slug and an episode id. It goes into the player's Intent.
 */
public class PlayerData implements Parcelable {
    private String movieSlug;
    private String episodeId;

    public PlayerData() {
    }

    /**
     * Reads movieSlug, then episodeId, the same order writeToParcel uses. Swapping either side
     * would hand the player the slug as the episode id.
     */
    protected PlayerData(Parcel in) {
        movieSlug = in.readString();
        episodeId = in.readString();
    }

    /**
     * Rebuilds the object when it is read back from the Intent; newArray only allocates. Either
     * string may be null, and Parcel's writeString and readString carry null through.
     */
    public static final Creator<PlayerData> CREATOR = new Creator<PlayerData>() {
        @Override
        public PlayerData createFromParcel(Parcel in) {
            return new PlayerData(in);
        }

        @Override
        public PlayerData[] newArray(int size) {
            return new PlayerData[size];
        }
    };

    public String getMovieSlug() {
        return movieSlug;
    }

    public void setMovieSlug(String movieSlug) {
        this.movieSlug = movieSlug;
    }

    public String getEpisodeId() {
        return episodeId;
    }

    public void setEpisodeId(String episodeId) {
        this.episodeId = episodeId;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(movieSlug);
        dest.writeString(episodeId);
    }
}
