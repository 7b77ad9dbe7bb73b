package com.bradevan.safe.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Reflection-based equality and hashing. Callers must pass the same exclusions to both methods so
 * that equal objects hash equally.
 */
public class EqualsHashCodeHelper {

    /**
     * Helper method to compare two objects by their declared non-static fields, with optional field exclusions.
     *
     * @param obj1       the first object
     * @param obj2       the second object
     * @param exclusions field names to exclude from comparison
     * @return true if objects are equal, considering all declared fields except the excluded ones
     */
    public static boolean equals(Object obj1, Object obj2, String... exclusions) {
        if (obj1 == obj2) return true;
        if (obj1 == null || obj2 == null) return false;
        // Requires the exact same runtime class, so a subclass instance never equals a superclass
        // instance.
        if (obj1.getClass() != obj2.getClass()) return false;

        // Create a list of excluded fields
        List<String> excludedFields = Arrays.asList(exclusions);

        try {
            // Get declared fields
            Field[] fields = obj1.getClass().getDeclaredFields();
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) continue;  // Skip static fields
                if (excludedFields.contains(field.getName())) continue;  // Skip excluded fields

                // Needed to read private fields.
                field.setAccessible(true);
                Object val1 = field.get(obj1);
                Object val2 = field.get(obj2);

                // Compare values
                if (!Objects.equals(val1, val2)) return false;
            }
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error during equals comparison", e);
        }

        return true;
    }

    /**
     * Helper method to generate a hash code for the given object, with optional field exclusions.
     *
     * @param obj        the object
     * @param exclusions field names to exclude from hash code generation
     * @return the hash code based on all declared non-static fields except the excluded ones
     */
    public static int hashCode(Object obj, String... exclusions) {
        if (obj == null) return 0;

        // Create a list of excluded fields
        List<String> excludedFields = Arrays.asList(exclusions);

        try {
            Field[] fields = obj.getClass().getDeclaredFields();
            // Sized for every declared field. index counts only the fields actually collected.
            Object[] values = new Object[fields.length];
            int index = 0;
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) continue;  // Skip static fields
                if (excludedFields.contains(field.getName())) continue;  // Skip excluded fields

                field.setAccessible(true);
                Object fieldValue = field.get(obj);
                values[index++] = fieldValue;
            }

            // Trim the array to the number of fields collected
            values = Arrays.copyOf(values, index);

            // Values are hashed in declaration order, so reordering fields changes the result.
            return Objects.hash(values);
        } catch (IllegalAccessException e) {
            throw new RuntimeException("Error during hashCode calculation", e);
        }
    }


    public static boolean equals(Object obj1, Object obj2) {
        // Static fields are already skipped, so these names matter only when they are declared as
        // instance fields.
        return equals(obj1, obj2, "serialVersionUID", "logger", "LOGGER");
    }

    public static int hashCode(Object obj) {
        return hashCode(obj, "serialVersionUID", "logger", "LOGGER");
    }

}
