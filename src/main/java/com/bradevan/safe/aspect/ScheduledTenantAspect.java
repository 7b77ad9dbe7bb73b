/*
 * Makes Scheduled and SchedLock methods run with an authenticated principal. If the thread has no
 * authentication, it installs a system user with ADMIN authority and skipTenant set, runs the
 * method, and clears the context afterwards, even when the method throws. @Order(0) puts it ahead
 * of unordered aspects on the same method, so those aspects already see the system context.
 */
package com.bradevan.safe.aspect;

import com.bradevan.safe.persistence.entity.dto.SecureUser;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.annotation.Order;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Aspect
@Component
@Order(0)
public class ScheduledTenantAspect {

    private static final Logger LOGGER = LoggerFactory.getLogger(ScheduledTenantAspect.class);

    @Around("@annotation(org.springframework.scheduling.annotation.Scheduled) || " +
            "@annotation(com.bradevan.safe.annotations.SchedLock)")
    public Object aroundScheduled(ProceedingJoinPoint pjp) throws Throwable {
        // A caller that is already authenticated proceeds with its context untouched, and that
        // context is not cleared.
        if (SecurityContextHolder.getContext().getAuthentication() != null) {
            return pjp.proceed();
        }
        try {
            setSystemTenantContext();
            return pjp.proceed();
        } finally {
            // Clearing the context keeps the system principal from lingering on a pooled scheduler
            // thread for whatever that thread runs next.
            SecurityContextHolder.clearContext();
        }
    }

    /**
     * Builds the same system principal that ScheduleLockAspect builds.
     */
    private void setSystemTenantContext() {
        SecureUser systemUser = new SecureUser("system", "system");
        systemUser.setSkipTenant(true);
        UsernamePasswordAuthenticationToken authToken =
                new UsernamePasswordAuthenticationToken(systemUser, null,
                        AuthorityUtils.createAuthorityList("ADMIN"));
        SecurityContext ctx = SecurityContextHolder.createEmptyContext();
        ctx.setAuthentication(authToken);
        SecurityContextHolder.setContext(ctx);
    }
}
