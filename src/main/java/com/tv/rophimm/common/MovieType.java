/*
 * Four constants for a title's kind: series, TV shows, movie, or NONE.
 */
package com.tv.rophimm.common;

public enum MovieType {
    SERIES,
    TVSHOWS,
    MOVIE,
    NONE
}
