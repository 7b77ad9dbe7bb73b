/*
 * Carries a session id and the rows to import, each row a key-value map.
 */
package com.bradevan.safe.dto;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class BVImportRequestDTO {
	private String sessionId;
	private List<Map<String, Object>> rows;
}
