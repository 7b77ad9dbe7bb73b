/*
 * Holds settings read at application start: a list of node addresses with a multi-node switch, two
 * key strings, an export server URL, a backup job schedule, and switches for time series and
 * automatic sync. Every field is a plain getter/setter pair with no checks. Setters keep the
 * passed reference, so a caller's nodeIps list stays shared with this object.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;

public class AppInitConfig extends BaseEntity {

	/**
	 * Starts null, not empty, so readers must handle an unset list.
	 */
	private List<String> nodeIps;
	private String keySecrets;
	private boolean enableMultiNode;
	private String pusherEncKey;

	private String exportServerUrl;

	/**
	 * Six-field cron string with seconds first; the setter accepts any string, null included, with
	 * no syntax check.
	 */
	private String backupJobCron = "0 59 23 ? * *"; // DEFAULT -> At 23:59
													// every day

	private boolean enableTimeSeries = true;

	/**
	 * Boxed, unlike enableTimeSeries, so it can be set to null, and unboxing it then throws
	 * NullPointerException.
	 */
	private Boolean autoSync = Boolean.TRUE;

	/**
	 * @return the nodeIps
	 */
	public List<String> getNodeIps() {
		return nodeIps;
	}

	/**
	 * @param nodeIps
	 *            the nodeIps to set
	 */
	public void setNodeIps(List<String> nodeIps) {
		this.nodeIps = nodeIps;
	}

	/**
	 * @return the keySecrets
	 */
	public String getKeySecrets() {
		return keySecrets;
	}

	/**
	 * @param keySecrets
	 *            the keySecrets to set
	 */
	public void setKeySecrets(String keySecrets) {
		this.keySecrets = keySecrets;
	}

	/**
	 * @return the enableMultiNode
	 */
	public boolean isEnableMultiNode() {
		return enableMultiNode;
	}

	/**
	 * @param enableMultiNode
	 *            the enableMultiNode to set
	 */
	public void setEnableMultiNode(boolean enableMultiNode) {
		this.enableMultiNode = enableMultiNode;
	}

	public String getPusherEncKey() {
		return pusherEncKey;
	}

	public void setPusherEncKey(String pusherEncKey) {
		this.pusherEncKey = pusherEncKey;
	}

	public String getBackupJobCron() {
		return backupJobCron;
	}

	public void setBackupJobCron(String backupJobCron) {
		this.backupJobCron = backupJobCron;
	}

	public String getExportServerUrl() {
		return exportServerUrl;
	}

	public void setExportServerUrl(String exportServerUrl) {
		this.exportServerUrl = exportServerUrl;
	}

	public boolean isEnableTimeSeries() {
		return enableTimeSeries;
	}

	public void setEnableTimeSeries(boolean enableTimeSeries) {
		this.enableTimeSeries = enableTimeSeries;
	}

	public Boolean getAutoSync() {
		return autoSync;
	}

	public void setAutoSync(Boolean autoSync) {
		this.autoSync = autoSync;
	}

}
