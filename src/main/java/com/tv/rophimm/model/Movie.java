/*
 * Movie data shared by listings, details and history, with its own Parcelable format.
 * writeToParcel serializes every non-transient field to one JSON string with a shared Gson, then
 * appends the three continue* values, and CREATOR reads them back in the same order. Gson skips
 * transient fields in both directions, so the continue* values cannot ride inside the JSON and
 * travel beside it instead. getTypeEnum turns the raw type string into a MovieType for callers
 * that branch on it.
 */
package com.tv.rophimm.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.tv.rophimm.common.MovieType;

import java.util.List;

/**
 * The movie of every listing and detail endpoint. Gson fills it by field name. The continue*
 * fields are set by the app (from a history) and are not JSON keys. It goes into a Bundle under
 * "movie": the JSON fields travel as one JSON string, the continue* fields beside it.
 */
public class Movie implements Parcelable {
    /**
     * One static instance serves every parcel write and read, and it holds no per-movie state.
     */
    private static final Gson GSON = new Gson();

    private String id;
    private String slug;
    private String name;
    private String originName;
    private String title;
    private String description;
    private String poster;
    private String thumbnail;
    private String type; // "series", "tvshows" or "movie"
    private String imdbRating;
    private String quality;
    private String rating;
    private String episodeCurrent;
    private String episodeTime; // minutes
    private Integer publishYear;
    private String studio;
    private String trailerUrl;
    private String logoUrl;
    private String imageName;
    /**
     * These nested lists stay null when their key is absent from the body, so check them before
     * iterating.
     */
    private List<Genre> categories;
    private List<Cast> actors;
    private List<Cast> directors;
    private List<Media> medias;
    private List<Episode> latestEpisodes;

    /**
     * transient keeps Gson from writing or reading these three fields. They are filled only
     * through the setters and default to 0 and null.
     */
    private transient float continuePosition; // seconds
    private transient float continueDuration; // seconds
    private transient String continueEpisode;

    public Movie() {
    }

    public static final Creator<Movie> CREATOR = new Creator<Movie>() {
        @Override
        public Movie createFromParcel(Parcel in) {
            // The JSON includes the nested Genre, Cast, Media and Episode objects, so Gson
            // restores them rather than their own CREATORs.
            Movie movie = GSON.fromJson(in.readString(), Movie.class);
            // These reads must follow the JSON string and match writeToParcel's order: position,
            // then duration, then episode.
            movie.continuePosition = in.readFloat();
            movie.continueDuration = in.readFloat();
            movie.continueEpisode = in.readString();
            return movie;
        }

        @Override
        public Movie[] newArray(int size) {
            return new Movie[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each write serializes the whole object graph, so a movie with long cast and episode
        // lists makes a large parcel.
        dest.writeString(GSON.toJson(this));
        dest.writeFloat(continuePosition);
        dest.writeFloat(continueDuration);
        dest.writeString(continueEpisode);
    }

    public String getId() {
        return id;
    }

    public String getSlug() {
        return slug;
    }

    public String getName() {
        return name;
    }

    public String getOriginName() {
        return originName;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getPoster() {
        return poster;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public String getType() {
        return type;
    }

    /**
     * The type as MovieType: "series", "tvshows" and "movie" map to their constants, anything
     * else (or null) to NONE.
     */
    public MovieType getTypeEnum() {
        if (type == null) return MovieType.NONE;
        // The value is lower-cased before matching, so "Series" and "SERIES" both give SERIES,
        // while "tv" or "" gives NONE.
        switch (type.toLowerCase()) {
            case "series":
                return MovieType.SERIES;
            case "tvshows":
                return MovieType.TVSHOWS;
            case "movie":
                return MovieType.MOVIE;
            default:
                return MovieType.NONE;
        }
    }

    public String getImdbRating() {
        return imdbRating;
    }

    public String getQuality() {
        return quality;
    }

    public String getRating() {
        return rating;
    }

    public String getEpisodeCurrent() {
        return episodeCurrent;
    }

    public String getEpisodeTime() {
        return episodeTime;
    }

    public Integer getPublishYear() {
        return publishYear;
    }

    public String getStudio() {
        return studio;
    }

    public void setStudio(String studio) {
        this.studio = studio;
    }

    public String getTrailerUrl() {
        return trailerUrl;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getImageName() {
        return imageName;
    }

    public List<Genre> getCategories() {
        return categories;
    }

    public List<Cast> getActors() {
        return actors;
    }

    public List<Cast> getDirectors() {
        return directors;
    }

    public void setDirectors(List<Cast> directors) {
        this.directors = directors;
    }

    public List<Media> getMedias() {
        return medias;
    }

    public List<Episode> getLatestEpisodes() {
        return latestEpisodes;
    }

    public float getContinuePosition() {
        return continuePosition;
    }

    public void setContinuePosition(float continuePosition) {
        this.continuePosition = continuePosition;
    }

    public float getContinueDuration() {
        return continueDuration;
    }

    public void setContinueDuration(float continueDuration) {
        this.continueDuration = continueDuration;
    }

    public String getContinueEpisode() {
        return continueEpisode;
    }

    public void setContinueEpisode(String continueEpisode) {
        this.continueEpisode = continueEpisode;
    }
}
