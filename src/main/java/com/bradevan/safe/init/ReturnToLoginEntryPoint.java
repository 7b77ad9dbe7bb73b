package com.bradevan.safe.init;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.server.ServletServerHttpRequest;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.web.authentication.LoginUrlAuthenticationEntryPoint;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * When user hits url directly like /s .. it should return to previous. Here we
 * construct return to url based on current url and send it to login
 * page (except for /denied and /resetpassword).
 * 
 * In addition this retains all query params as well
 */
public class ReturnToLoginEntryPoint extends LoginUrlAuthenticationEntryPoint {

	private static final Logger LOGGER = LoggerFactory.getLogger(ReturnToLoginEntryPoint.class);

	public ReturnToLoginEntryPoint(final String loginFormUrl) {
		super(loginFormUrl);
	}

	@Override
	public void commence(final HttpServletRequest request, final HttpServletResponse response,
			final AuthenticationException authException) throws IOException, ServletException {

		LOGGER.debug("Request URL is:{}", request.getRequestURL());
		LOGGER.debug("Request scheme is :{}", request.getScheme());
		// The URL is built from the full request, so query parameters carry into returnTo.
		String current = UriComponentsBuilder.fromHttpRequest(new ServletServerHttpRequest(request)).build()
				.toUriString();
		LOGGER.debug("Current URL is:{}", current);
		final String login = this.buildRedirectUrlToLoginPage(request, response, authException);

		String uri = request.getRequestURI();
		// These two paths redirect to login without returnTo.
		if(uri!=null && (uri.startsWith("/denied") || uri.startsWith("/resetpassword"))) {
			response.sendRedirect(login);
		}else {
			// A login URL that already has a query gets "&", so "/login?x=1" becomes
			// "/login?x=1&returnTo=...".
			final String sep = (login.contains("?")) ? "&" : "?";
			final String redirectURL = login + sep + "returnTo=" + URLEncoder.encode(current, StandardCharsets.UTF_8.name());
			LOGGER.debug("Redirecting to URL :{}", redirectURL);

			response.sendRedirect(redirectURL);
		}
	}
}
