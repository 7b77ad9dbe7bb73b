/*
 * Forwards a JSON body to the export server URL from the app init config and hands the binary
 * reply back as an attachment named output.pdf. Most incoming headers are copied onto the upstream
 * request and a few are removed. The reply keeps the upstream body, content type, length and
 * status. Failures are logged and become bodiless 502 or 500 replies instead of exceptions.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.utils.StringUtils;

import java.net.URI;
import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class ProxyServiceImpl implements ProxyService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProxyServiceImpl.class);

	private final RestTemplate restTemplate;
	private final AppInitConfigService appInitConfigService;

	@Autowired
	public ProxyServiceImpl(RestTemplate restTemplate, AppInitConfigService appInitConfigService) {
		this.restTemplate = restTemplate;
		this.appInitConfigService = appInitConfigService;
	}

	@Override
	public ResponseEntity<byte[]> proxyRequest(String requestDto, HttpMethod method, HttpServletRequest request) {
		try {
			AppInitConfig appInitConfig = appInitConfigService.getAppInitConfig();
			if (appInitConfig == null || appInitConfig.getExportServerUrl() == null) {
				// This is caught by the general handler below, so a missing URL gives 500.
				throw new IllegalArgumentException("Export server url is not defined in app init config. Cannot proceed.");
			}
			URI uri = new URI(appInitConfig.getExportServerUrl());

			// Copy incoming request headers
			HttpHeaders headers = new HttpHeaders();
			Enumeration<String> headerNames = request.getHeaderNames();
			while (headerNames.hasMoreElements()) {
				String headerName = headerNames.nextElement();
				// set replaces rather than appends, so a header sent several times forwards only
				// the value that getHeader returns.
				headers.set(headerName, request.getHeader(headerName));
			}
			// Set after copying, so the browser's own Content-Type is always replaced with JSON.
			headers.setContentType(MediaType.APPLICATION_JSON);

			// Remove headers that may cause issues
			headers.remove("X-CSRF-TOKEN");
			headers.remove("X-Requested-With");
			headers.remove(HttpHeaders.ACCEPT_ENCODING);
			// Host and Content-Length describe the incoming request, so they are dropped and left
			// to the client for the new target and body.
			headers.remove(HttpHeaders.HOST);
			headers.remove(HttpHeaders.CONTENT_LENGTH);

			HttpEntity<String> httpEntity = new HttpEntity<>(requestDto, headers);
			LOGGER.debug("Proxying request to PDF EXPORT SERVER: {}", uri);

			// Get binary response from external server
			ResponseEntity<byte[]> externalServerResponse = restTemplate.exchange(uri, method, httpEntity, byte[].class);

			// Prepare headers to send to browser
			HttpHeaders browserHeaders = new HttpHeaders();
			browserHeaders.setContentType(externalServerResponse.getHeaders().getContentType());
			browserHeaders.setContentDispositionFormData("attachment", "output.pdf");
			browserHeaders.setContentLength(externalServerResponse.getHeaders().getContentLength());

			// Serve binary content to browser
			return new ResponseEntity<>(
					externalServerResponse.getBody(),
					browserHeaders,
					externalServerResponse.getStatusCode()
			);
		} catch (RestClientException e) {
			LOGGER.error("Error proxying request to export server: {}", StringUtils.getTraceString(e));
			// A RestClientException from the exchange is reported as a gateway failure.
			return new ResponseEntity<>(HttpStatus.BAD_GATEWAY);
		} catch (Exception e) {
			LOGGER.error("Error proxying request: {}", StringUtils.getTraceString(e));
			return new ResponseEntity<>(HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}
}
