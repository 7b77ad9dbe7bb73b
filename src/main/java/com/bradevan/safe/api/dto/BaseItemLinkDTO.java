/*
 * Carries a base item link over the API and converts it to a BaseItemLink entity.
 */
package com.bradevan.safe.api.dto;

import com.bradevan.safe.persistence.entity.BaseItemLink;

public class BaseItemLinkDTO {
    
    private String id;

    private String linkType;

    private String baseItemId;

    private String releaseTrainId;

    private String type;

    public BaseItemLinkDTO(){
        
    }
    
    /**
     * Sets all five fields, although conversion later uses only three of them.
     */
    public BaseItemLinkDTO(String id, String linkType, String baseItemId, String releaseTrainId, String type) {
        this.id = id;
        this.linkType = linkType;
        this.baseItemId = baseItemId;
        this.releaseTrainId = releaseTrainId;
        this.type = type;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public String getBaseItemId() {
        return baseItemId;
    }

    public void setBaseItemId(String baseItemId) {
        this.baseItemId = baseItemId;
    }

    public String getReleaseTrainId() {
        return releaseTrainId;
    }

    public void setReleaseTrainId(String releaseTrainId) {
        this.releaseTrainId = releaseTrainId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Builds a new entity from releaseTrainId, baseItemId and linkType only. The id and type are
     * not copied, so the entity keeps whatever BaseItemLink gives them by default, and any id must
     * be set on it afterwards.
     */
    public BaseItemLink convertToBaseItemLink() {
        BaseItemLink link = new BaseItemLink();
        link.setReleaseTrainId(this.releaseTrainId);
        link.setBaseItemId(this.baseItemId);
        link.setLinkType(this.linkType);
        return link;
     }
}
