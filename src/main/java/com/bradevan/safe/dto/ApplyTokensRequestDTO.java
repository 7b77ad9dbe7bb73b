/*
 * A request holder whose only field, tokens, is a String, so no numeric check happens here.
 */
package com.bradevan.safe.dto;

public class ApplyTokensRequestDTO extends BaseDTO{

	
	private String tokens;

	public String getTokens() {
		return tokens;
	}

	public void setTokens(String tokens) {
		this.tokens = tokens;
	}
	
}
