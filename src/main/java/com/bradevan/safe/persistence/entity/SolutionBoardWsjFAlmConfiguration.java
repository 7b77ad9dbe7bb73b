/*
 * Groups the ALM identifier, title, type and field name used for WSJF on a board, with a separate
 * field and apply-to-all setting for unplanned features. It has no logic of its own: the three
 * booleans start false and the String fields null until a setter runs, and SolutionBoard keeps a
 * list of these.
 */
package com.bradevan.safe.persistence.entity;

public class SolutionBoardWsjFAlmConfiguration {

	private String almId;
    private String almField;
    /**
     * Counterpart of almField for unplanned features, paired with its own flag,
     * applyToAllForUnplannedFeatures.
     */
    private String almFieldForUnplannedFeatures;
    private boolean applyToAll;
    private boolean applyToAllForUnplannedFeatures;
    private String almTitle;
    private String type;
	private boolean wsjfAlmEnabled;
	
	public String getAlmId() {
		return almId;
	}
	public void setAlmId(String almId) {
		this.almId = almId;
	}
	
	public String getAlmField() {
		return almField;
	}
	public void setAlmField(String almField) {
		this.almField = almField;
	}
	public boolean isApplyToAll() {
		return applyToAll;
	}
	public void setApplyToAll(boolean applyToAll) {
		this.applyToAll = applyToAll;
	}
	public String getAlmTitle() {
		return almTitle;
	}
	public void setAlmTitle(String almTitle) {
		this.almTitle = almTitle;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public boolean isWsjfAlmEnabled() {
		return wsjfAlmEnabled;
	}
	public void setWsjfAlmEnabled(boolean wsjfAlmEnabled) {
		this.wsjfAlmEnabled = wsjfAlmEnabled;
	}
	public boolean isApplyToAllForUnplannedFeatures() {
		return applyToAllForUnplannedFeatures;
	}
	public void setApplyToAllForUnplannedFeatures(boolean applyToAllForUnplannedFeatures) {
		this.applyToAllForUnplannedFeatures = applyToAllForUnplannedFeatures;
	}
	public String getAlmFieldForUnplannedFeatures() {
		return almFieldForUnplannedFeatures;
	}
	public void setAlmFieldForUnplannedFeatures(String almFieldForUnplannedFeatures) {
		this.almFieldForUnplannedFeatures = almFieldForUnplannedFeatures;
	}
	
}
