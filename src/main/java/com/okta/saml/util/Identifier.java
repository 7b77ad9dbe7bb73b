/*
 * Supplies a string identifier through its single getId method.
 */
package com.okta.saml.util;

public interface Identifier {
    String getId();
}
