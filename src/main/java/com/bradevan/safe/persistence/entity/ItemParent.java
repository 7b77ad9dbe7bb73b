package com.bradevan.safe.persistence.entity;

/**
 * The parent item setting of a session.
 */
public class ItemParent {

}
