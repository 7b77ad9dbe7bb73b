/*
 * Holds descriptive data for a company within a tenant: a company id, a long and a short
 * description, and a title stored through the setTitle method inherited from BaseDTO.
 */
package com.bradevan.safe.dto;

public class CompanyMetaDTO extends BaseDTO {
	
	private String tenant;
	private String companyId;
	private String longDescription;
	private String shortDescription;
	
	public CompanyMetaDTO() {
	}
	
	

	/**
	 * This class declares no title field, so the constructor passes title to the inherited
	 * setTitle, while the other four arguments go straight to their fields.
	 */
	public CompanyMetaDTO(String tenant, String companyId,String title, 
			String longDescription,
			String shortDescription) {
		super();
		this.tenant = tenant;
		this.companyId = companyId;
		this.setTitle(title);
		this.longDescription = longDescription;
		this.shortDescription = shortDescription;
	}



	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.shortDescription = shortDescription;
	}
	
	

}
