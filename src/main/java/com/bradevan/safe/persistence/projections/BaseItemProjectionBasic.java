/*
 * Spring Data projection that reads only an item's id and title.
 */
package com.bradevan.safe.persistence.projections;

public interface BaseItemProjectionBasic {

    String getId();
    String getTitle();
}
