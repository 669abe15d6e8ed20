/*
 * id and style are boxed Integers, so a missing key stays null instead of becoming 0. Compare
 * style with equals, or unbox it only after a null check.
 */
package com.tv.rophimm.model;

import java.util.List;

/**
 * A home row. style 4 is the rank layout, 10 the favourite layout; null or other values the
 * default one.
 */
public class Collection {
    private Integer id;
    private String name;
    private Integer style;
    private List<Movie> movies;

    public Collection() {
    }

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Integer getStyle() {
        return style;
    }

    public List<Movie> getMovies() {
        return movies;
    }
}
