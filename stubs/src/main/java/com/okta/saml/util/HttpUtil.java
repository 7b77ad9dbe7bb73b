// Stand-in for Okta's SAML toolkit (com.okta.saml), which is not served: the program only names this class (as a logger category).
package com.okta.saml.util;

public class HttpUtil {
}
