/*
 * Serializable Gson model describing the newest release: a numeric version code, a display name, a
 * download link and three separate log strings under change_log, movie_log and sport_log.
 */
package com.tv.rophimm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class LatestVersionResponse implements Serializable {
    /**
     * Boxed Integer, so a reply without version_code leaves null; comparing it with a local code
     * needs a null check first.
     */
    @SerializedName("version_code")
    private Integer versionCode;
    @SerializedName("version_name")
    private String versionName;
    @SerializedName("change_log")
    private String changeLog;
    @SerializedName("movie_log")
    private String movieLog;
    @SerializedName("sport_log")
    private String sportLog;
    @SerializedName("link_download")
    private String linkDownload;

    public LatestVersionResponse() {
    }

    public Integer getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getChangeLog() {
        return changeLog;
    }

    public String getMovieLog() {
        return movieLog;
    }

    public String getSportLog() {
        return sportLog;
    }

    public String getLinkDownload() {
        return linkDownload;
    }
}
