package com.bradevan.safe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To be used in Log objects generated for spring-data objects annotated with @GenerateLog. When set, the field in the
 * object will use this name instead of the field name of the parent object.
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface RenameField {
	/**
	 * Name of the parent field this Log field maps to.
	 */
	String value();
}
