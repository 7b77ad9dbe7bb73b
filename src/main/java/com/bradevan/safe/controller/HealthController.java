/*
 * Runs a Spring REST controller under /system/monitor for local administration, registered only
 * when the isLocalDeployment expression holds. It proxies health and metrics from the same server
 * over the loopback address and runs a four-step URL check (DNS, ping, TCP port, then HTTP HEAD
 * with a GET fallback) that reports results as nested ordered maps. It also tests and saves
 * MongoDB connection settings, then restarts the Spring context, lists log and backup files, and
 * runs shell scripts for database start and backup on a cron read from the AppInitConfig
 * repository. It raises or lowers logback levels with a timed reset. Many endpoints call
 * systemAuthenticaitonFilter.doFilter before doing any work. Restarting needs the context, args
 * and SpringApplication that onApplicationEvent captures, so it can only work after the
 * application-ready event.
 */
package com.bradevan.safe.controller;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.mongodb.BasicDBObject;
import com.mongodb.CommandResult;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;
import com.mongodb.MongoCredential;
import com.mongodb.MongoException;
import com.mongodb.ServerAddress;
import com.bradevan.safe.Application;
import com.bradevan.safe.config.filter.SystemAuthenticaitonFilter;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.PushResponseRepository;
import com.bradevan.safe.utils.DateUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.SSLUtil;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.condition.ConditionalOnExpression;
import org.springframework.boot.context.event.ApplicationReadyEvent;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationListener;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.ClassUtils;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.multipart.MultipartFile;

/**
 * The expression defaults to the string 'true' when isLocalDeployment is absent, so the controller
 * is created unless the property is set to something else. Implementing ApplicationListener is how
 * the restart fields get filled.
 */
@RequestMapping("/system/monitor")
@org.springframework.web.bind.annotation.RestController
@ConditionalOnExpression("${isLocalDeployment:'true'}")
public class HealthController implements ApplicationListener<ApplicationReadyEvent> {
        

   
	/**
	 * Path segment handed to getCmdUrl, so monitor calls /system/health on the same server.
	 */
	static String health = "health";

	/**
	 * Path segment handed to getCmdUrl, so stats calls /system/metrics on the same server.
	 */
	static String metrics = "metrics";

	@Autowired
	private MongoTemplate mongoTemplate;
	
	/**
	 * Used as the TCP connect timeout in checkPortConnectivity and as both connect and read
	 * timeout of each HTTP attempt, so a single HTTP attempt can take up to about 30 seconds.
	 */
	private static final int DIAGNOSTICS_CHECK_TIMEOUT_MS = 15000;
	/**
	 * Wait passed to InetAddress.isReachable in the host reachability step.
	 */
	private static final int DIAGNOSTICS_PING_TIMEOUT_MS = 2000;

	
	/**
	 * Captured from the first ApplicationReadyEvent and re-run by restart; null until that event
	 * arrives.
	 */
	private SpringApplication application;
	
	@Autowired
	private Environment env;
	private ApplicationReadyEvent event;
	private String[] args;
	/**
	 * Shared buffer that startMongo appends script output to and getDBOutput hands out and clears.
	 */
	private String dbConsoleOutput;
	
	@Autowired 
	private ApplicationContext appContext;
    
	/**
	 * The running context; restart closes it and replaces it with the one returned by
	 * application.run.
	 */
	private ConfigurableApplicationContext context;

	/**
	 * Epoch milliseconds after which checkDebug turns debug logging off; null means no timed debug
	 * is pending.
	 */
	private static Long debugTime;
	
	@Autowired
	private AppInitConfigRepository appInitConfigRepository;
	
	@Autowired
	private CustomRepository<Object> customRepository;
	

	@Autowired
	private SystemAuthenticaitonFilter systemAuthenticaitonFilter;
   
	@Autowired
	private PushResponseRepository pushResponseRepository; 

	private static final Logger LOGGER = LoggerFactory.getLogger(HealthController.class);

  
	/**
	 * Does not answer itself: it makes a fresh RestTemplate call back into this server and returns
	 * the decoded JSON map.
	 */
	@RequestMapping("/health")
	public Object monitor(HttpServletRequest request, HttpServletResponse response) throws Exception{
		RestTemplate restTemplate = new RestTemplate();
		return restTemplate.getForObject(getCmdUrl(request,health), Map.class);
	}
	
	/**
	 * The restart runs on its own non-daemon thread so this call returns at once, and the JVM is
	 * not allowed to exit while the context is down between close and run.
	 */
	public void restartCmd() throws Exception{
		Thread restartThread = new Thread(() -> {
			this.restart();
		});restartThread.setDaemon(false);
		restartThread.start();
	}
	
