package com.bradevan.safe.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * To be used in Log objects generated for spring-data objects annotated with @GenerateLog. When set, fields in the object will 
 * be read or updated if a push happens within specified time-interval
 *
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface PushField {
	boolean serialize() default true; // If a field needs to be read on update
	boolean deserialize() default true; // Field needs be used to update parent on updating log
}
