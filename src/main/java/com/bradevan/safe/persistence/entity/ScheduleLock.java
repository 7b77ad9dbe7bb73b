/*
 * Records a named lock with the holder's identifier and the time it was taken, stored as a Spring
 * Data document whose id comes from the @Id field. Neither constructor sets that id, and it has no
 * setter, so it gets a value only through the mapping layer.
 */
package com.bradevan.safe.persistence.entity;

import java.util.Date;

import org.springframework.data.annotation.Id;

public class ScheduleLock {

    @Id
    String id;
    String name;
    String lockBy;
    Date lockAt;

    public ScheduleLock(){

    }

    /**
     * The argument order is lockBy, then name, which differs from the field order. Both are
     * Strings, so passing them swapped still compiles.
     */
    public ScheduleLock(String lockBy, String name, Date lockAt){
        this.lockBy =lockBy;
        this.name = name;
        this.lockAt = lockAt;
    }

    public String getId() {
        return id;
    }

    public String getLockBy() {
        return lockBy;
    }

    public void setLockBy(String lockBy) {
        this.lockBy = lockBy;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Date getLockAt() {
        return lockAt;
    }

    public void setLockAt(Date lockAt) {
        this.lockAt = lockAt;
    }

}
