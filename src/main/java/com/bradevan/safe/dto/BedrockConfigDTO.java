/*
 * Holds Bedrock connection settings: access and secret keys, a model id and two separate region
 * fields.
 */
package com.bradevan.safe.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BedrockConfigDTO {
	private String accessKey;
	private String secretKey;
	private String bedRockRegion;
	private String modelId;
	private String region;
}
