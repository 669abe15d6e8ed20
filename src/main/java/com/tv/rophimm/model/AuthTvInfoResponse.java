/*
 * These fields have no getters or setters, so only reflection-based parsing can fill or read them.
 */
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
}
