/*
 * Stores a company's title and its short and long descriptions as a separate document keyed by
 * companyId.
 */
package com.bradevan.safe.persistence.entity;

import lombok.Getter;
import lombok.Setter;

/**
 * Descriptive texts of a company.
 */
@Getter
@Setter
public class CompanyMeta extends BaseEntity {

	private String companyId;

	private String title;

	private String shortDescription;

	private String longDescription;

}
