/*
 * Unlike the other wrappers, result is the movie array itself, not a nested object, and it stays
 * null when the key is absent.
 */
package com.tv.rophimm.model;

import java.util.List;

/**
 * {"status": bool, "result": [Movie...]}
 */
public class MoviesHotResponse {
    private boolean status;
    private List<Movie> result;

    public boolean isStatus() {
        return status;
    }

    public List<Movie> getResult() {
        return result;
    }
}
