/*
 * Supplies the current time as an instant string and a Joda DateTime.
 */
package com.okta.saml.util;

import org.joda.time.DateTime;

public interface Clock {
    String instant();
    DateTime dateTimeNow();
}
