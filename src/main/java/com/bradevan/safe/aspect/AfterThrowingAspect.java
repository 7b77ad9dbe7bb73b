/*
 * Logs the full stack trace of any Exception thrown from a method in the controller or service
 * packages. ApiV1ResourceNotFoundException is the one exception it does not log.
 */
package com.bradevan.safe.aspect;

import com.bradevan.safe.exception.ApiV1ResourceNotFoundException;
import com.bradevan.safe.utils.StringUtils;

import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class AfterThrowingAspect {
    private final static Logger LOGGER = LoggerFactory.getLogger(AfterThrowingAspect.class);

    @AfterThrowing(pointcut = "execution( * com.bradevan.safe.controller.*.*(..)) || " +
            "execution( * com.bradevan.safe.service.*.*(..))", throwing = "ex")
    public void logAfterThrowingExceptionCall(Exception ex) throws Throwable {
        // After-throwing advice only observes the exception, so the exception still reaches the
        // caller whether or not it is logged.
        if (ex instanceof ApiV1ResourceNotFoundException) return;
        LOGGER.error(StringUtils.getTraceString(ex));
    }

}
