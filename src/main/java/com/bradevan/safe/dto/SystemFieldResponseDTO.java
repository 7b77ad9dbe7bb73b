/*
 * Carries one customisable system field to the client as a mutable bean. Lombok supplies getters,
 * setters, a builder and both constructors, and the builder builds through the all-args
 * constructor.
 */
package com.bradevan.safe.dto;

import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/** A customisable system field as the API returns it. */
@Getter
@Setter
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class SystemFieldResponseDTO {
	private String id;
	private String title;
	private String description;
	private String type;
	private String code;
	private String identifier;
	/**
	 * Boxed flags, so null means the value was not sent rather than false.
	 */
	private Boolean isRequired;
	private Boolean isCustomisable;
	private List<FieldOptionDTO> allowedObjects;
	private List<ModuleContextDTO> moduleContexts;
}
