/*
 * Spring Data projection that loads only an item's id and its base item links.
 */
package com.bradevan.safe.persistence.projections;

import com.bradevan.safe.persistence.entity.BaseItemLink;

import java.util.List;

public interface BaseItemProjectionBaseItemLinks {

    String getId();
    List<BaseItemLink> getBaseItemLinks();

}
