/*
 * Immutable, serializable user record of profile fields, age data and a guest flag; the
 * no-argument constructor gives empty strings, false flags and age group 0.
 */
package cn.m4399.operate;

import androidx.annotation.NonNull;

import java.io.Serializable;

/**
 * Simple class of User information.
 */
public final class UserInfo implements Serializable {

    private final String username;
    private final String nickname;
    private final String avatar;
    private final String email;
    private final String phone;
    private final boolean adult;
    private final int ageGroup;
    private final boolean guest;

    /**
     * An empty user holding default values.
     */
    public UserInfo() {
        this.username = "";
        this.nickname = "";
        this.avatar = "";
        this.email = "";
        this.phone = "";
        this.adult = false;
        this.ageGroup = 0;
        this.guest = false;
    }

    public UserInfo(String username, String nickname, String avatar, String email, String phone, boolean adult, int ageGroup, boolean guest) {
        // Values are stored as given; null strings are not replaced.
        this.username = username;
        this.nickname = nickname;
        this.avatar = avatar;
        this.email = email;
        this.phone = phone;
        this.adult = adult;
        this.ageGroup = ageGroup;
        this.guest = guest;
    }

    public String getUsername() {
        return username;
    }

    @NonNull
    @Override
    public String toString() {
        // Includes only username, nickname, avatar and email; phone, the age fields and the guest
        // flag are left out.
        return "User: [" + getUsername() + "," + nickname + ", " + avatar + ", " + email + "]";
    }
}
