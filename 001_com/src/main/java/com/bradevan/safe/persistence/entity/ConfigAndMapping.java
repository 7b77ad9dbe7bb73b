/*
 * Persisted mapping between an ALM account and one tfs project that records how risk items are
 * represented there. It keeps the item type by id and name, the link type, and two lists of field
 * mappings split into standard and custom ones. All members are plain accessors, so any meaning of
 * the stored strings lives in the code that reads them.
 */
package com.bradevan.safe.persistence.entity;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class ConfigAndMapping extends BaseEntity {


    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigAndMapping.class);


    private String title;
    /**
     * Spring Data MongoDB stores this as a reference to a separate AlmAccount document rather than
     * embedding it, and resolves it when the mapping is loaded.
     */
    @DBRef
    private AlmAccount almAccount;

    /**
     * The project is kept under two ids plus a name. The accessors set each one independently, and
     * nothing in this class keeps them consistent.
     */
    private String tfsProjectId;
    private String tfsProjectTfsId;
    private String tfsProjectName;
    private String riskItemType;
    private String riskItemTypeName;
    private String riskLinkType;


    /**
     * Each list entry is a string-to-string map whose keys are not fixed by this class, and both
     * null and empty lists are accepted.
     */
    private List<Map<String, String>> riskFieldsMappings; // standard field mappings

    private List<Map<String, String>> riskCsutomFieldsMappings; // custom field mappings

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public AlmAccount getAlmAccount() {
        return almAccount;
    }

    public void setAlmAccount(AlmAccount almAccount) {
        this.almAccount = almAccount;
    }

    public String getTfsProjectId() {
        return tfsProjectId;
    }

    public void setTfsProjectId(String tfsProjectId) {
        this.tfsProjectId = tfsProjectId;
    }

    public List<Map<String, String>> getRiskFieldsMappings() {
        return riskFieldsMappings;
    }

    public void setRiskFieldsMappings(List<Map<String, String>> riskFieldsMappings) {
        this.riskFieldsMappings = riskFieldsMappings;
    }


    public String getRiskItemType() {
        return riskItemType;
    }

    public void setRiskItemType(String riskItemType) {
        this.riskItemType = riskItemType;
    }


    public String getRiskLinkType() {
        return riskLinkType;
    }

    public void setRiskLinkType(String riskLinkType) {
        this.riskLinkType = riskLinkType;
    }


    public String getTfsProjectTfsId() {
        return tfsProjectTfsId;
    }

    public void setTfsProjectTfsId(String tfsProjectTfsId) {
        this.tfsProjectTfsId = tfsProjectTfsId;
    }


    public String getRiskItemTypeName() {
        return riskItemTypeName;
    }

    public void setRiskItemTypeName(String riskItemTypeName) {
        this.riskItemTypeName = riskItemTypeName;
    }

    public String getTfsProjectName() {
        return tfsProjectName;
    }

    public void setTfsProjectName(String tfsProjectName) {
        this.tfsProjectName = tfsProjectName;
    }

    public List<Map<String, String>> getRiskCsutomFieldsMappings() {
        return riskCsutomFieldsMappings;
    }

    public void setRiskCsutomFieldsMappings(List<Map<String, String>> riskCsutomFieldsMappings) {
        this.riskCsutomFieldsMappings = riskCsutomFieldsMappings;
    }
}
