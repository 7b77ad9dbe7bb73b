/*
 * Wraps every method annotated with SchedLock and decides whether it runs, using the stored app
 * init config. With multi-node mode off, the method runs on this node. With it on, only the node
 * whose id matches the earliest-created active node runs it. If the config fails validation, the
 * method does not run at all. Any exception, including one thrown by the method itself, is logged
 * and swallowed.
 */
package com.bradevan.safe.aspect;

import com.bradevan.safe.ReadDbPropertiesPostInit;
import com.bradevan.safe.persistence.entity.ActiveNode;
import com.bradevan.safe.persistence.entity.AppInitConfig;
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

	private static final Logger LOGGER = LoggerFactory.getLogger(ScheduleLockAspect.class);

	@Around("@annotation(com.bradevan.safe.annotations.SchedLock)")
	public void around(ProceedingJoinPoint pjp) throws Throwable {
		try {
			if (PropertyValidator.isValid(appInitConfigRepository.findAll())) {
				// Only the first config record is read and any others are ignored.
				AppInitConfig appInitConfig = appInitConfigRepository.findAll().get(0);
				if (appInitConfig.isEnableMultiNode()) {
					List<ActiveNode> activeNodes = activeNodeRepository.findAll();
					if (PropertyValidator.isValid(activeNodes)) {
						// the oldest active node acts as primary and is the only one running the job
						activeNodes.sort(Comparator.comparingLong(ActiveNode::getCreatedAt));
						// Example: nodes created at 200 and 100 sort to [100, 200], so only the
						// node created at 100 proceeds and every other node skips this run.
						if (activeNodes.get(0).getNodeId().equals(ReadDbPropertiesPostInit.nodeId)) {
							pjp.proceed();
						}
					} else {
						LOGGER.debug("No Node available for Primary selection ");
					}
				} else {
					pjp.proceed();
				}
			}
		} catch (Exception ex) {
			// The advice returns void, so the method's return value is dropped and its failures
			// never reach the caller.
			LOGGER.error(StringUtils.getTraceString(ex));
		}
	}

	private static String initHostname() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (final UnknownHostException ex) {
			// A fixed name is returned when the local host cannot be resolved.
			return "unknown";
		}
	}

}
