/*
 * Builds OAuth2 client and resource-server settings from Spring Environment properties, with
 * default token, authorization and user-info endpoints when a property is missing. The getters
 * change and return fields held by this instance rather than new objects. As a result,
 * getOktaResource and getGoogleResource configure the same ResourceServerProperties, and whichever
 * runs last sets its user-info URI. env is injected, so these getters need a Spring-managed
 * instance.
 */
package com.bradevan.safe.init;

import java.util.ArrayList;
import java.util.Arrays;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.security.oauth2.resource.ResourceServerProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.core.env.Environment;
import org.springframework.security.oauth2.client.token.grant.code.AuthorizationCodeResourceDetails;
import org.springframework.security.oauth2.common.AuthenticationScheme;

class ClientResources {

	@NestedConfigurationProperty
	private AuthorizationCodeResourceDetails client = new AuthorizationCodeResourceDetails();

	@Autowired
	private Environment env;

	@NestedConfigurationProperty
	private ResourceServerProperties resource = new ResourceServerProperties();

	public AuthorizationCodeResourceDetails getGoogleClient() {
		// A missing google.client.id or google.client.secret property gives null here, because no
		// default is supplied.
		client.setClientId(env.getProperty("google.client.id"));
		client.setClientSecret(env.getProperty("google.client.secret"));
		client.setAccessTokenUri(env.getProperty("google.token.url", "https://www.googleapis.com/oauth2/v4/token"));
		client.setUserAuthorizationUri(env.getProperty("google.auth.url", "https://accounts.google.com/o/oauth2/v2/auth"));
		// Splitting the comma-joined literal yields two scope entries, email and profile; copying
		// into an ArrayList makes the list resizable.
		client.setScope(new ArrayList<String>(Arrays.asList(
				"https://www.googleapis.com/auth/userinfo.email,https://www.googleapis.com/auth/userinfo.profile"
						.split(","))));
		// Client credentials are sent as form parameters when requesting the access token.
		client.setClientAuthenticationScheme(AuthenticationScheme.form);
		// The access token is sent as a query parameter when accessing the protected user info resource.
		client.setAuthenticationScheme(AuthenticationScheme.query);	
		return client;
	}
	
    public ResourceServerProperties getOktaResource() {
		resource.setUserInfoUri("https://sample-tenant.example/oauth2/v1/userinfo");
		resource.setPreferTokenInfo(true);
		return resource;
    }
	
    public ResourceServerProperties getGoogleResource() {
		resource.setUserInfoUri(env.getProperty("google.userinfo.url", "https://www.googleapis.com/oauth2/v3/userinfo"));
		resource.setPreferTokenInfo(true);
		return resource;
    }
	
}
