/*
 * Holds, per collection, the resume token of a change stream and the time it was saved.
 */
package com.bradevan.safe.change.stream.model;

import java.util.Date;

import org.bson.BsonDocument;
import org.springframework.data.annotation.Id;
import org.springframework.data.mongodb.core.mapping.Field;

/** The last change stream position read from a collection. The token is stored as its JSON. */
public class ResumeToken {

	@Id
	private String id;

	private String collectionName;

	@Field("resumeToken")
	private String tokenJson;

	private Date updatedAt;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getCollectionName() {
		return collectionName;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}

	public BsonDocument getResumeToken() {
		// Parses the text again on each call, so every caller gets its own BsonDocument; null text
		// gives null.
		return tokenJson != null ? BsonDocument.parse(tokenJson) : null;
	}

	public void setResumeToken(BsonDocument resumeToken) {
		// A null token clears the stored text.
		this.tokenJson = resumeToken != null ? resumeToken.toJson() : null;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(Date updatedAt) {
		this.updatedAt = updatedAt;
	}
}
