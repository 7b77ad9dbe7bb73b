/*
 * Team mirror that adds no fields or methods to BaseEntityMirror.
 */
package com.bradevan.safe.change.stream.model;

public class TeamMirror extends BaseEntityMirror {
}
