/*
 * Reports the MongoDB server version by running the buildInfo command on the template's database
 * and reading its version field.
 */
package com.bradevan.safe.service;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class MongoServiceImpl implements MongoService {

	@Autowired
	private MongoTemplate mongoTemplate;

	@Override
	public String getMongoDBVersion() throws Exception {
		// getString returns null if the command result has no version field.
		return mongoTemplate.getDb().command("buildInfo").getString("version");
	}
}
