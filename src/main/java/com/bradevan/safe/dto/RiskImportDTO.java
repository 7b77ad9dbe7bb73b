/*
 * Carries the target risk register id and the import rows as key-value maps.
 */
package com.bradevan.safe.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RiskImportDTO {
	private String riskRegisterId;
	private List<Map<String, Object>> rows;
}
