/*
 * Serializable Gson model of a version-check reply: two Integer values under is_using_latest and
 * force_update, details of the latest version, and a string under new_sign.
 */
package com.tv.rophimm.model;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckVersionResponse implements Serializable {
    /**
     * Boxed Integer rather than int, so an absent key leaves null and callers must check for null
     * before unboxing.
     */
    @SerializedName("is_using_latest")
    private Integer isUsingLatest;
    @SerializedName("force_update")
    private Integer forceUpdate;
    @SerializedName("latest_version")
    private LatestVersionResponse latestVersion;
    @SerializedName("new_sign")
    private String newSign;

    public CheckVersionResponse() {
    }

    public Integer getIsUsingLatest() {
        return isUsingLatest;
    }

    public Integer getForceUpdate() {
        return forceUpdate;
    }

    public LatestVersionResponse getLatestVersion() {
        return latestVersion;
    }

    public String getNewSign() {
        return newSign;
    }
}
