package com.bradevan.safe.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * To provide distributed locks in scheduler events. This is applied to a method that runs at
 * predefined interval, so that only one scheduler runs across all the nodes.
 *
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface SchedLock {
	/**
	 * It is used as schedule name and lock name
	 * @return the schedule and lock name
	 */
	String name() default "";
}
