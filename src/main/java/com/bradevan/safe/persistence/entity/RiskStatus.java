package com.bradevan.safe.persistence.entity;

/**
 * A status a risk can take.
 */
public class RiskStatus extends BaseEntity {

}
