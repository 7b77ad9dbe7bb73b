/*
 * Returns an AI configuration result: a success flag, a message, a token count and Bedrock
 * settings.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class AIConfigurationResponseDTO {
	private boolean success;
	private String message;
	private long availableTokens;
	private BedrockConfigDTO bedrock;
}
