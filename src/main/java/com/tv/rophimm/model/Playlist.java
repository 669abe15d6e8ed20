/*
 * totalMovies is its own field from the server, so it is shown as given rather than counted from
 * movies.
 */
package com.tv.rophimm.model;

import java.util.List;

/**
 * A watchlist with its movies (GET /api/v1/watchlist/with-movie).
 */
public class Playlist {
    private int id;
    private String name;
    private int totalMovies;
    private List<Movie> movies;

    public String getName() {
        return name;
    }

    public int getTotalMovies() {
        return totalMovies;
    }

    public List<Movie> getMovies() {
        return movies;
    }
}
