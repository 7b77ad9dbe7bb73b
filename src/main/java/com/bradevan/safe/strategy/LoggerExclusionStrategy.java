/*
 * Gson exclusion strategy that serializes only fields annotated with GenerateFieldlog, skipping
 * every other field, while never skipping a whole class.
 */
package com.bradevan.safe.strategy;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.bradevan.safe.annotations.GenerateFieldlog;

public class LoggerExclusionStrategy implements ExclusionStrategy {
  @Override
  public boolean shouldSkipField(FieldAttributes fieldAttributes) {
    GenerateFieldlog annotation = fieldAttributes.getAnnotation(GenerateFieldlog.class);
    return annotation == null;
  }

  @Override
  public boolean shouldSkipClass(Class<?> aClass) {
    return false;
  }
}
