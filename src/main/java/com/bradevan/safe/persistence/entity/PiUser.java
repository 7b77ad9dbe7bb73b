package com.bradevan.safe.persistence.entity;

/**
 * PiUser Entity
 * 
 * 
 */
public class PiUser extends BaseEntity {

}
