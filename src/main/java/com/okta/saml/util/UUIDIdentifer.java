/*
 * Returns a new random UUID prefixed with y on each call, so every id begins with a letter.
 */
package com.okta.saml.util;

import java.util.UUID;

public class UUIDIdentifer implements Identifier {
    @Override
    public String getId() {
        return "y" + UUID.randomUUID().toString();
    }
}
