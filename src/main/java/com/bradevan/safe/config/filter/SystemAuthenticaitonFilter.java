/*
 * Signs a session in once. After the first request whose password parameter matches, a session
 * attribute lets every later request in that HTTP session pass without the password. A request
 * with neither the attribute nor a matching password gets an exception that Spring turns into 401.
 */
package com.bradevan.safe.config.filter;

import com.bradevan.safe.utils.SystemUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Guards the /system routes: a request passes with the system password (set through
 * /system/monitor/resetpass) in its "password" parameter, and its session stays signed in. Not as HTTP
 * basic credentials: the security chain checks those against the program's users first.
 */
@Component
public class SystemAuthenticaitonFilter {

	private static final String SIGNED_IN = "systemSignedIn";

	public void doFilter(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		// getSession() creates a session if none exists; an absent attribute reads as null, which
		// Boolean.TRUE.equals counts as not signed in.
		if (Boolean.TRUE.equals(request.getSession().getAttribute(SIGNED_IN))) {
			return;
		}
		if (SystemUtil.checkSysPass(request.getParameter("password"))) {
			request.getSession().setAttribute(SIGNED_IN, true);
			return;
		}
		throw new SystemAuthenticationException();
	}

	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	public static class SystemAuthenticationException extends RuntimeException {
	}
}
