/*
 * Declares no members, so it names a type and nothing else.
 */
package com.bradevan.safe.service;

public interface JiraSyncService {
}
