/*
 * Gson model of one history entry: an id, a Movie, creation and update timestamps as strings, an
 * episode list and a string under episodesData. Only episodes has a setter, so a caller can
 * replace that list after deserialization.
 */
package com.tv.rophimm.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class History {
    /**
     * Primitive int, so an entry without id reads as 0.
     */
    private int id;
    private Movie movie;
    private String createdAt;
    private String updatedAt;
    private List<Episode> episodes;
    @SerializedName("episodesData")
    private String episodesData; // Raw episodesData from API

    public History() {
    }

    public int getId() {
        return id;
    }

    public Movie getMovie() {
        return movie;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public String getUpdatedAt() {
        return updatedAt;
    }

    public List<Episode> getEpisodes() {
        return episodes;
    }

    public String getEpisodesData() {
        return episodesData;
    }

    public void setEpisodes(List<Episode> episodes) {
        this.episodes = episodes;
    }
}
