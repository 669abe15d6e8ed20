/*
 * Tagged union for home-screen rows: the private constructor forces creation through four static
 * factories, each setting type to one TYPE_ constant and filling only the fields that type uses,
 * leaving the rest null. Callers switch on getType and then read the matching getter.
 */
package com.tv.rophimm.model;

import java.util.List;

/**
 * Class đại diện cho các section trong home screen
 * Có thể là Hot Movies, Topics section, Collection section hoặc History section
 */
public class HomeSection {
    public static final int TYPE_HOT_MOVIES = 0;
    public static final int TYPE_TOPICS = 1;
    public static final int TYPE_COLLECTION = 2;
    public static final int TYPE_HISTORY = 3;

    private int type;
    private String title;
    private List<Movie> movies; // For TYPE_HOT_MOVIES and TYPE_COLLECTION
    private List<Topic> topics; // For TYPE_TOPICS
    private Collection collection; // For TYPE_COLLECTION
    private List<History> histories; // For TYPE_HISTORY

    /**
     * Private so that every instance gets its type from one of the factories.
     */
    private HomeSection() {
    }

    /**
     * Stores the list as given without copying; the topics and history factories do the same.
     */
    public static HomeSection hotMovies(String title, List<Movie> movies) {
        HomeSection section = new HomeSection();
        section.type = TYPE_HOT_MOVIES;
        section.title = title;
        section.movies = movies;
        return section;
    }

    public static HomeSection topics(String title, List<Topic> topics) {
        HomeSection section = new HomeSection();
        section.type = TYPE_TOPICS;
        section.title = title;
        section.topics = topics;
        return section;
    }

    /**
     * Title and movies come from the collection itself; a null collection gives an empty title and
     * null movies instead of throwing.
     */
    public static HomeSection collection(Collection collection) {
        HomeSection section = new HomeSection();
        section.type = TYPE_COLLECTION;
        section.title = collection != null ? collection.getName() : "";
        section.collection = collection;
        section.movies = collection != null ? collection.getMovies() : null;
        return section;
    }

    public static HomeSection history(String title, List<History> histories) {
        HomeSection section = new HomeSection();
        section.type = TYPE_HISTORY;
        section.title = title;
        section.histories = histories;
        return section;
    }

    public int getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public List<Movie> getMovies() {
        return movies;
    }

    public List<Topic> getTopics() {
        return topics;
    }

    public Collection getCollection() {
        return collection;
    }

    public List<History> getHistories() {
        return histories;
    }
}
