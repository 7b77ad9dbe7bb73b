package com.bradevan.safe.service;

import java.util.Map;

/**
 * Turns a loosely typed request map into AI-written dependency text.
 */
public interface DependencyAIService {
    Map<String, Object> generateDependencyContent(Map<String, Object> request) throws Exception;
}
