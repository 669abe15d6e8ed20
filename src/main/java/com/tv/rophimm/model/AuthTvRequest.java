/*
 * Carries only the device name, which is fixed at construction and serialized as the request body.
 */
package com.tv.rophimm.model;

/**
 * The body of POST /api/v1/auth/tv/request: {"deviceName": "..."}.
 */
public class AuthTvRequest {
    private String deviceName;

    public AuthTvRequest(String deviceName) {
        this.deviceName = deviceName;
    }
}
