/*
 * An empty mirror type that adds nothing to the base fields.
 */
package com.bradevan.safe.change.stream.model;

public class ContainerMirror extends BaseEntityMirror {
}
