package com.bradevan.safe.config.filter;

import com.bradevan.safe.utils.SystemUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.http.HttpStatus;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * Guards the /system routes: a request passes with HTTP basic credentials whose password is the
 * system password (set through /system/monitor/resetpass), and its session stays signed in.
 */
@Component
public class SystemAuthenticaitonFilter {

	private static final String SIGNED_IN = "systemSignedIn";

	public void doFilter(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		if (Boolean.TRUE.equals(request.getSession().getAttribute(SIGNED_IN))) {
			return;
		}
		String authorization = request.getHeader("Authorization");
		if (authorization != null && authorization.startsWith("Basic ")) {
			String[] credentials = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
			if (credentials.length == 2 && SystemUtil.checkSysPass(credentials[1])) {
				request.getSession().setAttribute(SIGNED_IN, true);
				return;
			}
		}
		response.setHeader("WWW-Authenticate", "Basic realm=\"system\"");
		throw new SystemAuthenticationException();
	}

	@ResponseStatus(HttpStatus.UNAUTHORIZED)
	public static class SystemAuthenticationException extends RuntimeException {
	}
}
