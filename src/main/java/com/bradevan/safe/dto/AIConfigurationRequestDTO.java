/*
 * Holds an AI configuration request as a BedrockConfigDTO paired with a token count, extending
 * BaseDTO.
 */
package com.bradevan.safe.dto;

public class AIConfigurationRequestDTO extends BaseDTO{

	private BedrockConfigDTO bedrock;
	/**
	 * A primitive long, so an unset count reads as 0.
	 */
	private long tokens;
	
	

	public BedrockConfigDTO getBedrock() {
		return bedrock;
	}

	public void setBedrock(BedrockConfigDTO bedrock) {
		this.bedrock = bedrock;
	}

	public long getTokens() {
		return tokens;
	}

	public void setTokens(long tokens) {
		this.tokens = tokens;
	}

	
	
}
