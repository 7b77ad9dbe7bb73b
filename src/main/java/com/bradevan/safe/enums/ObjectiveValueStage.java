/*
 * Value stages declared in order, from not yet realised to delivered.
 */
package com.bradevan.safe.enums;

public enum ObjectiveValueStage {

	VALUE_NOT_YET_REALIZED, VALUE_EMERGING, VALUE_DELIVERED
}