	/**
	 * Order matters: the old environment is handed to the SpringApplication before the context is
	 * closed, the thread's class loader is set to the application's loader, and default properties
	 * are reloaded from SystemUtil before run is called with the original startup args. Any
	 * failure is only logged, because this runs on a background thread with no caller to report
	 * to.
	 */
	public void restart(){
		try {
				SecurityContextHolder.clearContext();
		        application.setEnvironment(context.getEnvironment());     
				context.close();    
				ClassUtils.overrideThreadContextClassLoader(application.getClass()
						.getClassLoader());   
				application.setDefaultProperties(SystemUtil.getDefaultProperties());
			    context = application.run(args);
			
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		
	}


	/**
	 * Lists every entry in the folder that holds the logging.file path, mapping each name to a
	 * /local/resource/ link; the TreeMap returns them sorted by name. A name such as "app log.txt"
	 * becomes "/local/resource/app+log.txt", because URLEncoder encodes a space as a plus sign.
	 */
	@RequestMapping("/logfiles")
	public SortedMap logfiles(HttpServletRequest request, HttpServletResponse response) throws Exception{
		 systemAuthenticaitonFilter.doFilter(request, response);
		 File logfile = new File(env.getProperty("logging.file"));
		 File folder = new File(logfile.getParent());
		 File[] listOfFiles = folder.listFiles(); 
		 SortedMap kv = new TreeMap();
		 URLEncoder.encode(folder.getAbsolutePath(),"UTF-8");
		 for (File file : listOfFiles) {
			 String encodedFileName = URLEncoder.encode(file.getName(),"UTF-8");
			 kv.put(file.getName(),"/local/resource/" + encodedFileName);
			}
		 return kv;
	}

	/**
	 * Validation runs in a fixed order (missing, wrong scheme, malformed) and each failure is a
	 * 400 with failureCategory VALIDATION_ERROR. Once the URL parses, the reply is always 200, and
	 * reachability is reported only inside the body.
	 */
	@RequestMapping(value = "/diagnostics-check", method = RequestMethod.POST)
	public ResponseEntity<Map<String, Object>> checkDiagnosticsCheck(
			@RequestBody Map<String, String> requestBody,
			HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		systemAuthenticaitonFilter.doFilter(request, response);

		String targetUrl = requestBody != null ? requestBody.get("url") : null;
		if (!PropertyValidator.isValid(targetUrl)) {
			return new ResponseEntity<>(buildDiagnosticsValidationErrorResponse(targetUrl, "URL is required"), HttpStatus.BAD_REQUEST);
		}

		targetUrl = targetUrl.trim();
		if (!(targetUrl.startsWith("http://") || targetUrl.startsWith("https://"))) {
			return new ResponseEntity<>(buildDiagnosticsValidationErrorResponse(targetUrl, "URL should start with http:// or https://"), HttpStatus.BAD_REQUEST);
		}

		URL parsedUrl;
		try {
			parsedUrl = new URL(targetUrl);
		} catch (MalformedURLException ex) {
			return new ResponseEntity<>(buildDiagnosticsValidationErrorResponse(targetUrl, "URL is not valid"), HttpStatus.BAD_REQUEST);
		}

		Map<String, Object> checkResult = runDiagnosticsCheck(parsedUrl);
		return new ResponseEntity<>(checkResult, HttpStatus.OK);
	}

	/**
	 * Mirrors the keys of a runDiagnosticsCheck result, with an empty diagnostics map, so clients
	 * read both kinds of reply the same way.
	 */
	private Map<String, Object> buildDiagnosticsValidationErrorResponse(String targetUrl, String message) {
		Map<String, Object> responseBody = new LinkedHashMap<>();
		responseBody.put("url", targetUrl);
		responseBody.put("accessible", false);
		responseBody.put("message", message);
		responseBody.put("failureCategory", "VALIDATION_ERROR");
		responseBody.put("diagnostics", new LinkedHashMap<String, Object>());
		return responseBody;
	}

	/**
	 * detail and durationMs are left out when blank or null, so a skipped step carries only step,
	 * name, status and message.
	 */
	private Map<String, Object> buildDiagnosticsStep(int stepNumber, String name, String status, String message, String detail, Long durationMs) {
		Map<String, Object> step = new LinkedHashMap<>();
		step.put("step", stepNumber);
		step.put("name", name);
		step.put("status", status);
		step.put("message", message);
		if (PropertyValidator.isValid(detail)) {
			step.put("detail", detail);
		}
		if (durationMs != null) {
			step.put("durationMs", durationMs);
		}
		return step;
	}

	/**
	 * Runs the steps in order and stops early at two points: a DNS failure marks steps 2 to 4 as
	 * skipped, and a closed port marks step 4 as skipped. A failed ping only adds a warning. The
	 * three maps are filled as it goes, and diagnostics and steps are attached to responseBody on
	 * every return path.
	 */
	private Map<String, Object> runDiagnosticsCheck(URL parsedUrl) {
		Map<String, Object> responseBody = new LinkedHashMap<>();
		Map<String, Object> diagnostics = new LinkedHashMap<>();
		List<Map<String, Object>> attempts = new ArrayList<>();
		List<Map<String, Object>> steps = new ArrayList<>();
		final long startTime = System.currentTimeMillis();

		responseBody.put("url", parsedUrl.toExternalForm());
		diagnostics.put("protocol", parsedUrl.getProtocol());
		diagnostics.put("host", parsedUrl.getHost());

		int targetPort = parsedUrl.getPort() > -1 ? parsedUrl.getPort() : parsedUrl.getDefaultPort();
		if (targetPort > -1) {
			diagnostics.put("port", targetPort);
		}

		if (PropertyValidator.isValid(parsedUrl.getPath())) {
			diagnostics.put("path", parsedUrl.getPath());
		} else {
			diagnostics.put("path", "/");
		}

		if (PropertyValidator.isValid(parsedUrl.getQuery())) {
			diagnostics.put("query", parsedUrl.getQuery());
		}

		/* ──────────────── Step 1: DNS Resolution ──────────────── */
		long stepStart = System.currentTimeMillis();
		populateDnsDiagnostics(parsedUrl, diagnostics);
		long dnsTime = System.currentTimeMillis() - stepStart;
		// Success is judged only by the presence of resolvedAddresses, which
		// populateDnsDiagnostics adds only when at least one address came back; a blank host adds
		// no keys and so falls to the failure branch with the generic text.
		boolean dnsOk = diagnostics.containsKey("resolvedAddresses");

		if (dnsOk) {
			String resolvedIps = "";
			Object addrs = diagnostics.get("resolvedAddresses");
			if (addrs instanceof List) {
				resolvedIps = String.join(", ", (List<String>) addrs);
			}
			steps.add(buildDiagnosticsStep(1, "DNS Resolution", "passed",
					"Host '" + parsedUrl.getHost() + "' resolved successfully",
					"Resolved to: " + resolvedIps, dnsTime));
		} else {
			String dnsError = getStringValue(diagnostics.get("dnsLookupError"));
			steps.add(buildDiagnosticsStep(1, "DNS Resolution", "failed",
					"Cannot resolve host '" + parsedUrl.getHost() + "'",
					PropertyValidator.isValid(dnsError) ? dnsError : "DNS server could not find the host. Check DNS configuration or host spelling.", dnsTime));
			steps.add(buildDiagnosticsStep(2, "Host Reachability", "skipped", "Skipped — DNS resolution failed", null, null));
			steps.add(buildDiagnosticsStep(3, "Port Connectivity", "skipped", "Skipped — DNS resolution failed", null, null));
			steps.add(buildDiagnosticsStep(4, "HTTP Response", "skipped", "Skipped — DNS resolution failed", null, null));
			responseBody.put("accessible", false);
			responseBody.put("message", "DNS resolution failed for host '" + parsedUrl.getHost() + "'. Check DNS settings or host spelling.");
			responseBody.put("failureCategory", "DNS_RESOLUTION_FAILED");
			// Total time since startTime, covering every step run so far, not only the failing
			// one.
			responseBody.put("responseTimeMs", System.currentTimeMillis() - startTime);
			responseBody.put("steps", steps);
			// An empty attempts list is still attached so the diagnostics shape matches the full
			// path.
			diagnostics.put("attempts", attempts);
			responseBody.put("diagnostics", diagnostics);
			LOGGER.warn("Diagnostics check: DNS failed [url={}, host={}, error={}]",
					parsedUrl.toExternalForm(), parsedUrl.getHost(), dnsError);
			return responseBody;
		}

		/* ──────────────── Step 2: Host Reachability (ICMP ping) ──────────────── */
		Map<String, Object> reachabilityCheck = checkHostReachability(parsedUrl);
		diagnostics.put("hostReachability", reachabilityCheck);
		// Boolean.TRUE.equals treats a missing or non-boolean value as not reachable.
		boolean hostReachable = Boolean.TRUE.equals(reachabilityCheck.get("reachable"));
		// durationMs is always a Long here, because checkHostReachability sets it in a finally
		// block.
		Long reachDuration = reachabilityCheck.get("durationMs") instanceof Long ? (Long) reachabilityCheck.get("durationMs") : null;

		if (hostReachable) {
			steps.add(buildDiagnosticsStep(2, "Host Reachability", "passed",
					"Host '" + parsedUrl.getHost() + "' is reachable",
					"IP: " + getStringValue(reachabilityCheck.get("resolvedIp")), reachDuration));
		} else {
			// Host reachability (ping) failure is informational — cloud/enterprise services
			// commonly block ICMP. Port connectivity and HTTP checks are the true indicators.
			steps.add(buildDiagnosticsStep(2, "Host Reachability", "warning",
					"Host did not respond to ping (ICMP may be blocked)",
					"Many cloud services (Azure, AWS, etc.) block ICMP ping. This does not necessarily mean the host is unreachable. Continuing with port and HTTP checks.", reachDuration));
		}

		/* ──────────────── Step 3: Port Connectivity ──────────────── */
		Map<String, Object> portCheck = checkPortConnectivity(parsedUrl.getHost(), targetPort);
		diagnostics.put("portConnectivity", portCheck);
		// The port tested is the targetPort computed above, so an implicit https URL is probed on
		// 443.
		boolean portOpen = Boolean.TRUE.equals(portCheck.get("portOpen"));
		Long portDuration = portCheck.get("durationMs") instanceof Long ? (Long) portCheck.get("durationMs") : null;

		if (portOpen) {
			steps.add(buildDiagnosticsStep(3, "Port Connectivity", "passed",
					"Port " + targetPort + " is open on '" + parsedUrl.getHost() + "'",
					"TCP connection to port " + targetPort + " succeeded", portDuration));
		} else {
			String portError = getStringValue(portCheck.get("errorMessage"));
			// This is one of the codes set by checkPortConnectivity (timeout, refused or generic
			// error); PORT_CONNECTION_FAILED is only a fallback when none was recorded.
			String portCategory = getStringValue(portCheck.get("failureCategory"));
			steps.add(buildDiagnosticsStep(3, "Port Connectivity", "failed",
					"Port " + targetPort + " is not reachable on '" + parsedUrl.getHost() + "'",
					PropertyValidator.isValid(portError) ? portError : "TCP connection to port " + targetPort + " failed. Possible causes: firewall blocking the port, service not running, or proxy required.", portDuration));
			steps.add(buildDiagnosticsStep(4, "HTTP Response", "skipped", "Skipped — port " + targetPort + " is not reachable", null, null));
			responseBody.put("accessible", false);
			responseBody.put("message", "Host is reachable but port " + targetPort + " is not open. Check firewall rules or proxy configuration.");
			responseBody.put("failureCategory", PropertyValidator.isValid(portCategory) ? portCategory : "PORT_CONNECTION_FAILED");
			responseBody.put("responseTimeMs", System.currentTimeMillis() - startTime);
			responseBody.put("steps", steps);
			diagnostics.put("attempts", attempts);
			responseBody.put("diagnostics", diagnostics);
			LOGGER.warn("Diagnostics check: Port not reachable [url={}, host={}, port={}, failureCategory={}, error={}]",
					parsedUrl.toExternalForm(), parsedUrl.getHost(), targetPort, portCategory, portError);
			return responseBody;
		}

		/* ──────────────── Step 4: HTTP Response ──────────────── */
		Map<String, Object> headAttempt = checkDiagnosticsWithMethod(parsedUrl, "HEAD");
		// The HEAD attempt is always recorded, even when a GET follows, so attempts can hold one
		// or two entries.
		attempts.add(headAttempt);

		Integer headStatusCode = getAttemptStatusCode(headAttempt);
		boolean shouldRetryWithGet = false;

		// A server that answers HEAD with 405 or 501 is retried with GET, since the status says
		// nothing about the URL itself.
		if (headStatusCode != null && (headStatusCode == HttpURLConnection.HTTP_BAD_METHOD || headStatusCode == HttpURLConnection.HTTP_NOT_IMPLEMENTED)) {
			shouldRetryWithGet = true;
		}

		String headFailureCategory = getStringValue(headAttempt.get("failureCategory"));
		String headRootCauseMessage = getStringValue(headAttempt.get("rootCauseMessage"));

		// A ProtocolException thrown by the HEAD attempt, with no status code, also triggers the
		// GET retry.
		if (headStatusCode == null && "PROTOCOL_ERROR".equals(headFailureCategory)) {
			shouldRetryWithGet = true;
		}

		// Any root cause message containing "head" in any letter case, such as "HEAD not
		// supported", triggers the retry as well.
		if (headStatusCode == null && PropertyValidator.isValid(headRootCauseMessage)) {
			if (headRootCauseMessage.toLowerCase().contains("head")) {
				shouldRetryWithGet = true;
			}
		}

		// The GET attempt replaces HEAD as the final result whenever it runs, even if it also
		// fails.
		Map<String, Object> finalAttempt = headAttempt;
		try {
			if (shouldRetryWithGet) {
				Map<String, Object> getAttempt = checkDiagnosticsWithMethod(parsedUrl, "GET");
				attempts.add(getAttempt);
				finalAttempt = getAttempt;
			}
		} catch (Exception ex) {
			LOGGER.error("Error while retrying URL check with GET for {}", parsedUrl.toExternalForm(), ex);
		}

		diagnostics.put("attempts", attempts);
		diagnostics.put("finalAttempt", finalAttempt);

		responseBody.put("attemptedMethod", getStringValue(finalAttempt.get("method")));

		Integer finalStatusCode = getAttemptStatusCode(finalAttempt);
		String finalStatusMessage = getStringValue(finalAttempt.get("statusMessage"));
		boolean serverResponded = finalStatusCode != null;
		// accessible counts any HTTP status as reachable, while only 200 to 399 counts as success;
		// a 401 therefore gives accessible true with a warning step.
		boolean httpSuccess = serverResponded && finalStatusCode >= 200 && finalStatusCode < 400;

		responseBody.put("accessible", serverResponded);
		responseBody.put("statusCode", finalStatusCode);
		if (PropertyValidator.isValid(finalStatusMessage)) {
			responseBody.put("statusMessage", finalStatusMessage);
		}
		responseBody.put("responseTimeMs", System.currentTimeMillis() - startTime);

		String failureCategory = getStringValue(finalAttempt.get("failureCategory"));
		// Gives "HTTP_STATUS_" plus the code, for example HTTP_STATUS_503, when the attempt
		// carried no category of its own; checkDiagnosticsWithMethod already sets the same code
		// for statuses of 400 and up.
		if (!PropertyValidator.isValid(failureCategory) && finalStatusCode != null && finalStatusCode >= 400) {
			failureCategory = "HTTP_STATUS_" + finalStatusCode;
		}
		if (PropertyValidator.isValid(failureCategory)) {
			responseBody.put("failureCategory", failureCategory);
		}

		Long httpDuration = finalAttempt.get("durationMs") instanceof Long ? (Long) finalAttempt.get("durationMs") : null;

		if (httpSuccess) {
			responseBody.put("message", "URL is accessible");
			steps.add(buildDiagnosticsStep(4, "HTTP Response", "passed",
					"URL returned HTTP " + finalStatusCode + (PropertyValidator.isValid(finalStatusMessage) ? " " + finalStatusMessage : ""),
					"Method: " + getStringValue(finalAttempt.get("method")), httpDuration));
		} else if (serverResponded) {
			responseBody.put("message", "URL is reachable. Server responded with HTTP " + finalStatusCode
					+ (PropertyValidator.isValid(finalStatusMessage) ? " " + finalStatusMessage : "")
					+ ". This may be expected for API endpoints that require authentication.");
			String httpDetail = "Method: " + getStringValue(finalAttempt.get("method"))
					+ ". Server responded with an error status, but the network connection is successful. "
					+ "For API endpoints, this typically means authentication is required (e.g., OAuth token, PAT).";
			steps.add(buildDiagnosticsStep(4, "HTTP Response", "warning",
					"HTTP " + finalStatusCode + (PropertyValidator.isValid(finalStatusMessage) ? " " + finalStatusMessage : "") + " — server is reachable but returned an error",
					httpDetail, httpDuration));
		} else {
			// This branch means no status code came back at all, so the attempt failed with an
			// exception, and its error fields are lifted into diagnostics.
			responseBody.put("accessible", false);
			LOGGER.warn("Diagnostics check: URL not accessible [url={}, statusCode={}, failureCategory={}, responseTimeMs={}]",
					parsedUrl.toExternalForm(), finalStatusCode, failureCategory, System.currentTimeMillis() - startTime);
			responseBody.put("message", buildInaccessibleMessage(finalStatusCode, finalStatusMessage, finalAttempt));
			if (PropertyValidator.isValid(finalAttempt.get("errorType"))) {
				diagnostics.put("errorType", finalAttempt.get("errorType"));
			}
			if (PropertyValidator.isValid(finalAttempt.get("errorMessage"))) {
				diagnostics.put("errorMessage", finalAttempt.get("errorMessage"));
			}
			if (PropertyValidator.isValid(finalAttempt.get("rootCauseType"))) {
				diagnostics.put("rootCauseType", finalAttempt.get("rootCauseType"));
			}
			if (PropertyValidator.isValid(finalAttempt.get("rootCauseMessage"))) {
				diagnostics.put("rootCauseMessage", finalAttempt.get("rootCauseMessage"));
			}
			String httpDetail = buildHttpStepDetail(finalAttempt, failureCategory);
			steps.add(buildDiagnosticsStep(4, "HTTP Response", "failed",
					"Request failed — " + (PropertyValidator.isValid(failureCategory) ? failureCategory : "unknown error"),
					httpDetail, httpDuration));
		}

		responseBody.put("steps", steps);
		responseBody.put("diagnostics", diagnostics);
		return responseBody;
	}

	/**
	 * The four timeout and SSL categories get fixed explanatory text. Any other category falls
	 * back to the root cause message, then the error message, so a PROTOCOL_ERROR with root
	 * message "x" on HEAD gives "Method: HEAD. x".
	 */
	private String buildHttpStepDetail(Map<String, Object> attempt, String failureCategory) {
		if (attempt == null) return null;
		StringBuilder detail = new StringBuilder();
		detail.append("Method: ").append(getStringValue(attempt.get("method")));
		if ("CONNECTION_TIMEOUT".equals(failureCategory)) {
			detail.append(". Connection timed out — the server did not respond in time. "
					+ "Possible causes: firewall silently dropping packets, server overloaded, or network latency.");
		} else if ("SSL_HANDSHAKE_FAILED".equals(failureCategory)) {
			detail.append(". SSL handshake failed — possible causes: SSL inspection (Zscaler, Palo Alto), "
					+ "expired certificate, or TLS version mismatch.");
		} else if ("SSL_PEER_VERIFICATION_FAILED".equals(failureCategory)) {
			detail.append(". SSL certificate verification failed — the server certificate could not be verified. "
					+ "Check if an SSL inspector is modifying certificates.");
		} else if ("SSL_ERROR".equals(failureCategory)) {
			detail.append(". SSL/TLS error occurred during connection.");
		} else if (PropertyValidator.isValid(getStringValue(attempt.get("rootCauseMessage")))) {
			detail.append(". ").append(getStringValue(attempt.get("rootCauseMessage")));
		} else if (PropertyValidator.isValid(getStringValue(attempt.get("errorMessage")))) {
			detail.append(". ").append(getStringValue(attempt.get("errorMessage")));
		}
		return detail.toString();
	}

	/**
	 * Writes either resolvedAddresses (every address returned, as text) or the lookup error type
	 * and message, never both. A blank host returns with neither, which the caller reads as
	 * failure.
	 */
	private void populateDnsDiagnostics(URL parsedUrl, Map<String, Object> diagnostics) {
		if (!PropertyValidator.isValid(parsedUrl.getHost())) {
			return;
		}

		try {
			InetAddress[] inetAddresses = InetAddress.getAllByName(parsedUrl.getHost());
			List<String> resolvedAddresses = new ArrayList<>();
			for (InetAddress inetAddress : inetAddresses) {
				resolvedAddresses.add(inetAddress.getHostAddress());
			}
			if (!resolvedAddresses.isEmpty()) {
				diagnostics.put("resolvedAddresses", resolvedAddresses);
			}
		} catch (Exception ex) {
			diagnostics.put("dnsLookupErrorType", ex.getClass().getSimpleName());
			diagnostics.put("dnsLookupError", safeMessage(ex.getMessage()));
		}
	}

	private Map<String, Object> checkHostReachability(URL parsedUrl) {
		Map<String, Object> result = new LinkedHashMap<>();
		long start = System.currentTimeMillis();
		result.put("host", parsedUrl.getHost());
		try {
			// The host is resolved again here, and durationMs covers that lookup plus the
			// isReachable wait.
			InetAddress address = InetAddress.getByName(parsedUrl.getHost());
			boolean reachable = address.isReachable(DIAGNOSTICS_PING_TIMEOUT_MS);
			result.put("reachable", reachable);
			result.put("resolvedIp", address.getHostAddress());
			if (!reachable) {
				result.put("failureCategory", "HOST_NOT_REACHABLE");
				result.put("errorMessage", "Host did not respond to ping within " + DIAGNOSTICS_PING_TIMEOUT_MS + "ms (ICMP may be blocked)");
			}
		} catch (UnknownHostException ex) {
			result.put("reachable", false);
			result.put("failureCategory", "DNS_RESOLUTION_FAILED");
			result.put("errorMessage", safeMessage(ex.getMessage()));
		} catch (Exception ex) {
			result.put("reachable", false);
			result.put("failureCategory", "HOST_REACHABILITY_ERROR");
			result.put("errorType", ex.getClass().getSimpleName());
			result.put("errorMessage", safeMessage(ex.getMessage()));
		} finally {
			result.put("durationMs", System.currentTimeMillis() - start);
		}
		return result;
	}

	/**
	 * Opens a plain TCP connection with no HTTP. The socket is closed in the finally block whether
	 * or not connect succeeded, and durationMs is always set. A host that cannot be resolved
	 * reaches the generic catch and is reported as PORT_CHECK_ERROR.
	 */
	private Map<String, Object> checkPortConnectivity(String host, int port) {
		Map<String, Object> result = new LinkedHashMap<>();
		long start = System.currentTimeMillis();
		result.put("host", host);
		result.put("port", port);
		Socket socket = null;
		try {
			socket = new Socket();
			socket.connect(new InetSocketAddress(host, port), DIAGNOSTICS_CHECK_TIMEOUT_MS);
			result.put("portOpen", true);
		} catch (SocketTimeoutException ex) {
			result.put("portOpen", false);
			result.put("failureCategory", "PORT_CONNECTION_TIMEOUT");
			result.put("errorMessage", "TCP connection to port " + port + " timed out after " + DIAGNOSTICS_CHECK_TIMEOUT_MS + "ms. Likely blocked by firewall.");
		} catch (ConnectException ex) {
			result.put("portOpen", false);
			result.put("failureCategory", "PORT_CONNECTION_REFUSED");
			result.put("errorMessage", safeMessage(ex.getMessage()));
		} catch (Exception ex) {
			result.put("portOpen", false);
			result.put("failureCategory", "PORT_CHECK_ERROR");
			result.put("errorType", ex.getClass().getSimpleName());
			result.put("errorMessage", safeMessage(ex.getMessage()));
		} finally {
			result.put("durationMs", System.currentTimeMillis() - start);
			if (socket != null) {
				try { socket.close(); } catch (Exception ignored) {}
			}
		}
		return result;
	}

	/**
	 * Each call opens its own connection and records a failed request in the map instead of
	 * throwing. getResponseCode returns 4xx and 5xx codes without an exception, so only network,
	 * TLS and protocol problems reach the catch. Redirects are followed, so statusCode and
	 * finalUrl describe the end target. Location shows up only for a redirect that
	 * HttpURLConnection does not follow, such as http to https.
	 */
	private Map<String, Object> checkDiagnosticsWithMethod(URL parsedUrl, String requestMethod) {
		Map<String, Object> attempt = new LinkedHashMap<>();
		long attemptStartTime = System.currentTimeMillis();
		HttpURLConnection connection = null;

		attempt.put("method", requestMethod);
		attempt.put("connectTimeoutMs", DIAGNOSTICS_CHECK_TIMEOUT_MS);
		attempt.put("readTimeoutMs", DIAGNOSTICS_CHECK_TIMEOUT_MS);

		try {
			connection = (HttpURLConnection) parsedUrl.openConnection();

			connection.setRequestMethod(requestMethod);
			connection.setInstanceFollowRedirects(true);
			connection.setConnectTimeout(DIAGNOSTICS_CHECK_TIMEOUT_MS);
			connection.setReadTimeout(DIAGNOSTICS_CHECK_TIMEOUT_MS);
			connection.setRequestProperty("User-Agent", "Kendis-Diagnostics-Check");
			connection.setRequestProperty("Accept", "*/*");

			int statusCode = connection.getResponseCode();
			attempt.put("statusCode", statusCode);
			attempt.put("statusMessage", connection.getResponseMessage());

			if (connection.getURL() != null) {
				attempt.put("finalUrl", connection.getURL().toExternalForm());
			}

			if (PropertyValidator.isValid(connection.getContentType())) {
				attempt.put("contentType", connection.getContentType());
			}

			// getContentLengthLong returns -1 when the length is unknown, so the key is omitted
			// then.
			long contentLength = connection.getContentLengthLong();
			if (contentLength >= 0) {
				attempt.put("contentLength", contentLength);
			}

			String redirectLocation = connection.getHeaderField("Location");
			if (PropertyValidator.isValid(redirectLocation)) {
				attempt.put("redirectLocation", redirectLocation);
			}

			Map<String, String> responseHeaders = extractResponseHeaders(connection);
			if (responseHeaders != null && !responseHeaders.isEmpty()) {
				attempt.put("responseHeaders", responseHeaders);
			}

			if (statusCode >= 400) {
				attempt.put("failureCategory", "HTTP_STATUS_" + statusCode);
			}
		} catch (Exception ex) {
			populateExceptionDiagnostics(attempt, ex);
		} finally {
			attempt.put("durationMs", System.currentTimeMillis() - attemptStartTime);
			if (connection != null) {
				connection.disconnect();
			}
		}

		return attempt;
	}

	/**
	 * Keeps at most 15 named headers, taken in the connection's own map order, and joins repeated
	 * values with ", ". The entry with a null key (the status line) and entries without values are
	 * skipped and do not count toward the 15.
	 */
	private Map<String, String> extractResponseHeaders(HttpURLConnection connection) {
		Map<String, String> responseHeaders = new LinkedHashMap<>();
		Map<String, List<String>> headerFields = connection.getHeaderFields();

		if (headerFields == null || headerFields.isEmpty()) {
			return responseHeaders;
		}

		int headerCount = 0;
		for (Map.Entry<String, List<String>> headerEntry : headerFields.entrySet()) {
			if (headerCount >= 15) {
				break;
			}

			String headerName = headerEntry.getKey();
			if (!PropertyValidator.isValid(headerName)) {
				continue;
			}

			List<String> headerValues = headerEntry.getValue();
			if (headerValues == null || headerValues.isEmpty()) {
				continue;
			}

			responseHeaders.put(headerName, String.join(", ", headerValues));
			headerCount++;
		}

		return responseHeaders;
	}

	/**
	 * The category comes from the deepest cause, while errorType and errorMessage describe the
	 * outer exception. A ConnectException with no cause is its own root, so it gives
	 * CONNECTION_REFUSED_OR_UNREACHABLE and equal outer and root fields.
	 */
	private void populateExceptionDiagnostics(Map<String, Object> attempt, Exception ex) {
		Throwable rootCause = getRootCause(ex);
		Throwable categoryThrowable = rootCause != null ? rootCause : ex;
		String failureCategory = resolveFailureCategory(categoryThrowable);

		attempt.put("failureCategory", failureCategory);
		attempt.put("errorType", ex.getClass().getSimpleName());
		attempt.put("errorMessage", safeMessage(ex.getMessage()));

		if (rootCause != null) {
			attempt.put("rootCauseType", rootCause.getClass().getSimpleName());
			attempt.put("rootCauseMessage", safeMessage(rootCause.getMessage()));
		}

		String method = getStringValue(attempt.get("method"));
		LOGGER.warn("Diagnostics check failed [method={}, failureCategory={}, error={}, rootCause={}]",
				method, failureCategory, safeMessage(ex.getMessage()),
				rootCause != null ? safeMessage(rootCause.getMessage()) : "N/A", ex);
	}

	/**
	 * Follows getCause until it runs out or points back to itself. For a non-null input it returns
	 * the input itself when there is no cause, so it is never null in that case.
	 */
	private Throwable getRootCause(Throwable throwable) {
		if (throwable == null) {
			return null;
		}

		Throwable rootCause = throwable;
		while (rootCause.getCause() != null && rootCause.getCause() != rootCause) {
			rootCause = rootCause.getCause();
		}

		return rootCause;
	}

	/**
	 * Checks must run from subclass to superclass: the two specific SSL types come before
	 * SSLException, ConnectException and NoRouteToHostException before SocketException, and
	 * SocketTimeoutException before IOException. Otherwise the broader label would win.
	 */
	private String resolveFailureCategory(Throwable throwable) {
		if (throwable == null) {
			return "REQUEST_FAILED";
		}

		if (throwable instanceof UnknownHostException) {
			return "DNS_RESOLUTION_FAILED";
		}

		if (throwable instanceof SocketTimeoutException) {
			return "CONNECTION_TIMEOUT";
		}

		if (throwable instanceof ConnectException) {
			return "CONNECTION_REFUSED_OR_UNREACHABLE";
		}

		if (throwable instanceof NoRouteToHostException) {
			return "NO_ROUTE_TO_HOST";
		}

		if (throwable instanceof SSLHandshakeException) {
			return "SSL_HANDSHAKE_FAILED";
		}

		if (throwable instanceof SSLPeerUnverifiedException) {
			return "SSL_PEER_VERIFICATION_FAILED";
		}

		if (throwable instanceof SSLException) {
			return "SSL_ERROR";
		}

		if (throwable instanceof ProtocolException) {
			return "PROTOCOL_ERROR";
		}

		if (throwable instanceof SocketException) {
			return "NETWORK_SOCKET_ERROR";
		}

		if (throwable instanceof IOException) {
			return "IO_ERROR";
		}

		return "REQUEST_FAILED";
	}

	/**
	 * Accepts an Integer, any Number, or numeric text; anything else, including a missing key or
	 * non-numeric text, gives null.
	 */
	private Integer getAttemptStatusCode(Map<String, Object> attempt) {
		if (attempt == null) return null;
		Object statusCode = attempt.get("statusCode");
		if (statusCode == null) return null;
		if (statusCode instanceof Integer) return (Integer) statusCode;
		if (statusCode instanceof Number) return ((Number) statusCode).intValue();
		try { return Integer.valueOf(statusCode.toString()); } catch (Exception ignored) { return null; }
	}

	/**
	 * With a status code it reports the code and message. Without one it prefers "category: root
	 * message", then the root message, then the error message, then the category. For example
	 * CONNECTION_TIMEOUT with root message "connect timed out" gives "CONNECTION_TIMEOUT: connect
	 * timed out".
	 */
	private String buildInaccessibleMessage(Integer statusCode, String statusMessage, Map<String, Object> finalAttempt) {
		if (statusCode != null) {
			return PropertyValidator.isValid(statusMessage) ? "URL returned HTTP status " + statusCode + " (" + statusMessage + ")" : "URL returned HTTP status " + statusCode;
		}

		String rootCauseMessage = getStringValue(finalAttempt.get("rootCauseMessage"));
		String errorMessage = getStringValue(finalAttempt.get("errorMessage"));
		String failureCategory = getStringValue(finalAttempt.get("failureCategory"));

		if (PropertyValidator.isValid(rootCauseMessage) && PropertyValidator.isValid(failureCategory)) {
			return failureCategory + ": " + rootCauseMessage;
		}

		if (PropertyValidator.isValid(rootCauseMessage)) {
			return rootCauseMessage;
		}

		if (PropertyValidator.isValid(errorMessage)) {
			return errorMessage;
		}

		if (PropertyValidator.isValid(failureCategory)) {
			return failureCategory;
		}

		return "Unable to check URL accessibility";
	}

	private String getStringValue(Object value) {
		return value != null ? value.toString() : null;
	}

	/**
	 * Substitutes a fixed phrase when the message is null or blank, so error fields never hold
	 * null.
	 */
	private String safeMessage(String message) {
		return PropertyValidator.isValid(message) ? message : "No additional details";
	}
	
	/**
	 * Only runs the authentication filter; whatever it writes to the response is the whole result.
	 */
	@RequestMapping("/login")
	public void login(HttpServletRequest request, HttpServletResponse response) throws Exception{
		systemAuthenticaitonFilter.doFilter(request, response);
	}
	
	@RequestMapping("/backupfiles")
	public SortedMap backupFilesCmd(HttpServletRequest request, HttpServletResponse response) throws Exception{
		systemAuthenticaitonFilter.doFilter(request, response);
		return this.backupFiles();
	}
	
	/**
	 * Files are sorted oldest first and keyed by modification time in a reverse-ordered map, so
	 * firstKey is the newest and lastKey the oldest. Files named with the upload_ prefix, one
	 * fixed name, and directories are left out. Two files with the same modification time share a
	 * key, and the later one in sort order replaces the earlier.
	 */
	public SortedMap backupFiles() throws Exception{
						 
		 File folder = new File(env.getProperty("backup.location"));
		 File[] listOfFiles = folder.listFiles();
		 SortedMap kv = new TreeMap(Collections.reverseOrder());
		 if(PropertyValidator.isValid(listOfFiles)) {
		 Arrays.sort( listOfFiles, Comparator.comparingLong( File::lastModified ) );
		 for (File file : listOfFiles) {
			 if(file.isFile() && !file.getName().startsWith("upload_") && !file.getName().equals("kendispass")) {
				 Map fileObj = new HashMap();
				 fileObj.put("length", file.length());
				 fileObj.put("fileName", file.getAbsolutePath());
				 kv.put(new Date(file.lastModified()),fileObj);
			 }
			}
		 }
		 return kv;
	}
	
	@RequestMapping("/dump")
	public void dumpCmd(HttpServletRequest request, HttpServletResponse response) throws Exception{
		systemAuthenticaitonFilter.doFilter(request, response);
		this.dump();
	}
	
	/**
	 * Returns the accumulated startMongo output and resets the buffer, so each call sees only
	 * output gathered since the previous call.
	 */
	@RequestMapping("/dbconsoleoutput")
	public String getDBOutput(HttpServletRequest request, HttpServletResponse response) throws Exception{
		String s = this.dbConsoleOutput;
		dbConsoleOutput = "";
		return s;
	}
	
	/**
	 * Output is read line by line until the script closes its stream, with line breaks dropped,
	 * and it goes both into the reply and into dbConsoleOutput. An exception puts its message in
	 * the same places instead.
	 */
	@RequestMapping("/startmongo")
	public Map startMongo(HttpServletRequest request, HttpServletResponse response) throws Exception{
		systemAuthenticaitonFilter.doFilter(request, response);
			Map map = new HashMap();
			try{
			StringBuffer sb = new StringBuffer();
			Process p = Runtime.getRuntime().exec(new String[]{"/opt/startdb.sh"});
			BufferedReader br = new BufferedReader(
                    new InputStreamReader(p.getInputStream()));
	        String s;
	        while ((s = br.readLine()) != null) {
      			sb.append(s);
      			dbConsoleOutput += s;
	        }
	        p.waitFor();
	        System.out.println ("exit: " + p.exitValue());
	        p.destroy();
	        map.put("msg", sb.toString());
			}catch(Exception ex){
				dbConsoleOutput +=  ex.getMessage();
				map.put("msg", ex.getMessage());
			}
			return map;
			
	}
	
	/**
	 * getStats serves as a probe: a MongoException gives false, and any other exception propagates
	 * to the caller.
	 */
	@RequestMapping("/checkmongo")
	public boolean checkMongo(HttpServletRequest request, HttpServletResponse response) throws Exception{
		try{
			mongoTemplate.getDb().getStats();
			return true;
		}catch(MongoException e){return false;}
			
	}
	
	@Bean
	public String getCronValue(){
		try{
			List<AppInitConfig> appInitList =  appInitConfigRepository.findAll();
			if(PropertyValidator.isValid(appInitList)){
				return appInitList.get(0).getBackupJobCron();
			}
			
			return new AppInitConfig().getBackupJobCron();
		}catch(Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
			return new AppInitConfig().getBackupJobCron();
		}
		
	}

	/**
	 * The cron expression is resolved when this task is registered, so a cron saved later through
	 * save-scheduler-time takes effect only after the context restarts.
	 */
	@Scheduled(cron = "#{@getCronValue}")
	public void dump() throws Exception {
		try {
			// execute a process here to dump mongo
			String backupScript = "/opt/backup.sh";
			File f = new File(backupScript);
			if(f.exists() && !f.isDirectory()) { 
				SortedMap kv = this.backupFiles();
				// Rotation removes at most one file per run: with 15 backups the oldest (lastKey)
				// is deleted before the script runs, leaving 14 plus the new one.
				if(kv.size() > 14) {
					String filePath = ((Map)kv.get(kv.lastKey())).get("fileName").toString();
					new File(filePath).delete();
				}
				Process p = Runtime.getRuntime().exec(new String[] { backupScript });
				p.waitFor();
			}
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	
	@RequestMapping("/stats")
	public Map stats(HttpServletRequest request, HttpServletResponse response) throws Exception{
			RestTemplate restTemplate = new RestTemplate();
			return restTemplate.getForObject(getCmdUrl(request,metrics), Map.class);
	}
	
	
   /**
    * SSL is set up only when all three files are supplied; they are uploaded through SystemUtil
    * and turned into one SSLContext. Three connection forms follow, and the probe creates and then
    * drops a collection. The reply is always 200, with the outcome in "result".
    */
   @RequestMapping(value = "/testdbconnection")
   public ResponseEntity<Object> testDBConnection(@RequestPart("caCertFile") Optional<MultipartFile> caCertFile,
		   @RequestPart("certFile") Optional<MultipartFile> certFile, @RequestPart("keyFile") Optional<MultipartFile> keyFile,
		   @RequestPart("dbParams") Map<String,String> dbParams, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	   systemAuthenticaitonFilter.doFilter(request, response);
	   HashMap<String, Object> responseResult = new HashMap<String, Object>();
	   MongoClient mongoClient = null;
	   String caCertPath = null;
	   String certPath = null;
	   String keyFilePath = null;
	   boolean isSaveAction = Boolean.parseBoolean(dbParams.get("isSave"));
	   try {
	   String dbHost = dbParams.get("host");
	   String dbPort = dbParams.get("port");
	   String dbUser = dbParams.get("user");
	   String dbPassword = dbParams.get("password");
	   String dbName = dbParams.get("name");
	   String sslPassword = dbParams.get("sslPassword");
	   MultipartFile caCert = caCertFile.orElse(null); 
	   MultipartFile cert = certFile.orElse(null);
	   MultipartFile pemKey = keyFile.orElse(null);
	   SSLContext sslContext = null;
	   MongoClientOptions mongoClientOptions;
	   if(PropertyValidator.isValid(caCert)  &&  (PropertyValidator.isValid(cert) && PropertyValidator.isValid(pemKey))) {
		    caCertPath = SystemUtil.uploadFileToServer(caCert);
		    certPath = SystemUtil.uploadFileToServer(cert);
		    keyFilePath = SystemUtil.uploadFileToServer(pemKey);
		    sslContext = SSLUtil.getSSLContext(caCertPath,certPath,keyFilePath,sslPassword);
			
		    MongoClientOptions.Builder builder = MongoClientOptions.builder();
		    mongoClientOptions = builder.sslEnabled(true).sslInvalidHostNameAllowed(true).sslContext(sslContext).serverSelectionTimeout(2000).build();
	   }else {
	   		mongoClientOptions = MongoClientOptions.builder().serverSelectionTimeout(2000).build();
	   }
	   
	   if (PropertyValidator.isValid(dbUser) && PropertyValidator.isValid(dbPassword)&& dbHost.contains("://")) {
		   String str = dbHost.toString();
		   str = str.replace("<user>", dbUser);
		   str = str.replace("<password>", dbPassword);
		   str = str.replace("<db>", dbName);
		   MongoClientURI uri; 
		   if(PropertyValidator.isValid(sslContext)){
			   MongoClientOptions.Builder builder = MongoClientOptions.builder();    
	    		builder.sslEnabled(true)
	    			.sslInvalidHostNameAllowed(true)
	    			.sslContext(sslContext)
	    			.serverSelectionTimeout(2000);
	    		 uri = new MongoClientURI(str, builder);
		   }else {
			    uri = new MongoClientURI(str);
		   }
	    		
	    		mongoClient = new MongoClient(uri);
	   } else if (PropertyValidator.isValid(dbUser) && PropertyValidator.isValid(dbPassword) && PropertyValidator.isValid(dbName)&& !dbHost.contains("://")) {
	   		MongoCredential credential = MongoCredential.createCredential(dbUser.toString(), dbName.toString(), dbPassword.toString().toCharArray());
	   		mongoClient = new MongoClient(Arrays.asList(new ServerAddress(dbHost.toString(), Integer.parseInt(dbPort.toString())),
			new ServerAddress(dbHost.toString(), Integer.parseInt(dbPort.toString()))), Arrays.asList(credential),mongoClientOptions);
	   } else {
		   mongoClient = new MongoClient(Arrays.asList(new ServerAddress(dbHost.toString(), Integer.parseInt(dbPort.toString())),
			new ServerAddress(dbHost.toString(), Integer.parseInt(dbPort.toString()))),mongoClientOptions);
	   }
	   
	   // Creating and dropping a throwaway collection shows both reachability and write rights;
	   // the 2000 ms server selection timeout bounds the wait when the server cannot be found.
	   mongoClient.getDatabase(dbName).createCollection("contest");
	   mongoClient.getDatabase(dbName).getCollection("contest").drop();
	   
	   } catch (Exception ex) {
		   LOGGER.error(StringUtils.getTraceString(ex));
		   responseResult.put("error", StringUtils.getTraceString(ex));
		   // An error message containing NamespaceExists means the collection already existed, so
		   // the server answered; that case skips the early return and is reported as success.
		   if(ex.getMessage() == null || !ex.getMessage().contains("NamespaceExists")) {
			   responseResult.put("result", false);
			   return new ResponseEntity<Object>(responseResult, HttpStatus.OK);
		   }
	   } finally {
		   if(mongoClient != null) {
			   mongoClient.close();
		   }
	   }
	   responseResult.put("result", true);
	   // The uploaded file paths are returned only for a save, so saveDBConnection can store them.
	   if(isSaveAction) {
		   responseResult.put("caCertPath",caCertPath);
		   responseResult.put("certPath",certPath);
		   responseResult.put("keyFilePath",keyFilePath);
	   }
	   return new ResponseEntity<Object>(responseResult, HttpStatus.OK);
	   
   }
   
   
   
   
   /**
    * Marks the request as a save so the test returns the uploaded paths, stops on a failed test,
    * and otherwise writes the settings through SystemUtil. When that write reports success, the
    * context restart starts on a background thread while this reply is still returned.
    */
   @RequestMapping(value = "/savedbconnection",method = RequestMethod.POST)
   public ResponseEntity<Object> saveDBConnection(@RequestPart("caCertFile") Optional<MultipartFile> caCertFile,
		   @RequestPart("certFile") Optional<MultipartFile> certFile, @RequestPart("keyFile") Optional<MultipartFile> keyFile,
		   @RequestPart("dbParams") Map<String,String> dbParams, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
	   systemAuthenticaitonFilter.doFilter(request, response);
	   dbParams.put("isSave", "true");
	   ResponseEntity<Object> responseResult = testDBConnection(caCertFile,certFile,keyFile,dbParams,request,response);
	   // The cast holds because testDBConnection always puts a HashMap in its body.
	   HashMap<String, Object> respons = (HashMap<String, Object>) responseResult.getBody();
	   if(respons.get("result") != null && respons.get("result").equals(false)) {
		   return new ResponseEntity<Object>(respons,HttpStatus.OK);
	   }
	   try {
		   String dbHost = dbParams.get("host");
		   String dbPort = dbParams.get("port");
		   String dbUser = dbParams.get("user");
		   String dbPassword = dbParams.get("password");
		   String dbName = dbParams.get("name");
		   String sslPassword = dbParams.get("sslPassword");
		   String caCert = (String) respons.get("caCertPath");
		   String cert = (String) respons.get("certPath");
		   String pemKey = (String) respons.get("keyFilePath");
		   HashMap<String, Object> responseData = SystemUtil.updateDBSettings(dbHost,dbPort,dbUser,dbPassword,dbName,sslPassword,caCert,cert,pemKey);
		   if (PropertyValidator.isValid(responseData.get("success"))) {
			   Boolean isSucceeded = (Boolean) responseData.get("success");
			   if (isSucceeded) {
				   this.restartCmd();
			   } else if(PropertyValidator.isValid(responseData.get("error"))) {
				   responseData.put("result", false);
				   return new ResponseEntity<Object>(responseData, HttpStatus.OK);
			   }
		   }
	   } catch (Exception ex) {
		   LOGGER.error(StringUtils.getTraceString(ex));
		   respons.put("result", false);
		   respons.put("error", StringUtils.getTraceString(ex));
	   }
	   
	   return new ResponseEntity<Object>(respons, HttpStatus.OK);
	   
   }
   
   
   /**
    * Changes the multi-node flag on the first stored AppInitConfig. With none stored, get(0)
    * throws, the error is logged, and an empty map is returned.
    */
   @RequestMapping("/updateappconfig/{enable}")
   public HashMap<String, Object> updateAppInitConfig(@PathVariable("enable") Boolean enableMultiNode, HttpServletRequest request,
			HttpServletResponse servletResponse) throws Exception {
	   systemAuthenticaitonFilter.doFilter(request, servletResponse);
	   HashMap<String, Object> response = new HashMap<>();
	try {
		AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
		appInitConfig.setEnableMultiNode(enableMultiNode);
		appInitConfigRepository.save(appInitConfig);
		response.put("appInit", appInitConfig);	
	}catch(Exception ex) {
		LOGGER.error(StringUtils.getTraceString(ex));
	}
	   return response;  
     }
		
	
	/**
	 * dbdata is a four-slot array: host, port (empty when blank), database name, and "auth" or
	 * "anonymous". "auth" requires only that both user and password properties exist, not that
	 * they have content.
	 */
	@RequestMapping("/dbhost")
	public HashMap<String,Object> getDbUrl()
	{
		HashMap<String,Object> response = new HashMap<>();
		String[] configDetails = new String[4];
		String dbHost = env.getProperty("mongo.url1");
		String dbPort = env.getProperty("mongo.port");
		String dbName = env.getProperty("mongo.db");
		String dbUser = env.getProperty("mongo.user");
		String dbPassword = env.getProperty("mongo.pass");
		configDetails[0] = dbHost;
		if(PropertyValidator.isValid(dbPort))
			configDetails[1]= dbPort ;
		else
			configDetails[1]= "";
		configDetails[2] = dbName ;

		if(dbUser!=null && dbPassword!=null)
			configDetails[3] = "auth" ;
		else
			configDetails[3] = "anonymous" ;
		response.put("dbdata",configDetails);
		try{
		//get the backupjob cron details
		if (appInitConfigRepository != null) {
			List<AppInitConfig> appInitConfigList = appInitConfigRepository.findAll();
			if (PropertyValidator.isValid(appInitConfigList)) {
				response.put("appConfig", appInitConfigList.get(0));
			}
		}
		
		}catch(Exception ex){
		LOGGER.error(StringUtils.getTraceString(ex));
	}
		return response;

	}

	
	@RequestMapping("/resetpass")
	public void resetPass(@RequestBody String password, HttpServletRequest request, HttpServletResponse response) throws Exception{
		// the first password is set freely; a set one is changed only with it
		if(SystemUtil.getDefaultProperties().getProperty("sys.pass") != null)
			systemAuthenticaitonFilter.doFilter(request, response);
		// Failures while storing the password are only logged, so the caller gets the same empty
		// reply either way.
		try{
			SystemUtil.setSysPass(password);
		}catch(Exception ex){
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}
	/**
	 * Invalidates the HTTP session before writing the response; the method returns null in every
	 * case, so any body comes from the response calls.
	 */
	@RequestMapping("/logout")
	public String logoutMonitor(HttpServletRequest request, HttpServletResponse response) throws Exception{
		if(env.getProperty("isLocalDeployment").equals("true")) {
		      request.getSession().invalidate();
		      response.sendError(HttpServletResponse.SC_UNAUTHORIZED, "logged out");
		      response.sendRedirect("/signout");
			  return null;
		}else {
			return null;

		}
	}

	/**
	 * Enabling sets DEBUG and an expiry 600000 ms (10 minutes) ahead. Disabling sets ERROR, not
	 * the earlier level, and clears the expiry. Only loggers that already exist in the logback
	 * context and whose names contain one of the three fragments are changed.
	 */
	public static void changeLoggerDebug(boolean enabled) {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		List<ch.qos.logback.classic.Logger> loggerList = loggerContext.getLoggerList();
		Level lvl = Level.ERROR;
		if(enabled) {
			Calendar date = Calendar.getInstance();
			long t = date.getTimeInMillis();
			Date afterAddingTenMins = new Date(t + (10 * 60000));
			debugTime = afterAddingTenMins.getTime();
			lvl = Level.DEBUG;
		}else {
			debugTime = null;
		}
		for (ch.qos.logback.classic.Logger logger : loggerList) {  
			if(logger.getName().contains("com.bradevan") || logger.getName().contains("com.google.api.client.auth.oauth") || logger.getName().contains("onsite")) {
				logger.setLevel(lvl); 
			}
		}
	  }
	/**
	 * Every matching logger overwrites the flag, so the result depends only on the last matching
	 * logger in the context's list.
	 */
	public static boolean isDebug() {
		LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
		List<ch.qos.logback.classic.Logger> loggerList = loggerContext.getLoggerList();
		boolean isDebug = false;
		for (ch.qos.logback.classic.Logger logger : loggerList) {  
			if(logger.getName().contains("com.bradevan") || logger.getName().contains("com.google.api.client.auth.oauth") || logger.getName().contains("onsite")) {
				if(Level.DEBUG.equals(logger.getLevel())) {
					isDebug = true;
				}else {
					isDebug = false;
				}
			}
		}
		return isDebug;
		
	  }
	
	/**
	 * Runs 120000 ms after the previous run ends, so timed debug lasts between about 10 and 12
	 * minutes. When it expires, both the logger levels and the repository's ALM account debug mode
	 * are switched off.
	 */
	@Scheduled(fixedDelay=120000)
	public void checkDebug() {
		if(debugTime != null && debugTime < (new java.util.Date().getTime())) {
			HealthController.changeLoggerDebug(false);
			customRepository.enableAlmAccountsDebugMode(false);
		}
	}
	
	public String getCmdUrl(HttpServletRequest request, String cmd) {
		return request.getScheme() +  "://127.0.0.1:" + request.getServerPort() + "/system/" + cmd;
	}
	
	/**
	 * webhook is the sum of two collection counts and others is the count of a third; these are
	 * the same three collections clearCache drops.
	 */
	@RequestMapping("/cachesize")
	public Map<String,Object> getCacheSize(HttpServletRequest request, HttpServletResponse response) throws Exception{
		systemAuthenticaitonFilter.doFilter(request, response);
		Map kv = new HashMap();
		long whsize = mongoTemplate.getDb().getCollection("jiraWebhookMappedData").getCount();
		whsize += mongoTemplate.getDb().getCollection("tFSWebhookMappedData").getCount();
		long others = mongoTemplate.getDb().getCollection("jiraIssue").getCount();
		kv.put("webhook", whsize);
		kv.put("others", others);
		return kv;
	}
	

	
	@RequestMapping("/clearcache")
	public void clearCache(HttpServletRequest request, HttpServletResponse response) throws Exception{
		systemAuthenticaitonFilter.doFilter(request, response);
		mongoTemplate.getDb().getCollection("jiraWebhookMappedData").drop();
		mongoTemplate.getDb().getCollection("tFSWebhookMappedData").drop();
		mongoTemplate.getDb().getCollection("jiraIssue").drop();
	}
	

	
	/**
	 * Starts from the configured connection values and merges in every entry of the database stats
	 * when they can be read; on failure it adds status "failed" and keeps the configured values.
	 */
	@RequestMapping("/mongo")
	public Map<String, Object> mongo(HttpServletRequest request, HttpServletResponse response) throws Exception{
		systemAuthenticaitonFilter.doFilter(request, response);
		String dbUser = env.getProperty("mongo.user");
		String dbPassword = env.getProperty("mongo.pass");
		String dbName = env.getProperty("mongo.db");		
		String dbHost = env.getProperty("mongo.url1");
		String dbPort = env.getProperty("mongo.port");
		Map kv = new HashMap();
		kv.put("dbUser", dbUser);
		kv.put("dbPassword", dbPassword);
		kv.put("dbName", dbName);
		kv.put("dbHost", dbHost);
		kv.put("dbPort", dbPort);
		CommandResult cr = null;
		try {
			cr = mongoTemplate.getDb().getStats();
			kv.putAll(cr);
		} catch(Exception ex) {
			kv.put("status","failed");
			LOGGER.error("error while connecting to mongo ", ex);
		}
		return kv;
	}
	
	
	
	
	/**
	 * A failing index is logged and the loop moves on to the next one. If the filter or reading
	 * the index file throws, the outer catch logs it and no index is built.
	 */
	@RequestMapping("/indexes")
	public void createIndexes(HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			systemAuthenticaitonFilter.doFilter(request, response);
			List<Map> indexList  = readIndexFile();
			for(Map indexMap : indexList) {
				try{
					mongoTemplate.getDb().getCollection(indexMap.get("collection").toString()).createIndex((BasicDBObject)indexMap.get("index_attrib"));
				}catch(Exception ex){
					LOGGER.error(ex.getMessage());
				}
			}
		}catch(Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	/**
	 * Expects one JSON object per line, each with a "collection" name and a "key" object. Every
	 * key field is set to ascending 1, whatever value the file gives:
	 * {"collection":"c","key":{"a":-1,"b":1}} yields the index {a:1, b:1} on c.
	 */
	private List<Map> readIndexFile() throws JsonSyntaxException, IOException{
		InputStream inputStream = HealthController.class.getResourceAsStream("/db_index/index.json");      
		InputStreamReader streamReader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
		BufferedReader reader = new BufferedReader(streamReader);
		List<Map> indexList = new ArrayList<>();
	    String line;
	    while ((line = reader.readLine()) != null) {
	    	Gson gson = new Gson();   
	    	Map map = gson.fromJson(line, Map.class);
	    	Map<String,Object> map2 = (Map<String, Object>) map.get("key");
	    	DBObject indexOptions = new BasicDBObject();
	    	for(String key : map2.keySet()) {
	    		indexOptions.put(key, 1);
	    	}
	    	Map indexFileMap = new HashMap();
	    	indexFileMap.put("collection", map.get("collection"));
	    	indexFileMap.put("index_attrib", indexOptions);
	    	indexList.add(indexFileMap);
	    }
		return indexList;
	}
	

	  /**
	   * The event is stored each time, but context, args and application come only from the first
	   * event, because context is no longer null afterward.
	   */
	  @Override
		public void onApplicationEvent(ApplicationReadyEvent input) {
			this.event = input;
			if(this.context == null) {
				this.context = event.getApplicationContext();
				this.args = event.getArgs();
				this.application = event.getSpringApplication();
			}

		}
	  
	  
	    /**
	     * Writes the uploaded bytes to a fixed jar file name in ./target, relative to the working
	     * directory, replacing any existing file. A write error is only logged, and the reply body
	     * is null in both cases.
	     */
	    @ResponseBody
	    public ResponseEntity<Object> uploadJarFile(@RequestParam("file") MultipartFile file, HttpServletRequest request,
				HttpServletResponse response) {
	    	try {
				systemAuthenticaitonFilter.doFilter(request, response);
				} catch (IOException e1) {
						e1.printStackTrace();
				} catch (ServletException e1) {
							e1.printStackTrace();
				}
	    	File folder = new File("./target");
	    	try {
	    		String backupFolderLoc = folder.getAbsolutePath();
	    		String fileName = "kendis-1.0.jar" ;
	    		Path path = Paths.get(backupFolderLoc + "/" + fileName);
	    		Files.write(path, file.getBytes());
	    	}catch(Exception e) {
	    		  LOGGER.error(StringUtils.getTraceString(e));
	    	}
	    	return null;
	    }
	    
	    
	    /**
	     * Unlike restartCmd, which re-runs this controller's captured SpringApplication, this
	     * hands the restart to Application.restart on a non-daemon thread.
	     */
	    public void restartServer(HttpServletRequest request, HttpServletResponse response) throws Exception{
	    	systemAuthenticaitonFilter.doFilter(request, response);
	    	Thread restartThread = new Thread(() -> {
				Application.restart();
			});restartThread.setDaemon(false);
			restartThread.start();
	    }
	 
	    /**
	     * The filter runs only for setjobcron. getjobcron returns the stored cron, and any other
	     * request type falls through to a null reply. The first stored AppInitConfig is required:
	     * with none, get(0) throws and the reply is a 500 with an error message.
	     */
	    @RequestMapping("/save-scheduler-time")
		public ResponseEntity<Object> saveSchedulerTime(@RequestBody HashMap<String, Object> reqBody, HttpServletRequest request,
				HttpServletResponse response) throws Exception {
			if("setjobcron".equals(reqBody.get("requesttype")))
				systemAuthenticaitonFilter.doFilter(request, response);
			HashMap<String, Object> responseJson = new HashMap<String, Object>();
		
			try {
				AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
				String backupJobCron = PropertyValidator.isValid(reqBody.get("backupJobCron"))
						? reqBody.get("backupJobCron").toString()
						: "";
				String requesttype = PropertyValidator.isValid(reqBody.get("requesttype"))
						? reqBody.get("requesttype").toString()
						: "";
				// The server's timezone offset is added when available, so clients can read the
				// cron in the server's local time.
				if(PropertyValidator.isValid(DateUtils.getCurrentTimezoneOffset())) {
					responseJson.put("gmtTimeZoneToNotify",DateUtils.getCurrentTimezoneOffset());
				}	
				
				if(requesttype.equals("setjobcron")) {
					String backupJobCronTimer = "";
					String oldBackUpJobCron = "";
					if (PropertyValidator.isValid(appInitConfig)) {
						
						//keeping old values as it is if new values are empty
						oldBackUpJobCron = appInitConfig.getBackupJobCron();
						// A blank new cron keeps the stored one: old "0 0 1 * * *" with an empty
						// request stays "0 0 1 * * *", and both oldCron and newCron report it.
						backupJobCronTimer = PropertyValidator.isValid(backupJobCron)? backupJobCron : oldBackUpJobCron;
						//saving new values in db
						appInitConfig.setBackupJobCron(backupJobCronTimer);
						appInitConfig =  appInitConfigRepository.save(appInitConfig);
					}
					
					responseJson.put("oldCron", oldBackUpJobCron);
					responseJson.put("newCron", backupJobCronTimer);
					responseJson.put("messageStatus", "Scheduler Saved");
					responseJson.put("serverStatus", HttpStatus.OK);
					return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
				}
				else if(requesttype.equals("getjobcron")) {
					if (PropertyValidator.isValid(appInitConfig)) {
						responseJson.put("oldCron", appInitConfig.getBackupJobCron());
						return new ResponseEntity<Object>(responseJson, HttpStatus.OK);
					}
				}
				
			} catch (Exception e) {

			responseJson.put("messageStatus", "An Error occured while saving");
			responseJson.put("serverStatus",HttpStatus.INTERNAL_SERVER_ERROR);
			return new ResponseEntity<Object>(responseJson, HttpStatus.INTERNAL_SERVER_ERROR);
			}
			return null;
		}

}
