/*
 * Entity that adds one field, a workspace id string, to BaseEntity, with plain accessors.
 */
package com.bradevan.safe.persistence.entity;

public class WorkSpaceConfiguration extends BaseEntity {

    private String workSpaceId;

    public String getWorkSpaceId() {
        return workSpaceId;
    }

    public void setWorkSpaceId(String workSpaceId) {
        this.workSpaceId = workSpaceId;
    }

}
