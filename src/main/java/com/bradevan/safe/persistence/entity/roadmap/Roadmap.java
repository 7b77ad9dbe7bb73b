/*
 * Stores a roadmap's type, one of three enum values, with a free-form map of filters.
 */
package com.bradevan.safe.persistence.entity.roadmap;

import com.bradevan.safe.persistence.entity.BaseEntity;

import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class Roadmap extends BaseEntity {

	private Type type;

	private Map<String, Object> filters;

	public enum Type {
		KENDIS_PI_BOARDS, CROSS_PROJECT_RELEASES, CUSTOM
	}
}
