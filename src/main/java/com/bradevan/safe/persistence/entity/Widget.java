/*
 * Describes a dashboard tile: what it shows, how it filters and groups data through several
 * criteria shapes, and where it sits on the grid. It has no behaviour beyond Lombok accessors.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A chart or report tile of a dashboard.
 */
@Getter
@Setter
public class Widget extends BaseEntity {

	private String name;

	private String description;

	private String type;

	private String category;

	private String size;

	private String state;

	private Object criteria;

	private GraphCriteria graphCriteria;

	private CollectionsGraphCriteria collectionsGraphCriteria;

	private Map<String, String> allGroupBys;

	private List<Object> graphAdditionalCriteria;

	private String selectedAdditionalFilterCriteria;

	private String selectedAdditionalGraphOption;

	private String releaseTrainId;

	/**
	 * Grid position and size of the tile are boxed, so unset values are null rather than 0.
	 */
	private Integer posX;

	private Integer posY;

	private Integer columns;

	private Integer rows;

	private Double sequence;
}
