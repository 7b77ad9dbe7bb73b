/*
 * Describes one kind of link between items. It is either a system-defined type, with a value, a
 * reverse type and an ordering sequence, or a type read from an ALM account, with its id, account
 * and URL.
 */
package com.bradevan.safe.persistence.entity;

public class ItemLinkType extends BaseEntity{
	private static final long serialVersionUID = 8745031479768655911L;

	private String almId;
	private String name;
	private String label;
	private String referenceName;
	private String almAccountId;
	private String url;
	/**
	 * Stays null until set, since no constructor assigns it.
	 */
	private Boolean directional;
	private String value;
	/**
	 * This is a Boolean, so the first constructor can still set it to null. The second leaves it
	 * false.
	 */
	private Boolean system = false;
	private String reverseLinkType;
	private int kendisLinkTypeSequence;

	public ItemLinkType() {
		super();
	}

	/**
	 * Builds a system-style link type. The label starts as a copy of name, while almId,
	 * almAccountId and url stay null.
	 */
	public ItemLinkType(String name, String value, String referenceName, String reverseLinkType, Boolean system, int kendisLinkTypeSequence) {
		super();
		this.name = name;
		this.label = name;
		this.value = value;
		this.referenceName = referenceName;
		this.reverseLinkType = reverseLinkType;
		this.system = system;
		this.kendisLinkTypeSequence = kendisLinkTypeSequence;
	}

	/**
	 * Builds a type from an ALM account. The label copies name, system keeps its false default,
	 * and kendisLinkTypeSequence stays 0.
	 */
	public ItemLinkType(String almId, String referenceName, String name, String almAccountId, String url) {
		super();
		this.almId = almId;
		this.referenceName = referenceName;
		this.name = name;
		this.label = name;
		this.almAccountId = almAccountId;
		this.url = url;
	}

	public String getAlmId() {
		return almId;
	}
	public void setAlmId(String almId) {
		this.almId = almId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getReferenceName() {
		return referenceName;
	}
	public void setReferenceName(String referenceName) {
		this.referenceName = referenceName;
	}
	public String getAlmAccountId() {
		return almAccountId;
	}
	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	public Boolean getDirectional() {
		return directional;
	}
	public void setDirectional(Boolean directional) {
		this.directional = directional;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public Boolean getSystem() {
		return system;
	}

	public void setSystem(Boolean system) {
		this.system = system;
	}

	public String getReverseLinkType() {
		return reverseLinkType;
	}

	public void setReverseLinkType(String reverseLinkType) {
		this.reverseLinkType = reverseLinkType;
	}

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public int getKendisLinkTypeSequence() {
		return kendisLinkTypeSequence;
	}

	public void setKendisLinkTypeSequence(int kendisLinkTypeSequence) {
		this.kendisLinkTypeSequence = kendisLinkTypeSequence;
	}
}
