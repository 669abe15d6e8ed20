/*
 * Gson-mapped holder for a home payload that pairs a MoviesHotResponse read from the JSON key
 * movies with an AppHomeTopicResponse read from topics; either stays null when its key is absent.
 */
package com.tv.rophimm.model;

import com.google.gson.annotations.SerializedName;

/**
 * Contains hot movies and topics
 */
public class AppHomeResponse {

    @SerializedName("movies")
    private MoviesHotResponse movies;

    @SerializedName("topics")
    private AppHomeTopicResponse topics;

    public MoviesHotResponse getMovies() {
        return movies;
    }

    public void setMovies(MoviesHotResponse movies) {
        this.movies = movies;
    }

    public AppHomeTopicResponse getTopics() {
        return topics;
    }

    public void setTopics(AppHomeTopicResponse topics) {
        this.topics = topics;
    }
}
