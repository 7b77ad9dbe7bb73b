/*
 * Gson adapter for Double that turns NaN into 0.0 both when writing and when reading, and reads
 * JSON null back as null.
 */
package com.bradevan.safe.strategy;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.bradevan.safe.utils.PropertyValidator;

import java.io.IOException;

public class DoubleTypeAdapter extends TypeAdapter<Double> {

  @Override
  public void write(JsonWriter out, Double value) throws IOException {
    // Only values that PropertyValidator accepts are checked for NaN; any other value is written
    // as given.
    if (PropertyValidator.isValid(value) && Double.isNaN(value)) {
      out.value(0.0d);
    } else {
      out.value(value);
    }
  }

  @Override
  public Double read(JsonReader in) throws IOException {
    if (in.peek() == JsonToken.NULL) {
      in.nextNull();
      return null;
    }
    Double value = in.nextDouble();
    if (Double.isNaN(value)) {
      return 0.0d;
    }
    return value;
  }
}
