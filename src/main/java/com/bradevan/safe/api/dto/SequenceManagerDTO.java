/*
 * Holds three object ids, named previous, next and modified, as plain strings with no validation;
 * any of them may be null.
 */
package com.bradevan.safe.api.dto;

public class SequenceManagerDTO {

  private String prevObjectId;

  private String nextObjectId;

  private String modifiedObjectId;

public String getPrevObjectId() {
	return prevObjectId;
}

public void setPrevObjectId(String prevObjectId) {
	this.prevObjectId = prevObjectId;
}

public String getNextObjectId() {
	return nextObjectId;
}

public void setNextObjectId(String nextObjectId) {
	this.nextObjectId = nextObjectId;
}

public String getModifiedObjectId() {
	return modifiedObjectId;
}

public void setModifiedObjectId(String modifiedObjectId) {
	this.modifiedObjectId = modifiedObjectId;
}

  
}
