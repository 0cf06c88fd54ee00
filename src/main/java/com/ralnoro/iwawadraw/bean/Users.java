package com.ralnoro.iwawadraw.bean;

import java.util.List;

/**
 * The stored kid profiles, kept as JSON in the pref "users_json".
 */
public class Users {
    private List<User> user;

    public List<User> getUser() {
        return user;
    }

    public void setUser(List<User> user) {
        this.user = user;
    }
}
