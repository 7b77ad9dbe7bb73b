/*
 * Contract for fetching a session's dependencies as a string-keyed map.
 */
package com.bradevan.safe.service;

import java.util.HashMap;

public interface DependencyAPIService {

HashMap<String, Object> getSessionDependencies(String sessionId, String fields, String expand)throws Exception;
	
}
