/*
 * Redirects an unauthenticated request to the login page, with the full URL that was requested
 * appended as an encoded returnTo query parameter.
 */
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

public class ReturnToLoginEntryPoint extends LoginUrlAuthenticationEntryPoint {
    private static final Logger LOGGER = LoggerFactory.getLogger(ReturnToLoginEntryPoint.class);
    public ReturnToLoginEntryPoint(String loginFormUrl) {
        super(loginFormUrl);
    }

    @Override
    public void commence(HttpServletRequest request, HttpServletResponse response, AuthenticationException authException) throws IOException, ServletException {

        LOGGER.debug("Request URL is:{}", request.getRequestURL());
        LOGGER.debug("Request scheme is :{}", request.getScheme());
        // Rebuilds the whole requested URL, query string included, which getRequestURL alone
        // leaves out.
        String current = UriComponentsBuilder.fromHttpRequest(new ServletServerHttpRequest(request)).build().toUriString();
        LOGGER.debug("Current URL is:{}", current);
        String login = buildRedirectUrlToLoginPage(request, response, authException);
        // The separator keeps any existing query: "/login" gives "/login?returnTo=...", while
        // "/login?x=1" gives "/login?x=1&returnTo=...".
        String sep = login.contains("?") ? "&" : "?";
        String redirectURL = login + sep +"returnTo="+ URLEncoder.encode(current, StandardCharsets.UTF_8.name());
        LOGGER.debug("Redirecting to URL :{}", redirectURL);
        response.sendRedirect(redirectURL);
    }


}
