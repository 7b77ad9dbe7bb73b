/*
 * Gson adapter for Float values that keeps NaN out of both the written JSON and the parsed result.
 */
package com.bradevan.safe.strategy;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * Maps NaN to 0 in both directions. A null value is written as JSON null.
 */
public class FloatTypeAdapter extends TypeAdapter<Float> {

    @Override
    public void write(JsonWriter out, Float value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else if (Float.isNaN(value)) {
            // NaN is written as the double 0, which appears in the JSON as 0.0.
            out.value(0d);
        } else {
            out.value(value);
        }
    }

    @Override
    public Float read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            in.nextNull();
            return null;
        }
        // The number is read as a double and narrowed to float, so 0.1 comes back as the nearest
        // float and values beyond float range become infinity.
        float value = (float) in.nextDouble();
        if (Float.isNaN(value)) {
            return 0f;
        }
        return value;
    }
}
