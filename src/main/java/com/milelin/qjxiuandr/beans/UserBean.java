package com.milelin.qjxiuandr.beans;

import java.io.Serializable;

/**
 * The logged-in user, as the login page hands it over through setUserInfo. Saved to a file with
 * Java serialization, so it stays Serializable.
 */
public class UserBean implements Serializable {
    private int id;
    private String token;
    private String nick;
    private String info;
    private String avatarUrl;

    public int getId() {
        return id;
    }

    public String getToken() {
        return token;
    }

    public String getNick() {
        return nick;
    }

    public String getInfo() {
        return info;
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }
}
