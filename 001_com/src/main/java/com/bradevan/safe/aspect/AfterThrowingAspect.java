/*
 * Logs the full stack trace of any Exception thrown by a method of a class directly in the
 * controller or service package. The advice only logs, so the exception still reaches the caller.
 */
package com.bradevan.safe.aspect;

import com.bradevan.safe.utils.StringUtils;

import org.aspectj.lang.annotation.AfterThrowing;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class AfterThrowingAspect {
    private static final Logger LOGGER = LoggerFactory.getLogger(AfterThrowingAspect.class);

    @AfterThrowing(pointcut = "execution( * com.bradevan.safe.controller.*.*(..)) || execution( * com.bradevan.safe.service.*.*(..))", throwing = "ex")
    public void logAfterThrowingExceptionCall(Exception ex) throws Throwable {
        LOGGER.error(StringUtils.getTraceString(ex));
    }
}
