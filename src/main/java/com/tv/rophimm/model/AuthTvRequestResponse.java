/*
 * Gson model holding four values read from the JSON keys code, qrPayload, expiresAt and
 * expiresInSeconds; the no-argument constructor lets Gson build instances, and the four-argument
 * one fills every field directly.
 */
package com.tv.rophimm.model;

import com.google.gson.annotations.SerializedName;

public class AuthTvRequestResponse {
    @SerializedName("code")
    private String code;

    @SerializedName("qrPayload")
    private String qrPayload;

    @SerializedName("expiresAt")
    private String expiresAt;

    /**
     * Primitive int, so a reply without expiresInSeconds yields 0 rather than null, and a caller
     * cannot tell a missing value from a real zero.
     */
    @SerializedName("expiresInSeconds")
    private int expiresInSeconds;

    public AuthTvRequestResponse() {
    }

    public AuthTvRequestResponse(String code, String qrPayload, String expiresAt, int expiresInSeconds) {
        this.code = code;
        this.qrPayload = qrPayload;
        this.expiresAt = expiresAt;
        this.expiresInSeconds = expiresInSeconds;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getQrPayload() {
        return qrPayload;
    }

    public void setQrPayload(String qrPayload) {
        this.qrPayload = qrPayload;
    }

    public String getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(String expiresAt) {
        this.expiresAt = expiresAt;
    }

    public int getExpiresInSeconds() {
        return expiresInSeconds;
    }

    public void setExpiresInSeconds(int expiresInSeconds) {
        this.expiresInSeconds = expiresInSeconds;
    }
}
