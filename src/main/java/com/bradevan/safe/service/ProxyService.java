/*
 * Declares forwarding of a request body with a given HTTP method.
 */
package com.bradevan.safe.service;

import javax.servlet.http.HttpServletRequest;

import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;

public interface ProxyService {
	ResponseEntity<byte[]> proxyRequest(String requestDto, HttpMethod method, HttpServletRequest request);
}
