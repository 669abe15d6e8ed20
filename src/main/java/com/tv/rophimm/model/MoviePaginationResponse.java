/*
 * Pairs one page of movies with its page number and its page count; with page 2 and totalPage 5,
 * pages 3 to 5 remain.
 */
package com.tv.rophimm.model;

import java.util.List;

/**
 * Carries no serialized names, and all three values are fixed at construction with no setters.
 */
public class MoviePaginationResponse {
    private List<Movie> movies;
    private int page;
    private int totalPage;

    public MoviePaginationResponse(List<Movie> movies, int page, int totalPage) {
        this.movies = movies;
        this.page = page;
        this.totalPage = totalPage;
    }

    public List<Movie> getMovies() {
        return movies;
    }

    public int getPage() {
        return page;
    }

    public int getTotalPage() {
        return totalPage;
    }
}
