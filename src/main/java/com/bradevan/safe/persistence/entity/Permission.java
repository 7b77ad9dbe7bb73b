package com.bradevan.safe.persistence.entity;

/**
 * A stored permission.
 */
public class Permission extends BaseEntity {

}
