/*
 * Wraps controller, service and repository methods and logs each call's wall-clock duration in
 * seconds to the "perf" logger. A call runs untimed when the method's first annotation is
 * @Scheduled, or when the method name or the resolved class name contains a skipItem entry.
 */
package com.bradevan.safe.aspect;

import com.bradevan.safe.utils.PropertyValidator;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.stereotype.Component;

@Component
@Aspect
public class PerformceAspect {
	
	private static String[] skipItem = {"processWebhook", "PeerPushController.push", "getReplicaState", "ActiveNodeRepository", "ConfigRepository", "AppInitConfigRepository"};
	private static final Logger LOGGER = LoggerFactory.getLogger("perf");
	
	@Around("execution( * com.bradevan.safe.controller.*.*(..)) || execution( * com.bradevan.safe.service.*.*(..)) || execution( * com.bradevan.safe.persistence.repository.*.*(..))")
	public Object after(ProceedingJoinPoint  pjp) throws Throwable {
		MethodSignature signature = (MethodSignature) pjp.getSignature();
		Method method = signature.getMethod();
		String className = null;
		// For a JDK dynamic proxy, the name comes from the target's first interface. Its toString
		// is "interface " plus the full name, which still matches entries such as
		// "ConfigRepository" by substring.
		if(AopUtils.isJdkDynamicProxy(pjp.getTarget())) {
			className = pjp.getTarget().getClass().getInterfaces()[0]+"";
		}else {
			className = method.getDeclaringClass().getCanonicalName();
		}
		String methodName = method.getName();
		// Because && binds tighter than ||, the @Scheduled test applies only when annotations
		// exist, and only the first annotation is examined.
		if(PropertyValidator.isValid(method.getAnnotations()) && method.getAnnotations()[0].toString().contains("@org.springframework.scheduling.annotation.Scheduled") || skip(methodName) || skip(className)) {
			return pjp.proceed();
		}
		
		final long startTime = System.currentTimeMillis();
        try {
            return pjp.proceed();
        } catch (Throwable e) {
            throw e;
        } finally {
        	// Runs in finally, so failed calls are timed too. Dividing by 1000.f gives fractional
        	// seconds; for example, 1530 ms logs as 1.53.
        	LOGGER.info("Method :"+className +"."+methodName+": execution lasted (seconds):"+(System.currentTimeMillis()-startTime)/1000.f);
        }
		
	}
	
	/**
	 * Uses a substring match rather than equality, so "getReplicaStateAll" would also be skipped.
	 */
	private boolean skip(String value) {
		boolean skip = false;
		List<String> skipItemList = Arrays.asList(skipItem);
		for (String skipVal : skipItemList) {
			if(value.contains(skipVal)) {
				skip = true;
				break;
			}
		}
		return skip;
	}
	
	
	public static void main(String[] args) {
		System.out.print("sadfd");
	}
	
}
