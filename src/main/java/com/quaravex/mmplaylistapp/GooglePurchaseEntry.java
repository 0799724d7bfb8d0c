package com.quaravex.mmplaylistapp;

/**
 * Entity mapped to table GOOGLE_PURCHASE_ENTRY.
 * Google purchase reports waiting to be sent to LCM; ids are assigned by SQLite.
 */
public class GooglePurchaseEntry {

    /**
     * Null until the row is inserted; the DAO then copies in the row id SQLite assigned.
     */
    private Long id;
    /**
     * Must be set before saving, since its column is NOT NULL.
     */
    private String purchase_response;

    public GooglePurchaseEntry() {
    }

    public GooglePurchaseEntry(Long id, String purchase_response) {
        this.id = id;
        this.purchase_response = purchase_response;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPurchase_response() {
        return purchase_response;
    }

    public void setPurchase_response(String purchase_response) {
        this.purchase_response = purchase_response;
    }

}
