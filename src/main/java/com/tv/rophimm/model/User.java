/*
 * Exposes the profile read-only. balanceCoin and isPremium are primitives, so a body without them
 * reads as 0 and false rather than null.
 */
package com.tv.rophimm.model;

/**
 * The body of GET /api/v1/users/profile, filled by Gson by field name. premiumEndDate reads as
 * yyyy-MM-dd'T'HH:mm:ss; avatar is an absolute URL or a path starting with "/".
 */
public class User {
    private String id;
    private String name;
    private String email;
    private String avatar;
    private int balanceCoin;
    private String gender;
    /**
     * The parser matches the JSON key "isPremium" to this field name; the getter of the same name
     * plays no part in parsing.
     */
    private boolean isPremium;
    private String premiumEndDate;

    /**
     * The nested User in AuthTvStatusResponse extends this class without adding fields, so a
     * confirmed code carries the same data.
     */
    public User() {
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getAvatar() {
        return avatar;
    }

    public int getBalanceCoin() {
        return balanceCoin;
    }

    public String getGender() {
        return gender;
    }

    public boolean isPremium() {
        return isPremium;
    }

    public String getPremiumEndDate() {
        return premiumEndDate;
    }
}
