/*
 * Holds the parsed status of a TV sign-in code. isPending and isConfirmed compare the status
 * string exactly, so a null or differently cased status counts as neither.
 */
package com.tv.rophimm.model;

/**
 * The body of GET /api/v1/auth/tv/status/{code}: status is "pending" until a phone confirms the
 * code, then "confirmed" with accessToken and user; any other status ("expired") ends polling.
 */
public class AuthTvStatusResponse {
    private String status;
    private String accessToken;
    private User user;

    /**
     * The empty constructor lets the parser create the object before it fills the fields.
     */
    public AuthTvStatusResponse() {
    }

    public String getStatus() {
        return status;
    }

    public boolean isConfirmed() {
        return "confirmed".equals(status);
    }

    public boolean isPending() {
        return "pending".equals(status);
    }

    public String getAccessToken() {
        return accessToken;
    }

    public User getUser() {
        return user;
    }

    /** The user a confirmed code carries: the same fields as the profile's. */
    public static class User extends com.tv.rophimm.model.User {
    }
}
