/*
 * Declares create, edit and delete operations for strategic theme types and theme priorities. Each
 * takes the request body as a string-keyed map, returns a response map, and declares a checked
 * Exception.
 */
package com.bradevan.safe.service;

import java.util.HashMap;

public interface StrategicThemeService {
	
	public HashMap<String, Object> createThemeType(HashMap<String, Object> requestBody) throws Exception;
	
	public HashMap<String, Object> editThemeType(HashMap<String, Object> requestBody) throws Exception;
	
	public HashMap<String, Object> deleteThemeType(HashMap<String, Object> requestBody) throws Exception;
	
	public HashMap<String, Object> createThemePriority(HashMap<String, Object> requestBody) throws Exception;
	
	public HashMap<String, Object> editThemePriority(HashMap<String, Object> requestBody) throws Exception;
	
	public HashMap<String, Object> deleteThemePriority(HashMap<String, Object> requestBody) throws Exception;

}
