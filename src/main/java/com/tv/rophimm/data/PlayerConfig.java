/*
 * Mutable holder of player settings: subtitle size, vertical position and color, whether two
 * subtitle tracks are used, the language code and URL of each track, and the playback speed. The
 * no-argument constructor fills in defaults, while the full constructor takes every subtitle value
 * from the caller and still starts the speed at 1.0. Values are read and changed only through
 * plain getters and setters, none of which validate, so null enums or strings pass straight
 * through. Nothing is synchronized, so an instance shared across threads needs outside
 * coordination.
 */
package com.tv.rophimm.data;

import android.graphics.Color;

public class PlayerConfig {

    private SubtitleSize subSize;
    private SubtitlePosition subPosition;
    /**
     * Packed ARGB color int in the android.graphics.Color format; the default is opaque white.
     */
    private int subColor;
    private boolean dualSub;
    /**
     * Three-letter ISO 639-2 codes; the defaults "vie" and "eng" select Vietnamese as primary and
     * English as secondary.
     */
    private String subLangPrimary;
    private String subLangSecondary;

    /**
     * Start as empty strings, not null, after the no-argument constructor; the full constructor
     * and the setters may store null.
     */
    private String primarySubUrl;
    private String secondarySubUrl;

    /**
     * Multiplier where 1.0 is normal speed; the setter accepts any float, including zero or
     * negative values.
     */
    private float playbackSpeed;

    public PlayerConfig() {
        this.subSize = SubtitleSize.NORMAL;
        this.subPosition = SubtitlePosition.LOW;
        this.subColor = Color.WHITE;
        this.dualSub = false;
        this.subLangPrimary = "vie";
        this.subLangSecondary = "eng";
        this.primarySubUrl = "";
        this.secondarySubUrl = "";
        this.playbackSpeed = 1.0f;
    }

    /**
     * Stores every argument as given, with no null or range checks; the speed is 1.0, as above.
     */
    public PlayerConfig(SubtitleSize subSize, SubtitlePosition subPosition, int subColor,
                        boolean dualSub, String subLangPrimary, String subLangSecondary, String primarySubUrl, String secondarySubUrl) {
        this.subSize = subSize;
        this.subPosition = subPosition;
        this.subColor = subColor;
        this.dualSub = dualSub;
        this.subLangPrimary = subLangPrimary;
        this.subLangSecondary = subLangSecondary;
        this.primarySubUrl = primarySubUrl;
        this.secondarySubUrl = secondarySubUrl;
        this.playbackSpeed = 1.0f;
    }

    public SubtitleSize getSubSize() {
        return subSize;
    }
    public SubtitlePosition getSubPosition() {
        return subPosition;
    }
    public int getSubColor() {
        return subColor;
    }
    public boolean isDualSub() {
        return dualSub;
    }
    public String getSubLangPrimary() {
        return subLangPrimary;
    }
    public String getSubLangSecondary() {
        return subLangSecondary;
    }
    public String getPrimarySubUrl() {
        return primarySubUrl;
    }
    public String getSecondarySubUrl() {
        return secondarySubUrl;
    }
    public float getPlaybackSpeed() {
        return playbackSpeed;
    }

    public void setSubSize(SubtitleSize subSize) {
        this.subSize = subSize;
    }
    public void setSubPosition(SubtitlePosition subPosition) {
        this.subPosition = subPosition;
    }
    public void setSubColor(int subColor) {
        this.subColor = subColor;
    }
    public void setDualSub(boolean dualSub) {
        this.dualSub = dualSub;
    }
    public void setSubLangPrimary(String subLangPrimary) {
        this.subLangPrimary = subLangPrimary;
    }
    public void setSubLangSecondary(String subLangSecondary) {
        this.subLangSecondary = subLangSecondary;
    }
    public void setPrimarySubUrl(String primarySubUrl) {
        this.primarySubUrl = primarySubUrl;
    }
    public void setSecondarySubUrl(String secondarySubUrl) {
        this.secondarySubUrl = secondarySubUrl;
    }
    public void setPlaybackSpeed(float playbackSpeed) {
        this.playbackSpeed = playbackSpeed;
    }

    /**
     * Prints only the six styling and language fields; the two URLs and the playback speed never
     * appear in this text.
     */
    @Override
    public String toString() {
        return "PlayerConfig(" +
                "subSize=" + subSize +
                ", subPosition=" + subPosition +
                ", subColor=" + subColor +
                ", dualSub=" + dualSub +
                ", subLangPrimary=" + subLangPrimary +
                ", subLangSecondary=" + subLangSecondary +
                ")";
    }
}
