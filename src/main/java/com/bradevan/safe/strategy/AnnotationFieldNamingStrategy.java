/*
 * Gson field naming strategy that names a field by its RenameField annotation value, or by its
 * Java field name when the field carries none.
 */
package com.bradevan.safe.strategy;

import com.google.gson.FieldNamingStrategy;
import com.bradevan.safe.annotations.RenameField;

import java.lang.reflect.Field;

public class AnnotationFieldNamingStrategy implements FieldNamingStrategy {
  @Override
  public String translateName(Field field) {
    RenameField annotation = field.getAnnotation(RenameField.class);
    String fieldName = field.getName();
    if (annotation != null) {
      if (annotation.value() != null) {
        return annotation.value();
      }
    }
    return fieldName;
  }
}
