/*
 * A plain entity holding a uuid and a user profile string for UserInfoResponseEntryDao. The
 * no-argument constructor and setters let the DAO fill an existing instance from a cursor row.
 */
package com.quaravex.mmplaylistapp;

public class UserInfoResponseEntry {

    private String uuid;
    private String userprofile;

    public UserInfoResponseEntry() {

    }

    public UserInfoResponseEntry(String uuid) {
        this.uuid = uuid;
    }

    public UserInfoResponseEntry(String uuid, String userprofile) {
        this.uuid = uuid;
        this.userprofile = userprofile;
    }

    public String getUuid() {
        return this.uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUserprofile() {
        return this.userprofile;
    }

    public void setUserprofile(String userprofile) {
        this.userprofile = userprofile;
    }
}
