package com.quaravex.mmplaylistapp;

/**
 * Entity mapped to table POLICE_ACCESS_TOKEN_DAO_ENTRY.
 * The cached Police user token JSON, kept as a single row with id 0.
 */
public class PoliceAccessTokenDaoEntry {

    /**
     * When null at insert, SQLite assigns the key and the DAO copies it back here.
     */
    private Long id;
    /**
     * Must not be null when saved; the column is NOT NULL.
     */
    private String response_string;

    public PoliceAccessTokenDaoEntry() {
    }

    public PoliceAccessTokenDaoEntry(Long id, String response_string) {
        this.id = id;
        this.response_string = response_string;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getResponse_string() {
        return response_string;
    }

    public void setResponse_string(String response_string) {
        this.response_string = response_string;
    }

}
