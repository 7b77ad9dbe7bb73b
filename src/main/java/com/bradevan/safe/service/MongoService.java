/*
 * Declares a single call that returns the MongoDB version as a String and may throw any exception.
 */
package com.bradevan.safe.service;

public interface MongoService {

    public String getMongoDBVersion() throws Exception;
}
