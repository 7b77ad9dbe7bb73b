package com.bradevan.safe.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * To be used in spring-data objects annotated with @Document. When set, a
 * corresponding Log<Tclass> will be created and will become part of every push
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface GenerateLog {

}
