/*
 * Gson model of an episode whose fields accept several JSON spellings through alternate names, so
 * replies using server or server_name, link or url and so on fill the same field. The config field
 * holds a nested JSON document as a string, and getParsedConfig turns it into an EpisodeConfig on
 * each call. Subtitle describes one subtitle track and appears both in the episode's own subtitles
 * list and inside EpisodeConfig, which also reports whether its intro and outro ranges are usable.
 */
package com.tv.rophimm.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class Episode {
    @SerializedName(value = "id")
    private Integer id;

    @SerializedName(value = "name")
    private String name;

    @SerializedName(value = "server", alternate = {"server_name"})
    private String server;

    @SerializedName(value = "season_number", alternate = {"seasonNumber"})
    private Integer seasonNumber;

    @SerializedName(value = "movieId", alternate = {"movie_id", "id_movie"})
    private Integer movieId;

    @SerializedName(value = "createdAt")
    private String createdAt;

    @SerializedName(value = "currentTime")
    private String currentTime;

    @SerializedName(value = "duration")
    private String duration;

    @SerializedName(value = "slug")
    private String slug;

    @SerializedName(value = "poster")
    private String poster;

    @SerializedName(value = "air_date")
    private String airDate;

    /**
     * Any of link, url, stream_url or video_url lands here; if a reply carries more than one, Gson
     * keeps the value it reads last.
     */
    @SerializedName(value = "link", alternate = {"url", "stream_url", "video_url"})
    private String link;

    @SerializedName(value = "encrypted_url")
    private String encryptedUrl;

    @SerializedName(value = "type")
    private String type;

    @SerializedName(value = "config")
    private String config; // JSON string of EpisodeConfig

    @SerializedName(value = "subtitles", alternate = {"subs"})
    private List<Subtitle> subtitles;

    public Episode() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServer() {
        return server;
    }

    public void setServer(String server) {
        this.server = server;
    }

    public Integer getSeasonNumber() {
        return seasonNumber;
    }

    public void setSeasonNumber(Integer seasonNumber) {
        this.seasonNumber = seasonNumber;
    }

    public Integer getMovieId() {
        return movieId;
    }

    public void setMovieId(Integer movieId) {
        this.movieId = movieId;
    }

    public String getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(String createdAt) {
        this.createdAt = createdAt;
    }

    public String getCurrentTime() {
        return currentTime;
    }

    public String getDuration() {
        return duration;
    }

    public String getSlug() {
        return slug;
    }

    public String getPoster() {
        return poster;
    }

    public String getAirDate() {
        return airDate;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getEncryptedUrl() {
        return encryptedUrl;
    }

    public void setEncryptedUrl(String encryptedUrl) {
        this.encryptedUrl = encryptedUrl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    /**
     * Parses config anew with a fresh Gson on every call, so repeated calls return distinct
     * objects and repeat the parsing work; null or empty config and any parsing failure all give
     * null, so callers cannot tell bad JSON from absent config.
     */
    public EpisodeConfig getParsedConfig() {
        if (config == null || config.isEmpty()) {
            return null;
        }
        try {
            Gson gson = new Gson();
            return gson.fromJson(config, EpisodeConfig.class);
        } catch (Exception e) {
            return null;
        }
    }

    public List<Subtitle> getSubtitles() {
        return subtitles;
    }

    public void setSubtitles(List<Subtitle> subtitles) {
        this.subtitles = subtitles;
    }

    /**
     * One subtitle track; url, language and label each accept alternate keys, and priority is
     * boxed so it is null when absent.
     */
    public static class Subtitle {
        @SerializedName(value = "url", alternate = {"link", "vtt_url"})
        private String url;

        @SerializedName(value = "language", alternate = {"lang", "code"})
        private String language;

        @SerializedName(value = "label", alternate = {"name"})
        private String label;

        @SerializedName(value = "priority")
        private Integer priority;

        public Subtitle() {
        }

        public String getLanguage() {
            return language;
        }

        public String getUrl() {
            return url;
        }

        public String getLabel() {
            return label;
        }

        public Integer getPriority() {
            return priority;
        }
    }

    /**
     * Timing markers and extras decoded from the config string; the four times are primitive
     * longs, so missing keys read as 0, which hasIntro and hasOutro treat as unset.
     */
    public static class EpisodeConfig {
        @SerializedName("introStart")
        private long introStart;

        @SerializedName("introEnd")
        private long introEnd;

        @SerializedName("outroStart")
        private long outroStart;

        @SerializedName("outroEnd")
        private long outroEnd;

        @SerializedName("thumbs")
        private String thumbs;

        @SerializedName("subtitles")
        private List<Subtitle> subtitles;

        public EpisodeConfig() {
        }

        public long getIntroStart() {
            return introStart;
        }

        public long getIntroEnd() {
            return introEnd;
        }

        public long getOutroStart() {
            return outroStart;
        }

        public long getOutroEnd() {
            return outroEnd;
        }

        public String getThumbs() {
            return thumbs;
        }

        public List<Subtitle> getSubtitles() {
            return subtitles;
        }

        /**
         * True only for a range that ends after it starts and after 0: introStart 30, introEnd 90
         * gives true; introEnd 0, or introEnd equal to introStart, gives false.
         */
        public boolean hasIntro() {
            return introEnd > introStart && introEnd > 0;
        }

        /**
         * Needs a positive outroStart; outroEnd 0 counts as open-ended, otherwise it must exceed
         * the start. Example: start 1200, end 0 gives true; start 1200, end 1100 gives false;
         * start 0 gives false whatever the end.
         */
        public boolean hasOutro() {
            return outroStart > 0 && (outroEnd == 0 || outroEnd > outroStart);
        }


    }
}
