package com.bradevan.safe.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * To be used in spring-data objects annotated with @Document. When set, fields
 * on the object will be updated to a corresponding log if a push happens within
 * specified time-interval. By default, a object's fields are part of log both
 * as a serializable & deserializable parent
 * 
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GenerateFieldlog {
	boolean serialize() default true; // If a field needs to be part of log on creation

	boolean deserialize() default true; // Field needs to be pushable
}
