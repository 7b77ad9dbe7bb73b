package com.bradevan.safe.persistence.entity;

/**
 * A privacy statement of a tenant.
 */
public class PrivacyStatement extends BaseEntity {

}
