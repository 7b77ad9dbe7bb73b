/*
 * Wraps an AWS Bedrock runtime client whose keys and region come from the first document in the
 * thirdPartyAppConfig Mongo collection. The client is built once at startup and kept in a shared
 * field; if that fails, invocations throw until reinitializeBedrockClient succeeds. invokeModel
 * sends a JSON body and returns the raw JSON reply. invokeModelWithTokens calls it, picks an
 * OpenAI-style or Claude-style parser from the model id, strips reasoning tags from the text and
 * reads input and output token counts. The PreDestroy hook closes the client.
 */
package com.bradevan.safe.service;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.ThirdPartyAppConfig;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.core.SdkBytes;
import software.amazon.awssdk.core.client.config.ClientOverrideConfiguration;
import software.amazon.awssdk.http.SdkHttpClient;
import software.amazon.awssdk.http.apache.ApacheHttpClient;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.bedrockruntime.BedrockRuntimeClient;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelRequest;
import software.amazon.awssdk.services.bedrockruntime.model.InvokeModelResponse;

@Service
public class BedrockLLMServiceImpl implements BedrockLLMService {
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BedrockLLMServiceImpl.class);
    
    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private Environment env;

    /**
     * Shared by every response parser; Jackson's readTree on a shared, unchanged mapper can be
     * called from many threads.
     */
    private final ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Null when creation failed, after cleanup, or between close and rebuild in
     * reinitializeBedrockClient.
     */
    private BedrockRuntimeClient bedrockClient;
    /**
     * Set to true by every creation attempt, whether it succeeds or fails. getBedrockClient
     * therefore builds a client lazily only when the PostConstruct hook has not run. Once the flag
     * is true, a null client makes getBedrockClient throw instead of retrying.
     */
    private boolean clientInitializationAttempted = false;
    
    /**
     * Runs after injection; any failure, such as missing config or null keys, is logged only at
     * debug level and swallowed so the application still starts with a null client.
     */
    @PostConstruct
    public void initBedrockClient() {
        // Initialize Bedrock client at startup - don't throw exception if it fails
        try {
            LOGGER.debug("Initializing Bedrock client...");
            bedrockClient = createBedrockClient();
            clientInitializationAttempted = true;
            LOGGER.debug("Bedrock client initialized successfully");
        } catch (Exception e) {
            LOGGER.debug("Bedrock not initialized: {}", e.getMessage());
            clientInitializationAttempted = true;
            bedrockClient = null;
        }
    }
    
    /**
     * The field is cleared in finally so the client is dropped even when close throws.
     */
    @PreDestroy
    public void cleanupBedrockClient() {
        if (bedrockClient != null) {
            try {
                bedrockClient.close();
                LOGGER.debug("Bedrock client closed successfully");
            } catch (Exception e) {
                LOGGER.error("Error closing Bedrock client: {}", StringUtils.getTraceString(e));
            } finally {
                bedrockClient = null;
            }
        }
    }
    
    /**
     * Builds a fresh client from the current Mongo document so that changed keys or region take
     * effect without a restart; the old client is dropped even if closing it fails. On failure the
     * client stays null and invocations throw until this method succeeds.
     */
    @Override
    public void reinitializeBedrockClient() {
        // Close existing client if it exists
        if (bedrockClient != null) {
            try {
                bedrockClient.close();
                LOGGER.debug("Bedrock client closed before re-initialization");
            } catch (Exception e) {
                LOGGER.warn("Error closing existing Bedrock client: {}", e.getMessage());
            }
            bedrockClient = null;
        }
        
        // Create new client with updated credentials
        try {
            LOGGER.debug("Re-initializing Bedrock client with updated configuration...");
            bedrockClient = createBedrockClient();
            clientInitializationAttempted = true;
            LOGGER.debug("Bedrock client re-initialized successfully");
        } catch (Exception e) {
            LOGGER.warn("Bedrock client re-initialization failed: {}", e.getMessage());
            clientInitializationAttempted = true;
            bedrockClient = null;
        }
    }
    
    /**
     * Throws IllegalStateException when the config is missing or any of access key, secret key or
     * region is null. The secret key is decrypted with EncDecUtility only when app.env is prod or
     * isLocalDeployment is true; otherwise it is used as stored.
     */
    private BedrockRuntimeClient createBedrockClient() throws Exception {
        Map<String, Object> bedRockConfig = this.getBedRockConfig();
        if (!PropertyValidator.isValid(bedRockConfig)) {
            throw new IllegalStateException("Bedrock config not found");
        }
        
        String bedRockAccessKey = null;
        String bedRockSecretKey = null;
        String bedRockRegion = null;
        
        if (PropertyValidator.isValid(bedRockConfig)) {
            bedRockAccessKey = (String) bedRockConfig.get("bedRockAccessKey");
            bedRockRegion = (String) bedRockConfig.get("bedRockRegion");
            if (env.getProperty("app.env").equals("prod") || env.getProperty("isLocalDeployment").equals("true")) {
                bedRockSecretKey = EncDecUtility.decrypt((String) bedRockConfig.get("bedRockSecretKey"));
            }
            else {
            	bedRockSecretKey = (String) bedRockConfig.get("bedRockSecretKey");
            }
        }
        
        // A config map that lacks any of the three keys ends here, because Map.get returns null
        // for absent keys.
        if (bedRockAccessKey == null || bedRockSecretKey == null || bedRockRegion == null) {
            throw new IllegalStateException("AWS credentials not configured for Bedrock");
        }
        
        // Static credentials fix the keys read at this moment; new keys stored in Mongo are only
        // picked up through reinitializeBedrockClient.
        AwsBasicCredentials awsCreds = AwsBasicCredentials.create(bedRockAccessKey, bedRockSecretKey);
        
        // Configure HTTP client with longer socket timeout for Bedrock operations
        SdkHttpClient httpClient = ApacheHttpClient.builder()
                .connectionTimeout(Duration.ofSeconds(30))
                .connectionAcquisitionTimeout(Duration.ofSeconds(30))
                .socketTimeout(Duration.ofMinutes(12))
                .build();
        
        // Configure overall API call timeout to 12 minutes
        BedrockRuntimeClient client = BedrockRuntimeClient.builder()
                .region(Region.of(bedRockRegion))
                .endpointOverride(java.net.URI.create(env.getProperty("bedrock.endpoint", "https://bedrock-runtime." + bedRockRegion + ".amazonaws.com")))
                .credentialsProvider(StaticCredentialsProvider.create(awsCreds))
                .httpClient(httpClient)
                .overrideConfiguration(ClientOverrideConfiguration.builder()
                        .apiCallTimeout(Duration.ofMinutes(12))
                        .apiCallAttemptTimeout(Duration.ofMinutes(12))
                        .build())
                .build();
        
        // The endpoint above is the bedrock.endpoint property when it is set, otherwise the
        // standard bedrock-runtime host built from the region. The socket, whole-call and
        // per-attempt timeouts all allow 12 minutes, so long generations are not cut off early.
        LOGGER.debug("Bedrock client created for region: {}", bedRockRegion);
        return client;
    }
    
    /**
     * Returns the startup client when there is one. A lazy build happens only if no attempt was
     * ever made, and a failure there is wrapped in IllegalStateException with the cause kept.
     */
    private BedrockRuntimeClient getBedrockClient() throws Exception {
        if (bedrockClient != null) {
            return bedrockClient;
        }
        
        // If client wasn't initialized at startup, try to initialize it now
        if (!clientInitializationAttempted) {
            LOGGER.warn("Bedrock client not initialized, attempting to initialize now...");
            try {
                bedrockClient = createBedrockClient();
                clientInitializationAttempted = true;
                return bedrockClient;
            } catch (Exception e) {
                clientInitializationAttempted = true;
                LOGGER.error("Failed to initialize Bedrock client: {}", StringUtils.getTraceString(e));
                throw new IllegalStateException("Failed to initialize Bedrock client: " + e.getMessage(), e);
            }
        }
        
        // Reached when an earlier attempt already failed; no retry happens here.
        throw new IllegalStateException("Bedrock client was not initialized. Please check configuration and logs.");
    }
    
    /**
     * Reads Mongo on every call, so the value follows the current document. Returns null when the
     * config or its modelId is missing or fails PropertyValidator.
     */
    @Override
    public String getBedrockModelId() throws Exception {
        Map<String, Object> config = getBedRockConfig();
        if(PropertyValidator.isValid(config) && PropertyValidator.isValid(config.get("modelId"))) {
            return (String) config.get("modelId");
        }
        return null;
    }
    
    /**
     * Sends the body as UTF-8 JSON and returns the reply decoded as UTF-8 without parsing; errors
     * are logged with their stack trace and rethrown unchanged. requestBody must not be null,
     * since its length is logged first.
     */
    @Override
    public String invokeModel(String modelId, String requestBody) throws Exception {
        LOGGER.debug("Invoking model: {} with request body length: {}", modelId, requestBody.length());
        
        BedrockRuntimeClient client = getBedrockClient();
        if (client == null) {
            throw new IllegalStateException("Bedrock client is not initialized. Cannot invoke model.");
        }
        
        try {
            InvokeModelRequest request = InvokeModelRequest.builder()
                    .modelId(modelId)
                    .contentType("application/json")
                    .accept("application/json")
                    .body(SdkBytes.fromString(requestBody, StandardCharsets.UTF_8))
                    .build();
            
            InvokeModelResponse response = client.invokeModel(request);
            return response.body().asString(StandardCharsets.UTF_8);
            
        } catch (Exception e) {
            LOGGER.error("Error invoking Bedrock model {}: {}", modelId, StringUtils.getTraceString(e));
            throw e;
        }
    }
    
    /**
     * The result holds response, tokens, inputTokens and outputTokens, where tokens is input plus
     * output; for example, usage input_tokens 120 and output_tokens 30 gives tokens 150.
     */
    @Override
    public Map<String, Object> invokeModelWithTokens(String modelId, String requestBody) throws Exception {
        Map<String, Object> result = new HashMap<>();
        
        String responseBody = this.invokeModel(modelId, requestBody);
        
        String responseText;
        int inputTokens;
        int outputTokens;
        
        // Model ids containing "openai" use choices[0].message.content with prompt/completion
        // token fields. Every other id is parsed as content[0].text with input/output token
        // fields.
        if (this.isOpenAIModel(modelId)) {
            responseText = this.extractOpenAIResponse(responseBody);
            int[] split = this.getOpenAITokenSplit(responseBody);
            inputTokens = split[0];
            outputTokens = split[1];
        } else {
            responseText = this.extractClaudeResponse(responseBody);
            int[] split = this.getClaudeTokenSplit(responseBody);
            inputTokens = split[0];
            outputTokens = split[1];
        }
        
        result.put("response", responseText);
        result.put("tokens", inputTokens + outputTokens);
        result.put("inputTokens", inputTokens);
        result.put("outputTokens", outputTokens);
        
        return result;
    }
    
    /**
     * The pattern is case-insensitive and lets the dot match newlines. Its lazy match removes each
     * reasoning or thinking block separately, so
     * "<thinking>a</thinking>answer<thinking>b</thinking>" becomes "answer". The closing tag name
     * need not match the opening one.
     */
    private String extractClaudeResponse(String responseBody) throws Exception {
        com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(responseBody);
        String text = jsonNode.get("content").get(0).get("text").asText();
        
        // Remove reasoning/thinking tags from the response
        text = text.replaceAll("(?si)<(reasoning|thinking)>.*?</(reasoning|thinking)>", "").trim();
        
        return text;
    }
    
    /**
     * Only reasoning blocks are removed here; thinking blocks stay in the returned text.
     */
    private String extractOpenAIResponse(String responseBody) throws Exception {
        com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(responseBody);
        String content = jsonNode.get("choices").get(0).get("message").get("content").asText();
        
        // Remove reasoning tags from the response
        content = content.replaceAll("(?si)<reasoning>.*?</reasoning>", "").trim();
        
        return content;
    }
    
    /**
     * Returns totalTokens directly when usage has it; otherwise it sums input_tokens and
     * output_tokens, counting a missing field as 0.
     */
    private int getClaudeTokenCount(String responseBody) throws Exception {
        com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(responseBody);
        com.fasterxml.jackson.databind.JsonNode usage = jsonNode.get("usage");
        
        if (usage.has("totalTokens")) {
            return usage.get("totalTokens").asInt();
        } else {
            int inputTokens = usage.has("input_tokens") ? usage.get("input_tokens").asInt() : 0;
            int outputTokens = usage.has("output_tokens") ? usage.get("output_tokens").asInt() : 0;
            return inputTokens + outputTokens;
        }
    }
    
    /**
     * A missing usage object or missing field counts as 0. When both counts are 0 and totalTokens
     * exists, the total is halved with the odd token going to output, so 101 gives 50 input and 51
     * output.
     */
    private int[] getClaudeTokenSplit(String responseBody) throws Exception {
        com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(responseBody);
        com.fasterxml.jackson.databind.JsonNode usage = jsonNode.get("usage");
        
        int inputTokens = (usage != null && usage.has("input_tokens")) ? usage.get("input_tokens").asInt() : 0;
        int outputTokens = (usage != null && usage.has("output_tokens")) ? usage.get("output_tokens").asInt() : 0;
        
        // If split not available, split the total tokens equally
        if (inputTokens == 0 && outputTokens == 0 && usage != null && usage.has("totalTokens")) {
            int total = usage.get("totalTokens").asInt();
            inputTokens = total / 2;
            outputTokens = total - inputTokens;
        }
        
        return new int[]{inputTokens, outputTokens};
    }
    
    /**
     * total_tokens wins when present; otherwise prompt_tokens and completion_tokens are summed
     * with missing fields as 0, so 40 and 12 give 52.
     */
    @Override
    public int getOpenAITokenCount(String responseBody) throws Exception {
        com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(responseBody);
        com.fasterxml.jackson.databind.JsonNode usage = jsonNode.get("usage");
        
        // Check if total_tokens exists (preferred)
        if (usage.has("total_tokens")) {
            return usage.get("total_tokens").asInt();
        }
        
        // Otherwise sum prompt_tokens and completion_tokens
        int promptTokens = usage.has("prompt_tokens") ? usage.get("prompt_tokens").asInt() : 0;
        int completionTokens = usage.has("completion_tokens") ? usage.get("completion_tokens").asInt() : 0;
        return promptTokens + completionTokens;
    }
    
    /**
     * Same fallback as the Claude split, using OpenAI field names: a total_tokens of 7 with no
     * split gives 3 prompt and 4 completion.
     */
    private int[] getOpenAITokenSplit(String responseBody) throws Exception {
        com.fasterxml.jackson.databind.JsonNode jsonNode = objectMapper.readTree(responseBody);
        com.fasterxml.jackson.databind.JsonNode usage = jsonNode.get("usage");
        
        int promptTokens = (usage != null && usage.has("prompt_tokens")) ? usage.get("prompt_tokens").asInt() : 0;
        int completionTokens = (usage != null && usage.has("completion_tokens")) ? usage.get("completion_tokens").asInt() : 0;
        
        // If split not available, split the total tokens equally
        if (promptTokens == 0 && completionTokens == 0 && usage != null && usage.has("total_tokens")) {
            int total = usage.get("total_tokens").asInt();
            promptTokens = total / 2;
            completionTokens = total - promptTokens;
        }
        
        return new int[]{promptTokens, completionTokens};
    }
    
    /**
     * The substring test is case-sensitive, and a null id goes down the Claude path.
     */
    private boolean isOpenAIModel(String modelId) {
        return modelId != null && modelId.contains("openai");
    }
    
    /**
     * Uses an empty filter and reads only the first document returned, with no sort, converting it
     * through the template's converter. Returns null when the collection is empty or the entity
     * fails PropertyValidator.
     */
    private Map<String, Object> getBedRockConfig() {
        BasicDBObject filter = new BasicDBObject();
        DBCollection collection = mongoTemplate.getCollection("thirdPartyAppConfig");
        DBCursor querys = collection.find(filter);
        if (querys.hasNext()) {
            DBObject obj = querys.next();
            ThirdPartyAppConfig thirdPartyAppConfig = mongoTemplate.getConverter().read(ThirdPartyAppConfig.class, obj);
            if (PropertyValidator.isValid(thirdPartyAppConfig)) {
                return thirdPartyAppConfig.getBedRockConfig();
            }
        }
        return null;
    }
}
