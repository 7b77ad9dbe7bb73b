/*
 * Sends observability events (traces, generations, spans, scores and trace tags) to a Langfuse
 * ingestion endpoint over HTTP, each as a one-event batch. Every public method first checks
 * isEnabled, which reads the Langfuse settings from the thirdPartyAppConfig Mongo collection
 * through a 60-second cache shared by all callers. It then builds a plain map payload, wraps it
 * with createEvent and hands it to sendToLangfuse. sendToLangfuse reads the config again, adds
 * Basic auth and POSTs, turning every HTTP and transport failure into a logged false rather than
 * an exception. The Async variants do the same work on the langfuseTaskExecutor pool so callers
 * are not held up by the network call.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.bradevan.safe.persistence.entity.ThirdPartyAppConfig;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class LangfuseServiceImpl implements LangfuseService {

    private static final Logger LOGGER = LoggerFactory.getLogger(LangfuseServiceImpl.class);
    /**
     * Created once and used only by hasIngestErrors to parse 207 response bodies; readTree on a
     * shared mapper can be called from several threads.
     */
    private static final ObjectMapper INGEST_RESPONSE_MAPPER = new ObjectMapper();
    /** How long a fetched Langfuse config is reused before reading it again */
    private static final long CONFIG_TTL_MS = 60_000L;

    /**
     * This is the bean qualified as langfuseRestTemplate, so its timeouts and error handler decide
     * which failures reach sendToLangfuse as exceptions and which come back as a response.
     */
    private final RestTemplate restTemplate;

    private final MongoTemplate mongoTemplate;

    private final Environment env;

    /**
     * The cached config map and the epoch millis when it was read, kept volatile so a refresh made
     * on one thread is seen by others. A null map is cached too, so a missing config is also
     * reused until the TTL runs out.
     */
    private volatile Map<String, Object> cachedConfig;
    private volatile long configFetchedAt;

    @Autowired
    public LangfuseServiceImpl(@Qualifier("langfuseRestTemplate") RestTemplate restTemplate, MongoTemplate mongoTemplate, Environment env) {
        this.restTemplate = restTemplate;
        this.mongoTemplate = mongoTemplate;
        this.env = env;
    }

    /**
     * Langfuse counts as enabled only when a config map exists and both the public key and the
     * resolved secret key are non-empty. In prod, a secret that fails to decrypt resolves to null
     * and so turns every send off.
     */
    private boolean isEnabled() {
        Map<String, Object> langfuseConfig = getLangfuseConfig();
        if (!PropertyValidator.isValid(langfuseConfig)) {
            return false;
        }
        String secretKey = getLangfuseSecretKey(langfuseConfig);
        String publicKey = (String) langfuseConfig.get("publicKey");
        return secretKey != null && !secretKey.isEmpty() &&
               publicKey != null && !publicKey.isEmpty();
    }

    /**
     * Returns the cached map while it is younger than CONFIG_TTL_MS; otherwise it reads Mongo and
     * restarts the clock.
     */
    private Map<String, Object> getLangfuseConfig() {
        long now = System.currentTimeMillis();
        Map<String, Object> cached = cachedConfig;
        // Example: a config fetched at t=1000 is reused by a call at t=60999 (59999 < 60000),
        // while a call at t=61000 reads Mongo again.
        if (cached != null && now - configFetchedAt < CONFIG_TTL_MS) {
            return cached;
        }
        // An empty Query matches every document, so findOne returns the first document found in
        // the collection.
        ThirdPartyAppConfig thirdPartyAppConfig = mongoTemplate.findOne(new Query(), ThirdPartyAppConfig.class, "thirdPartyAppConfig");
        Map<String, Object> fresh = null;
        if (PropertyValidator.isValid(thirdPartyAppConfig)) {
            fresh = thirdPartyAppConfig.getLangfuseConfig();
        }
        // Stored even when null, so an absent config is not queried again on every call within the
        // TTL.
        cachedConfig = fresh;
        configFetchedAt = now;
        return fresh;
    }

    /**
     * Reads secretKey and, only when the app.env property equals prod, treats it as encrypted and
     * decrypts it with EncDecUtility. In any other environment the stored value is used as it is.
     * A decryption failure is logged and returns null, which callers treat as missing credentials.
     */
    private String getLangfuseSecretKey(Map<String, Object> langfuseConfig) {
        String secretKey = (String) langfuseConfig.get("secretKey");
        if (secretKey == null) {
            return null;
        }
        if (this.env.getProperty("app.env") != null &&
            this.env.getProperty("app.env").equals("prod")) {
            try {
                return EncDecUtility.decrypt(secretKey);
            } catch (Exception e) {
                LOGGER.error("Error decrypting Langfuse secret key: {}", e.getMessage(), e);
                return null;
            }
        }
        return secretKey;
    }

    private String getLangfuseHost(Map<String, Object> langfuseConfig) {
        return (String) langfuseConfig.get("host");
    }
 
    /**
     * Same as the tagged overload, with no tags.
     */
    @Override
    public String createTrace(String traceName, String userId, Map<String, Object> metadata) {
        return createTrace(traceName, userId, metadata, null);
    }

    /**
     * Creates a trace on the caller's thread and returns its new id, or null when Langfuse is
     * disabled or building or sending throws. The boolean from sendToLangfuse is not checked, so
     * the id is returned even when the POST was rejected.
     */
    @Override
    public String createTrace(String traceName, String userId, Map<String, Object> metadata, List<String> tags) {
        if (!isEnabled()) {
            LOGGER.debug("Langfuse is not enabled, skipping trace creation");
            return null;
        }
        try {
            // The random UUID is both the trace id in the payload and the return value, so later
            // generation, span and score calls must be given this same string.
            String traceId = UUID.randomUUID().toString();

            Map<String, Object> trace = new HashMap<>();
            trace.put("id", traceId);
            trace.put("name", traceName);
            trace.put("userId", userId);
            // Instant.toString gives ISO-8601 UTC text ending in Z.
            trace.put("timestamp", new Date().toInstant().toString());
            if (metadata != null) {
                trace.put("metadata", metadata);
            }
            // An empty tag list is left out entirely rather than sent as an empty array.
            if (tags != null && !tags.isEmpty()) {
                trace.put("tags", tags);
            }

            Map<String, Object> body = new HashMap<>();
            // The ingestion body holds a batch array; every call in this class sends exactly one
            // event in it.
            body.put("batch", Collections.singletonList(createEvent("trace-create", trace)));

            sendToLangfuse(body);

            LOGGER.debug("Created Langfuse trace: {}", traceId);
            return traceId;
        } catch (Exception e) {
            LOGGER.error("Error creating Langfuse trace: {}", StringUtils.getTraceString(e));
            return null;
        }
    }

    /**
     * Logs a model call under an existing trace on the caller's thread. A null traceId or a
     * disabled config makes it a silent no-op, and failures are only logged.
     */
    @Override
    public void logGeneration(String traceId, String generationName, String model,
                              String prompt, String completion,
                              Integer promptTokens, Integer completionTokens,
                              Long startTime, Long endTime, Map<String, Object> metadata) {
        if (!isEnabled() || traceId == null) {
            return;
        }
        try {
            String generationId = UUID.randomUUID().toString();
            
            Map<String, Object> generation = new HashMap<>();
            generation.put("id", generationId);
            generation.put("traceId", traceId);
            generation.put("name", generationName);
            generation.put("model", model);
            generation.put("input", prompt);
            generation.put("output", completion);
            
            if (startTime != null) {
                // Epoch milliseconds become ISO-8601 UTC text; a null time is left out rather than
                // defaulted to now.
                generation.put("startTime", new Date(startTime).toInstant().toString());
            }
            if (endTime != null) {
                generation.put("endTime", new Date(endTime).toInstant().toString());
            }
            
            // Usage is attached only when at least one token count is given. Example: promptTokens
            // 120 and completionTokens null give usage {promptTokens 120, totalTokens 120}; both
            // null leave usage out.
            Map<String, Object> usage = new HashMap<>();
            if (promptTokens != null) {
                usage.put("promptTokens", promptTokens);
            }
            if (completionTokens != null) {
                usage.put("completionTokens", completionTokens);
            }
            if (!usage.isEmpty()) {
                // A missing count adds as 0, so when only one count is given the total equals that
                // count.
                usage.put("totalTokens", (promptTokens != null ? promptTokens : 0) + 
                         (completionTokens != null ? completionTokens : 0));
                generation.put("usage", usage);
            }
            if (metadata != null) {
                generation.put("metadata", metadata);
            }
            
            Map<String, Object> body = new HashMap<>();
            body.put("batch", Collections.singletonList(createEvent("generation-create", generation)));
            
            sendToLangfuse(body);

            LOGGER.debug("Logged generation to Langfuse: {}", generationId);
        } catch (Exception e) {
            LOGGER.error("Error logging generation to Langfuse: {}", StringUtils.getTraceString(e));
        }
    }

    /**
     * Records a named span with optional start and end times under an existing trace, running on
     * the caller's thread.
     */
    @Override
    public void logSpan(String traceId, String spanName, Long startTime, Long endTime, Map<String, Object> metadata) {
        if (!isEnabled() || traceId == null) {
            return;
        }
        try {
            String spanId = UUID.randomUUID().toString();
            
            Map<String, Object> span = new HashMap<>();
            span.put("id", spanId);
            span.put("traceId", traceId);
            span.put("name", spanName);
            
            if (startTime != null) {
                span.put("startTime", new Date(startTime).toInstant().toString());
            }
            if (endTime != null) {
                span.put("endTime", new Date(endTime).toInstant().toString());
            }
            if (metadata != null) {
                span.put("metadata", metadata);
            }
            
            Map<String, Object> body = new HashMap<>();
            body.put("batch", Collections.singletonList(createEvent("span-create", span)));
            
            sendToLangfuse(body);

            LOGGER.debug("Logged span to Langfuse: {}", spanId);
        } catch (Exception e) {
            LOGGER.error("Error logging span to Langfuse: {}", StringUtils.getTraceString(e));
        }
    }

    /**
     * Sends a numeric score for a trace. The value is put in as given, null included, and comment
     * and metadata are added only when non-null.
     */
    @Override
    public void createScore(String traceId, String scoreName, Double value, String comment, Map<String, Object> metadata) {
        // isEnabled is evaluated here and again in the check below, and each time it goes through
        // the config cache.
        LOGGER.debug("Langfuse createScore invoked: traceId={} name={} value={} enabled={}", traceId, scoreName, value, isEnabled());
        if (!isEnabled() || traceId == null) {
            LOGGER.warn("Langfuse score skipped: enabled={} traceId={}", isEnabled(), traceId);
            return;
        }
        try {
            Map<String, Object> score = new HashMap<>();
            score.put("id", UUID.randomUUID().toString());
            score.put("traceId", traceId);
            score.put("name", scoreName);
            score.put("value", value);
            score.put("dataType", "NUMERIC");
            if (comment != null) {
                score.put("comment", comment);
            }
            if (metadata != null) {
                score.put("metadata", metadata);
            }

            Map<String, Object> body = new HashMap<>();
            body.put("batch", Collections.singletonList(createEvent("score-create", score)));

            // The send result is only logged; callers get no signal of failure.
            boolean sent = sendToLangfuse(body);
            LOGGER.debug("Langfuse score POST result: sent={} traceId={} name={}", sent, traceId, scoreName);
        } catch (Exception e) {
            LOGGER.error("Error creating Langfuse score: {}", StringUtils.getTraceString(e));
        }
    }

    /**
     * Runs createScore on the langfuseTaskExecutor pool. The delegated call is a plain call on
     * this object, so it runs on that same worker thread.
     */
    @Async("langfuseTaskExecutor")
    @Override
    public void createScoreAsync(String traceId, String scoreName, Double value, String comment, Map<String, Object> metadata) {
        createScore(traceId, scoreName, value, comment, metadata);
    }

    /**
     * Wraps a payload as an ingestion event with its own random id and the current time. This id
     * is separate from the id inside the payload, so several events can refer to the same trace
     * id.
     */
    private Map<String, Object> createEvent(String type, Map<String, Object> body) {
        Map<String, Object> event = new HashMap<>();
        event.put("id", UUID.randomUUID().toString());
        event.put("type", type);
        event.put("timestamp", new Date().toInstant().toString());
        event.put("body", body);
        return event;
    }

    /**
     * Asynchronous method to create a trace in Langfuse with a pre-generated ID.
     */
    @Async("langfuseTaskExecutor")
    @Override
    public void createTraceAsync(String traceId, String traceName, String userId, Map<String, Object> metadata) {
        // A direct self-call does not pass through Spring's async proxy, so the five-argument
        // version runs on this same executor thread rather than being queued again.
        createTraceAsync(traceId, traceName, userId, metadata, null);
    }

    /**
     * Unlike createTrace, this uses a traceId supplied by the caller. The caller knows the id
     * before the event is sent and can attach generations, spans or scores to it straight away.
     * The outcome is reported only through logging.
     */
    @Async("langfuseTaskExecutor")
    @Override
    public void createTraceAsync(String traceId, String traceName, String userId, Map<String, Object> metadata, List<String> tags) {
        if (!isEnabled()) {
            LOGGER.debug("Langfuse is not enabled, skipping trace creation");
            return;
        }
        try {
            Map<String, Object> trace = new HashMap<>();
            trace.put("id", traceId);
            trace.put("name", traceName);
            trace.put("userId", userId);
            trace.put("timestamp", new Date().toInstant().toString());
            if (metadata != null) {
                trace.put("metadata", metadata);
            }
            if (tags != null && !tags.isEmpty()) {
                trace.put("tags", tags);
            }

            Map<String, Object> body = new HashMap<>();
            body.put("batch", Collections.singletonList(createEvent("trace-create", trace)));

            boolean sent = sendToLangfuse(body);
            if (sent) {
                LOGGER.debug("Created Langfuse trace: {}", traceId);
            } else {
                LOGGER.warn("Failed to send Langfuse trace: {} (see previous errors)", traceId);
            }
        } catch (Exception e) {
            LOGGER.error("Error creating Langfuse trace: {}", StringUtils.getTraceString(e));
        }
    }

    @Override
    public void setTraceTags(String traceId, List<String> tags) {
        // Nothing is sent for a null id or for null or empty tags.
        if (!isEnabled() || traceId == null || tags == null || tags.isEmpty()) {
            return;
        }
        try {
            // Sends another trace-create event for an existing trace id that carries only the id,
            // the tags and a timestamp; name, userId and metadata are not included.
            Map<String, Object> trace = new HashMap<>();
            trace.put("id", traceId);
            trace.put("tags", tags);
            trace.put("timestamp", new Date().toInstant().toString());

            Map<String, Object> body = new HashMap<>();
            body.put("batch", Collections.singletonList(createEvent("trace-create", trace)));

            sendToLangfuse(body);
            LOGGER.info("Langfuse setTraceTags traceId={} tags={}", traceId, tags);
        } catch (Exception e) {
            LOGGER.error("Error setting Langfuse trace tags: {}", StringUtils.getTraceString(e));
        }
    }

    /**
     * Runs setTraceTags on the langfuseTaskExecutor pool.
     */
    @Async("langfuseTaskExecutor")
    @Override
    public void setTraceTagsAsync(String traceId, List<String> tags) {
        setTraceTags(traceId, tags);
    }

    /**
     * Asynchronous method to log a span to Langfuse
     */
    @Async("langfuseTaskExecutor")
    @Override
    public void logSpanAsync(String traceId, String spanName, Long startTime, Long endTime, Map<String, Object> metadata) {
        // Builds the same span payload as logSpan rather than delegating to it, so any change to
        // span fields has to be made in both places.
        if (!isEnabled() || traceId == null) {
            return;
        }
        try {
            String spanId = UUID.randomUUID().toString();
            
            Map<String, Object> span = new HashMap<>();
            span.put("id", spanId);
            span.put("traceId", traceId);
            span.put("name", spanName);
            
            if (startTime != null) {
                span.put("startTime", new Date(startTime).toInstant().toString());
            }
            if (endTime != null) {
                span.put("endTime", new Date(endTime).toInstant().toString());
            }
            if (metadata != null) {
                span.put("metadata", metadata);
            }
            
            Map<String, Object> body = new HashMap<>();
            body.put("batch", Collections.singletonList(createEvent("span-create", span)));
            
            sendToLangfuse(body);
            LOGGER.debug("Logged span to Langfuse asynchronously: {}", spanId);
        } catch (Exception e) {
            LOGGER.error("Error logging span to Langfuse asynchronously: {}", StringUtils.getTraceString(e));
        }
    }

    /**
     * Asynchronous method to log a generation to Langfuse
     */
    @Async("langfuseTaskExecutor")
    @Override
    public void logGenerationAsync(String traceId, String generationName, String model,
                                   String prompt, String completion,
                                   Integer promptTokens, Integer completionTokens,
                                   Long startTime, Long endTime, Map<String, Object> metadata) {
        // Builds the same generation payload as logGeneration, including the usage rule, rather
        // than delegating to it, so the two bodies have to be kept in step.
        if (!isEnabled() || traceId == null) {
            return;
        }
        try {
            String generationId = UUID.randomUUID().toString();
            
            Map<String, Object> generation = new HashMap<>();
            generation.put("id", generationId);
            generation.put("traceId", traceId);
            generation.put("name", generationName);
            generation.put("model", model);
            generation.put("input", prompt);
            generation.put("output", completion);
            
            if (startTime != null) {
                generation.put("startTime", new Date(startTime).toInstant().toString());
            }
            if (endTime != null) {
                generation.put("endTime", new Date(endTime).toInstant().toString());
            }
            
            Map<String, Object> usage = new HashMap<>();
            if (promptTokens != null) {
                usage.put("promptTokens", promptTokens);
            }
            if (completionTokens != null) {
                usage.put("completionTokens", completionTokens);
            }
            if (!usage.isEmpty()) {
                usage.put("totalTokens", (promptTokens != null ? promptTokens : 0) + 
                         (completionTokens != null ? completionTokens : 0));
                generation.put("usage", usage);
            }
            if (metadata != null) {
                generation.put("metadata", metadata);
            }
            
            Map<String, Object> body = new HashMap<>();
            body.put("batch", Collections.singletonList(createEvent("generation-create", generation)));
            
            sendToLangfuse(body);
            LOGGER.debug("Logged generation to Langfuse asynchronously: {}", generationId);
        } catch (Exception e) {
            LOGGER.error("Error logging generation to Langfuse asynchronously: {}", StringUtils.getTraceString(e));
        }
    }

    /**
     * @return true if the request was accepted (200, 201 or 207).
     */
    private boolean sendToLangfuse(Map<String, Object> body) {
        // The config is looked up again here rather than passed in. It is usually served from the
        // TTL cache, so this normally costs no second Mongo read.
        try {
            Map<String, Object> langfuseConfig = getLangfuseConfig();
            if (!PropertyValidator.isValid(langfuseConfig)) {
                LOGGER.debug("Langfuse configuration not found, skipping send");
                return false;
            }

            String langfuseHost = getLangfuseHost(langfuseConfig);
            String langfuseSecretKey = getLangfuseSecretKey(langfuseConfig);
            String langfusePublicKey = (String) langfuseConfig.get("publicKey");

            if (langfuseSecretKey == null || langfuseSecretKey.isEmpty() ||
                langfusePublicKey == null || langfusePublicKey.isEmpty()) {
                LOGGER.debug("Langfuse credentials not configured, skipping send");
                return false;
            }

            if (langfuseHost == null || langfuseHost.isEmpty()) {
                LOGGER.warn("Langfuse host is not configured");
                return false;
            }

            // The ingestion path is appended directly to the stored host, so that value must
            // already include the scheme.
            String endpoint = langfuseHost + "/api/public/ingestion";

            HttpHeaders headers = new HttpHeaders();
            headers.setContentType(MediaType.APPLICATION_JSON);

            // Basic Auth
            String authString = langfusePublicKey + ":" + langfuseSecretKey;
            // HTTP Basic credentials are publicKey:secretKey encoded as UTF-8 and then Base64.
            String encodedAuth = Base64.getEncoder().encodeToString(authString.getBytes(StandardCharsets.UTF_8));
            headers.set("Authorization", "Basic " + encodedAuth);

            HttpEntity<Map<String, Object>> requestEntity = new HttpEntity<>(body, headers);

            // Send request using RestTemplate
            ResponseEntity<String> response = restTemplate.exchange(
                endpoint,
                HttpMethod.POST,
                requestEntity,
                String.class
            );

            HttpStatus statusCode = response.getStatusCode();
            if (statusCode == HttpStatus.OK || statusCode == HttpStatus.CREATED) {
                LOGGER.debug("Successfully sent data to Langfuse (host={})", langfuseHost);
                return true;
            }
            // A 207 multi-status counts as accepted either way. Per-event errors in the body only
            // raise the log level to warn; the return value stays true.
            if (statusCode.value() == 207) {
                String respBody = response.getBody() != null ? response.getBody() : "";
                if (hasIngestErrors(respBody)) {
                    LOGGER.warn("Langfuse 207 multi-status with per-event errors (host={}). Response: {}",
                        langfuseHost, respBody);
                    return true;
                }
                LOGGER.debug("Successfully sent data to Langfuse 207 (host={})", langfuseHost);
                return true;
            }
            // Reached only for other statuses that the RestTemplate returns without throwing,
            // which depends on its error handler.
            String errorMessage = response.getBody() != null ? response.getBody() : "No error details available";
            if (statusCode == HttpStatus.UNAUTHORIZED) {
                LOGGER.error("Langfuse authentication failed (401). Check your publicKey and secretKey in thirdPartyAppConfig. Host: {}", langfuseHost);
            } else {
                LOGGER.warn("Langfuse API returned status code: {} (host={}). Response: {}", statusCode.value(), langfuseHost, errorMessage);
            }
            return false;
        } catch (HttpClientErrorException e) {
            // These two catches must stay before the RestClientException catch, which both
            // exception types extend; otherwise they could never be reached and would not compile.
            // A 401 is logged as an error because it points at wrong credentials, and other client
            // errors are logged as warnings.
            String errorMessage = e.getResponseBodyAsString() != null ? e.getResponseBodyAsString() : e.getMessage();
            if (e.getStatusCode() == HttpStatus.UNAUTHORIZED) {
                LOGGER.error("Langfuse authentication failed (401). Check your publicKey and secretKey in thirdPartyAppConfig. Error: {}", errorMessage);
            } else {
                LOGGER.warn("Langfuse API client error ({}): {}", e.getStatusCode().value(), errorMessage);
            }
            return false;
        } catch (HttpServerErrorException e) {
            String errorMessage = e.getResponseBodyAsString() != null ? e.getResponseBodyAsString() : e.getMessage();
            LOGGER.warn("Langfuse API server error ({}): {}", e.getStatusCode().value(), errorMessage);
            return false;
        } catch (RestClientException e) {
            // Covers the remaining RestTemplate failures, such as an unreachable host or an I/O
            // timeout.
            LOGGER.error("Langfuse connection error (check if host is reachable): {}", e.getMessage());
            return false;
        } catch (Exception e) {
            // Any other failure ends as false, including a ClassCastException when a config value
            // is not a String, so callers never see an exception from this method.
            LOGGER.error("Unexpected Langfuse error: {}", e.getMessage());
            return false;
        }
    }

    /** True if JSON body has non-empty {@code errors} array or cannot be parsed. */
    private static boolean hasIngestErrors(String respBody) {
        // Example: an empty body gives false, {"errors":[]} gives false, a body whose errors array
        // holds one object gives true, and text that is not JSON gives true.
        if (respBody == null || respBody.isEmpty()) {
            return false;
        }
        try {
            JsonNode root = INGEST_RESPONSE_MAPPER.readTree(respBody);
            // path returns a missing node rather than null when errors is absent, and a missing
            // node is not an array, so such bodies count as free of errors.
            JsonNode errors = root.path("errors");
            return errors.isArray() && errors.size() > 0;
        } catch (Exception e) {
            return true;
        }
    }

}
