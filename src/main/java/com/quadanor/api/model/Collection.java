package com.quadanor.api.model;

/**
 * A collection of things owned by a user; a created collection is valid only with an id above 0.
 */
public class Collection {

    /**
     * Stays 0 unless filled in, and 0 marks a collection not created.
     */
    private long id;

    public Collection() {
    }

    public long getId() {
        return id;
    }
}
