package com.bradevan.safe.aspect;

import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.service.LangfuseService;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Intercepts Langfuse service calls and routes them to the corresponding async methods.
 * For traces, a {@code company:&lt;name&gt;} tag is added from {@code UserContextUtil} when the
 * company is known and the caller's tags contain no company tag yet.
 */
@Component
@Aspect
public class LangfuseAsyncInterceptor {
    private static final Logger LOGGER = LoggerFactory.getLogger(LangfuseAsyncInterceptor.class);
    
    /**
     * Calls through this bean pass through the pointcut again. Excluding *Async methods from it
     * keeps these calls from being rerouted here.
     */
    @Autowired
    private LangfuseService langfuseService;
    
    /**
     * Routes createTrace, logSpan, logGeneration, createScore and setTraceTags to their async variants;
     * any other call proceeds unchanged.
     */

    @Around("execution(* com.bradevan.safe.service.LangfuseServiceImpl.*(..)) && !execution(* com.bradevan.safe.service.LangfuseServiceImpl.*Async(..))")
    public Object interceptLangfuseCalls(ProceedingJoinPoint joinPoint) throws Throwable {
        MethodSignature signature = (MethodSignature) joinPoint.getSignature();
        String methodName = signature.getMethod().getName();
        Object[] args = joinPoint.getArgs();
        
        // The trace id is made here and returned at once, before the async trace exists. With
        // fewer than 3 arguments the call falls through to the original method.
        if ("createTrace".equals(methodName) && args.length >= 3) {
            // createTrace(String traceName, String userId, Map<String, Object> metadata) or
            // createTrace(String traceName, String userId, Map<String, Object> metadata, List<String> tags)
            String traceName = (String) args[0];
            // Argument positions must match the signatures in the comments. An argument of another
            // type throws ClassCastException to the caller.
            String userId = (String) args[1];
            @SuppressWarnings("unchecked")
            Map<String, Object> metadata = (Map<String, Object>) args[2];
            List<String> tags = null;
            // Tags are optional. A fourth argument that is not a List, including null, leaves tags
            // null.
            if (args.length >= 4 && args[3] instanceof List) {
                @SuppressWarnings("unchecked")
                List<String> incomingTags = (List<String>) args[3];
                tags = incomingTags;
            }

            // Ensure metadata includes companyName from current user context when available
            String companyName = null;
            // companyName is written into the caller's map in place. A null metadata map skips the
            // company lookup, so no company tag is added either.
            if (metadata != null && !metadata.containsKey("companyName")) {
                try {
                    // Any exception while resolving the company is logged at debug and ignored.
                    // The trace is still created, just without a company.
                    Company company = UserContextUtil.getUserContext().getCurrentCompany();
                    if (company != null && company.getName() != null) {
                        companyName = company.getName();
                        metadata.put("companyName", companyName);
                    }
                } catch (Exception e) {
                    // Non-fatal: proceed even if company cannot be resolved
                    LOGGER.debug("Could not resolve company for Langfuse trace metadata: {}", StringUtils.getTraceString(e));
                }
            } else if (metadata != null) {
                Object existing = metadata.get("companyName");
                // A non-String value stays in metadata but produces no company tag.
                if (existing instanceof String) {
                    companyName = (String) existing;
                }
            }

            // Ensure tags include company dimension, but respect explicitly provided tags
            // Behavior:
            // - If tags provided: never override; only append company tag if not already present
            // - If tags missing/empty and we have companyName: set tags to ["company:<name>"]
            if (tags == null || tags.isEmpty()) {
                if (companyName != null) {
                    // singletonList is immutable, so code receiving these tags must not add to
                    // them.
                    tags = Collections.singletonList("company:" + companyName);
                }
            } else {
                if (companyName != null) {
                    boolean hasCompanyTag = false;
                    for (String t : tags) {
                        // Any tag starting with "company:" counts, even for another company. For
                        // example, ["env:prod"] with company X becomes ["env:prod","company:X"],
                        // while ["company:Y"] stays as is.
                        if (t != null && t.startsWith("company:")) {
                            hasCompanyTag = true;
                            break;
                        }
                    }
                    if (!hasCompanyTag) {
                        // The tags are copied rather than added to the caller's list, which may be
                        // immutable or shared.
                        List<String> merged = new ArrayList<>(tags);
                        merged.add("company:" + companyName);
                        tags = merged;
                    }
                }
            }
            
            // Later logSpan, createScore and setTraceTags calls refer to the trace by this id.
            String traceId = UUID.randomUUID().toString();
            langfuseService.createTraceAsync(traceId, traceName, userId, metadata, tags);
            LOGGER.debug("Created Langfuse trace asynchronously: {} tags={}", traceId, tags);
            return traceId;
        } else if ("logSpan".equals(methodName) && args.length >= 5) {
            // logSpan(String traceId, String spanName, Long startTime, Long endTime, Map<String, Object> metadata)
            String traceId = (String) args[0];
            String spanName = (String) args[1];
            Long startTime = (Long) args[2];
            Long endTime = (Long) args[3];
            @SuppressWarnings("unchecked")
            Map<String, Object> metadata = (Map<String, Object>) args[4];
            
            // The async call is not awaited, and the caller always receives null.
            langfuseService.logSpanAsync(traceId, spanName, startTime, endTime, metadata);
            return null;
        } else if ("logGeneration".equals(methodName) && args.length >= 9) {
            // logGeneration(String traceId, String generationName, String model, String prompt, String completion,
            //               Integer promptTokens, Integer completionTokens, Long startTime, Long endTime, Map<String, Object> metadata)
            String traceId = (String) args[0];
            String generationName = (String) args[1];
            String model = (String) args[2];
            String prompt = (String) args[3];
            String completion = (String) args[4];
            Integer promptTokens = (Integer) args[5];
            Integer completionTokens = (Integer) args[6];
            Long startTime = (Long) args[7];
            Long endTime = (Long) args[8];
            @SuppressWarnings("unchecked")
            Map<String, Object> metadata = (Map<String, Object>) args[9];
            
            langfuseService.logGenerationAsync(traceId, generationName, model, prompt, completion,
                    promptTokens, completionTokens, startTime, endTime, metadata);
            return null;
        } else if ("createScore".equals(methodName) && args.length >= 5) {
            // createScore(String traceId, String scoreName, Double value, String comment, Map<String, Object> metadata)
            String traceId = (String) args[0];
            String scoreName = (String) args[1];
            Double value = (Double) args[2];
            String comment = (String) args[3];
            @SuppressWarnings("unchecked")
            Map<String, Object> metadata = (Map<String, Object>) args[4];
            LOGGER.debug("Langfuse interceptor dispatching createScoreAsync: traceId={} name={} value={}", traceId, scoreName, value);
            langfuseService.createScoreAsync(traceId, scoreName, value, comment, metadata);

            return null;
        } else if ("setTraceTags".equals(methodName) && args.length >= 2) {
            // setTraceTags(String traceId, List<String> tags)
            String traceId = (String) args[0];
            @SuppressWarnings("unchecked")
            List<String> tags = (List<String>) args[1];

            langfuseService.setTraceTagsAsync(traceId, tags);
            return null;
        } else {
            // For other methods or invalid arguments, proceed with the original call
            LOGGER.debug("LangfuseAsyncInterceptor passthrough for method: {}", methodName);
            return joinPoint.proceed();
        }
    }
}
