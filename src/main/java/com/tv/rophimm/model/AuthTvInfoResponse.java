package com.tv.rophimm.model;

/**
 * The body of GET /api/v1/auth/tv/info/{code}: the code, the device that asked for it and its
 * status.
 */
public class AuthTvInfoResponse {
    private String code;
    private String deviceName;
    private String status;
    private String expiresAt;

    public AuthTvInfoResponse() {
    }

    public String getCode() {
        return code;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getStatus() {
        return status;
    }

    public String getExpiresAt() {
        return expiresAt;
    }
}
