/*
 * Holds application startup settings on a BaseEntity subclass, with Lombok generating a getter and
 * setter for each field; three fields start with defaults.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

public class AppInitConfig extends BaseEntity {

	@Getter
	@Setter
	private List<String> nodeIps;

	@Getter
	@Setter
	private String keySecrets;

	@Getter
	@Setter
	private boolean enableMultiNode;

	@Getter
	@Setter
	private String pusherEncKey;

	@Getter
	@Setter
	private String exportServerUrl;

	/**
	 * Six-field cron expression whose default fires daily at 23:59:00.
	 */
	@Getter
	@Setter
	private String backupJobCron = "0 59 23 ? * *";

	@Getter
	@Setter
	private boolean enableTimeSeries = Boolean.TRUE;

	/**
	 * Boxed, unlike enableTimeSeries, so a setter may still store null.
	 */
	@Getter
	@Setter
	private Boolean autoSync = Boolean.TRUE;

	@Getter
	@Setter
	private String privateSubnet;
	
	@Getter
	@Setter
	private Map<String, Object> bannersConfig; 
	
}
