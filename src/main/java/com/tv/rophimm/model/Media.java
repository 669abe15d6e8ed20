/*
 * A type string that matches no constant name exactly leaves type null after parsing.
 */
package com.tv.rophimm.model;

/**
 * An image of a movie: type is the constant name (IMAGE, BACKDROP, LOGO).
 */
public class Media {
    public enum Type {
        IMAGE,
        BACKDROP,
        LOGO
    }

    private Type type;
    private String url;

    public Type getType() {
        return type;
    }

    public String getUrl() {
        return url;
    }
}
