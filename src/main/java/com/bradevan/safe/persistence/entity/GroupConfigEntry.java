package com.bradevan.safe.persistence.entity;

/**
 * One entry of a group configuration.
 */
public class GroupConfigEntry {

}
