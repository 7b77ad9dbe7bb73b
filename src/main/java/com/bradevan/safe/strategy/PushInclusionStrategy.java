/*
 * Gson exclusion strategy that keeps only fields annotated with PushField, skipping all others,
 * and never skips a whole class.
 */
package com.bradevan.safe.strategy;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.bradevan.safe.annotations.PushField;

public class PushInclusionStrategy implements ExclusionStrategy {
  @Override
  public boolean shouldSkipField(FieldAttributes fieldAttributes) {
    PushField annotation = fieldAttributes.getAnnotation(PushField.class);
    return annotation == null;
  }

  @Override
  public boolean shouldSkipClass(Class<?> aClass) {
    return false;
  }
}
