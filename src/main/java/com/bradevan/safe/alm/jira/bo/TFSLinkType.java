/*
 * Describes a link type for an ALM account: reference name, display name, URL and an Attributes
 * object with the link's flags, usage, topology and the reference name of its opposite end.
 * Everything is plain state with getters and setters; no method checks or derives a value.
 */
package com.bradevan.safe.alm.jira.bo;

import com.bradevan.safe.persistence.entity.BaseEntity;

import java.io.Serializable;

public class TFSLinkType extends BaseEntity implements Serializable{

	private static final long serialVersionUID = -3191988956550359395L;
	
	/**
	 * The account this link type belongs to; callers set it, and nothing here fills it.
	 */
	private String almAccountId;
	private String referenceName;
	private String name;
	private String url;
	private TFSLinkType.Attributes attributes;
	
	
	/**
	 * A non-static inner class, so each Attributes instance needs an enclosing TFSLinkType to be
	 * created, as in linkType.new Attributes(). Its boolean fields read false until set.
	 */
	public class Attributes{
		
		private String usage;
		private boolean editable;
		private boolean acyclic;
		private boolean directional;
		private boolean singleTarget;
		private boolean enabled;
		private boolean remote;
		/**
		 * The accessors isForward and setForward make this a bean property named forward, not
		 * isForward, under JavaBeans naming.
		 */
		private boolean isForward;
		private String topology;
		/**
		 * Kept as a plain string; nothing here resolves it to another TFSLinkType.
		 */
		private String oppositeEndReferenceName;
		
		
		public String getUsage() {
			return usage;
		}
		
		public void setUsage(String usage) {
			this.usage = usage;
		}
		
		public boolean isEditable() {
			return editable;
		}
		
		public void setEditable(boolean editable) {
			this.editable = editable;
		}
		
		public boolean isAcyclic() {
			return acyclic;
		}
		
		public void setAcyclic(boolean acyclic) {
			this.acyclic = acyclic;
		}
		
		public boolean isDirectional() {
			return directional;
		}
		
		public void setDirectional(boolean directional) {
			this.directional = directional;
		}
		
		public boolean isSingleTarget() {
			return singleTarget;
		}
		
		public void setSingleTarget(boolean singleTarget) {
			this.singleTarget = singleTarget;
		}
		
		public String getTopology() {
			return topology;
		}
		
		public void setTopology(String topology) {
			this.topology = topology;
		}
		
		public boolean isEnabled() {
			return enabled;
		}
		
		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		public boolean isRemote() {
			return remote;
		}
		
		public void setRemote(boolean remote) {
			this.remote = remote;
		}
		
		public boolean isForward() {
			return isForward;
		}
		
		public void setForward(boolean isForward) {
			this.isForward = isForward;
		}
		
		public String getOppositeEndReferenceName() {
			return oppositeEndReferenceName;
		}
		
		public void setOppositeEndReferenceName(String oppositeEndReferenceName) {
			this.oppositeEndReferenceName = oppositeEndReferenceName;
		}
		
	}


	public String getAlmAccountId() {
		return almAccountId;
	}

	public void setAlmAccountId(String almAccountId) {
		this.almAccountId = almAccountId;
	}

	public String getReferenceName() {
		return referenceName;
	}

	public void setReferenceName(String referenceName) {
		this.referenceName = referenceName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public TFSLinkType.Attributes getAttributes() {
		return attributes;
	}

	public void setAttributes(TFSLinkType.Attributes attributes) {
		this.attributes = attributes;
	}


	
	
}
