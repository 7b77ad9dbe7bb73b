/*
 * Adds nothing to OAuthGetTemporaryToken; the constructor just passes the server URL up, so
 * callers get the parent's parameter building.
 */
package com.atlassian.oauth.client;

import com.google.api.client.auth.oauth.OAuthGetTemporaryToken;
import com.google.api.client.util.Beta;

@Beta
public final class OAuthParametersWrapper extends OAuthGetTemporaryToken
 {

  /**
   * @param authorizationServerUrl authorization server URL
   */
  public OAuthParametersWrapper(String authorizationServerUrl) {
    super(authorizationServerUrl);
  }



}
