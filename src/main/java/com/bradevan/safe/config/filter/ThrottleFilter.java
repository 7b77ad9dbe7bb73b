/*
 * Limits how many requests each client address may have counted against it and answers 429 once
 * the limit is hit. doFilter raises a per-address counter under a lock on the filter instance. The
 * scheduled throttlingJob holds the same lock and, every two seconds, lowers each counter by a
 * fixed step and drops the small ones. Requests under the assets path skip counting, and an
 * upload-size failure further down the chain is turned into a 413 reply.
 */
package com.bradevan.safe.config.filter;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.springframework.web.multipart.MaxUploadSizeExceededException;
import org.springframework.web.util.NestedServletException;

@Component
public class ThrottleFilter implements Filter, Runnable {
	private static Logger log = LoggerFactory
			.getLogger(ThrottleFilter.class);
	
	private Map<String, Integer> ip2countCache = new ConcurrentHashMap<>();
	private Set<String> blackList = new HashSet<>();
	/**
	 * An address that reaches this count is refused and added to blackList; throttlingJob
	 * subtracts releaseRequestCount on each run.
	 */
	private int maxConcurrentRequests = 500;
	private int releaseRequestCount = 50;
	private static final long PERIOD = 2l; 
	private boolean enable = true;
	
	public ThrottleFilter() {
		// The copy constructor shares this instance's map and set; the started thread runs its
		// empty run method.
		Runnable runable = new ThrottleFilter(this);
		Thread t = new Thread(runable);
		t.start();
	}
	
	public ThrottleFilter(ThrottleFilter t) {
		this.ip2countCache = t.ip2countCache;
		this.blackList = t.blackList;
		this.maxConcurrentRequests = t.maxConcurrentRequests;
		this.enable = t.enable;
		this.releaseRequestCount = t.releaseRequestCount;
	}
	
	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response,
			FilterChain nextFilter) throws IOException, ServletException {

		try {
			HttpServletRequest httpReq = (HttpServletRequest) request;
			HttpServletResponse httpServletResponse = (HttpServletResponse) response;
			boolean isOverflow;
			
			if(!httpReq.getRequestURI().startsWith(
					httpReq.getContextPath() + "/assets")) {
				if(enable) {
					String ip = clientAddress(httpReq);
					if(ip == null) {
						nextFilter.doFilter(request, httpServletResponse);
						return;
					}
					// Reading and raising the count happen under the same lock as throttlingJob,
					// so a decrement cannot slip in between them. A refused request gets only the
					// status, with no body and no call down the chain.
					synchronized (this) {
						Integer count = 0;
						if(ip2countCache != null && ip2countCache.size() > 0) { 
							count = ip2countCache.get(ip);
						}
							
						if(count == null || count == 0) {
							count = 0;
						}
						
						if(count < maxConcurrentRequests) {
							isOverflow = false;
							ip2countCache.put(ip, count + 1);
						} else {
							isOverflow = true;
							blackList.add(ip);
						}
						
						if(isOverflow) {
							httpServletResponse.setStatus(429);
							return;
						}
					}
				}
			}
			nextFilter.doFilter(request, httpServletResponse);
		} catch(NestedServletException e) {
			if( e.getRootCause() instanceof MaxUploadSizeExceededException)
			{
				response.reset();
				((HttpServletResponse) response).setHeader("Content-Type",	"application/json;charset=UTF-8");
				((HttpServletResponse) response).setStatus(HttpServletResponse.SC_REQUEST_ENTITY_TOO_LARGE);
				response.getWriter().write("error");
			}
			else
			{
				throw e;
			}
		}
	}
	
	/**
	 * PERIOD is a compile-time constant, so it can feed the annotation; 2 times 1000 gives a run
	 * every 2000 ms.
	 */
	@Scheduled(fixedRate=PERIOD * 1000)
	public void throttlingJob() {
		if(enable) {
			synchronized (this) {
				for(Map.Entry<String, Integer> ip2count : ip2countCache.entrySet()) {
					Integer count = ip2count.getValue();
					String ip = ip2count.getKey();
					// Example with the defaults: a count of 120 becomes 70, while a count of 1 or
					// less, or a null one, is removed. Only a count exactly equal to
					// maxConcurrentRequests takes the address off blackList.
					if(count != null && count > 1) {
						if(count == maxConcurrentRequests) {
							log.info("Throttle Filter: removing {} from black list",ip);
							blackList.remove(ip);
						}
						ip2countCache.put(ip, count - releaseRequestCount);
					} else {
						ip2countCache.remove(ip);
					}
				}
			}
		}
	}

	@Override
	public void destroy() {
		log.warn("destorying Throttle Filter");
	}
	
	@Override
	public void run() {
		
    }
	
	public Set<String> getBlackList() {
		return Collections.unmodifiableSet(blackList);
	}

	/**
	 * Takes the last X-Forwarded-For entry, so for "a, b" it returns b. An absent header, an empty
	 * last entry or the text null falls back to getRemoteAddr.
	 */
	private static String clientAddress(HttpServletRequest req) {
		String forwarded = req.getHeader("X-Forwarded-For");
		if(forwarded != null) {
			String[] hops = forwarded.split(",");
			String last = hops.length > 0 ? hops[hops.length - 1].trim() : "";
			if(!last.isEmpty() && !"null".equals(last)) {
				return last;
			}
		}
		return req.getRemoteAddr();
	}
}
