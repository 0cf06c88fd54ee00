package com.ralnoro.iwawadraw.bean;

/**
 * One kid profile: uid names the picture folder, lid and lname are the launcher's kid id and name.
 */
public class User {
    private String uid;
    private String lid;
    private String lname;

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }

    public String getLid() {
        return lid;
    }

    public void setLid(String lid) {
        this.lid = lid;
    }

    public String getLname() {
        return lname;
    }

    public void setLname(String lname) {
        this.lname = lname;
    }
}
