/*
 * Carries one reply pushed back for a client request: requestId ties it to the sender, short text
 * goes in content and larger payloads in data, and responseCompleted and completion report how far
 * the reply has got.
 */
package com.bradevan.safe.persistence.entity;

public class PushResponse extends BaseEntity{
	
	private String requestId; //clientsession requestId used to identify sender
	/**
	 * Defaults to true, so a response built with the no-arg, one- or two-argument constructors
	 * counts as complete unless set otherwise.
	 */
	private Boolean responseCompleted = true;
	private String syncId;
	private String content; //shorter string data
	private Object data; //longer data which may be byte[] or else, needs further casting
	private String contentType;
	/**
	 * Starts at 0 and changes only through setCompletion.
	 */
	private Float completion=0f;
	private String fileReferenceKey;
	
	public PushResponse(){
		
	}
	
	public PushResponse(String requestId){
		this.requestId = requestId;
	}
	
	public PushResponse(String requestId, String response){
		this.requestId = requestId;
		this.content = response;
	}
	
	public PushResponse(String requestId, String response, Boolean responseCompleted){
		this.requestId = requestId;
		this.content = response;
		this.responseCompleted = responseCompleted;
	}
	
	/**
	 * Chosen only when the second argument's static type is not String: new PushResponse(id,
	 * "text", false), and even a null second argument, bind to the String overload and fill
	 * content, so cast to Object to put a string in data.
	 */
	public PushResponse(String requestId, Object data, Boolean responseCompleted){
		this.requestId = requestId;
		this.data = data;
		this.responseCompleted = responseCompleted;
	}

	public String getRequestId() {
		return requestId;
	}

	public void setRequestId(String requestId) {
		this.requestId = requestId;
	}

	public String getSyncId() {
		return syncId;
	}

	public void setSyncId(String syncId) {
		this.syncId = syncId;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public Boolean getResponseCompleted() {
		return responseCompleted;
	}

	public void setResponseCompleted(Boolean responseCompleted) {
		this.responseCompleted = responseCompleted;
	}

	public Float getCompletion() {
		return completion;
	}

	public void setCompletion(Float completion) {
		this.completion = completion;
	}

	public String getFileReferenceKey() {
		return fileReferenceKey;
	}

	public void setFileReferenceKey(String fileReferenceKey) {
		this.fileReferenceKey = fileReferenceKey;
	}

	public Object getData() {
		return data;
	}

	public void setData(Object data) {
		this.data = data;
	}

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}
}
