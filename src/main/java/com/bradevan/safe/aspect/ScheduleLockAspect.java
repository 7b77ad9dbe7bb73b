/*
 * Wraps SchedLock-annotated methods. When the thread has no authentication, it first installs a
 * system security context. It then skips the job (returning null) if there is no AppInitConfig.
 * When the first config enables multi-node mode, the job runs only on the active node with the
 * earliest createdAt, and is skipped if no active nodes are listed. Any Exception from these
 * checks or from the job is logged and turned into a null result, and a context this aspect
 * installed is cleared at the end.
 */
package com.bradevan.safe.aspect;

import com.bradevan.safe.ReadDbPropertiesPostInit;
import com.bradevan.safe.persistence.entity.ActiveNode;
import com.bradevan.safe.persistence.entity.AppInitConfig;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.ActiveNodeRepository;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.ScheduleLockRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Comparator;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.authority.AuthorityUtils;
import org.springframework.security.core.context.SecurityContext;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Component;

@Aspect
@Component
public class ScheduleLockAspect {
    @Autowired
    ScheduleLockRepository repository;
    @Autowired
    AppInitConfigRepository appInitConfigRepository;
    @Autowired
    ActiveNodeRepository activeNodeRepository;

    private final static Logger LOGGER = LoggerFactory.getLogger(ScheduleLockAspect.class);

    @Around("@annotation(com.bradevan.safe.annotations.SchedLock)")
    public Object around(ProceedingJoinPoint pjp) throws Throwable {
        // Records whether this call installed the context, so the finally block clears only that
        // context and leaves a caller's own authentication in place.
        boolean contextSet = false;
        try {
            if (SecurityContextHolder.getContext().getAuthentication() == null) {
                setSystemTenantContext();
                contextSet = true;
            }
            if (!PropertyValidator.isValid(appInitConfigRepository.findAll())) {
                return null;
            }
            // findAll is queried a second time, and only the first record is used.
            AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
            if (appInitConfig.isEnableMultiNode()) {
                // in multi-node mode only the oldest active node runs the job
                List<ActiveNode> activeNodes = activeNodeRepository.findAll();
                if (PropertyValidator.isValid(activeNodes)) {
                    // Sorts ascending by createdAt so that index 0 is the oldest node. For
                    // example, with nodes created at 100 and 200, only the node created at 100
                    // runs the job.
                    activeNodes.sort(Comparator.comparingLong(ActiveNode::getCreatedAt));
                    if (activeNodes.get(0).getNodeId().equals(ReadDbPropertiesPostInit.nodeId)) {
                        return pjp.proceed();
                    } else {
                        return null;
                    }
                } else {
                    LOGGER.debug("No Node available for Primary selection ");
                    return null;
                }
            }

            // In single-node mode the job runs on every node.
            return pjp.proceed();
        }catch (Exception ex){
            LOGGER.error(StringUtils.getTraceString(ex));
            return null;
        } finally {
            if (contextSet) {
                SecurityContextHolder.clearContext();
            }
        }
    }

    /**
     * The system principal is named "system", skips tenant scoping and holds ADMIN authority.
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

    private static String initHostname() {
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            return "unknown";
        }
    }
}
