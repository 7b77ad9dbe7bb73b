package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.PushField;

import org.springframework.data.annotation.Transient;

public class PiContainerCapacity {

	private String containerId;
	private Float capacity;
	/**
	 * Not persisted, so it comes back null after loading.
	 */
	@Transient
	@PushField
	private String metaMap;

	/**
	 * Equality uses containerId alone, and only when both sides have one. If either is null, any
	 * two instances are equal. Capacity and metaMap are ignored.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PiContainerCapacity other = (PiContainerCapacity) obj;
		if (getContainerId() != null && other.getContainerId() != null) {
			if (!getContainerId().equals(other.getContainerId())) {
				return false;
			}
		}

		return true;
	}

	/**
	 * @return the capacity
	 */
	public Float getCapacity() {
		return capacity;
	}

	/**
	 * @param capacity
	 *            the capacity to set
	 */
	public void setCapacity(Float capacity) {
		this.capacity = capacity;
	}

	/**
	 * @return the containerId
	 */
	public String getContainerId() {
		return containerId;
	}

	/**
	 * @param containerId
	 *            the containerId to set
	 */
	public void setContainerId(String containerId) {
		this.containerId = containerId;
	}

	/**
	 * @return the metaMap
	 */
	public String getMetaMap() {
		return metaMap;
	}

	/**
	 * @param metaMap
	 *            the metaMap to set
	 */
	public void setMetaMap(String metaMap) {
		this.metaMap = metaMap;
	}

}
