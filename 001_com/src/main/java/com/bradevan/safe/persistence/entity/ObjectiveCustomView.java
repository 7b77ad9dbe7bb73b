package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.annotations.GenerateLog;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

@GenerateLog
public class ObjectiveCustomView extends BaseItem {

    private static final long serialVersionUID = 6720975048602918968L;
    private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveCustomView.class);

    private String color;
    private String icon;
    private String textColor;
    private String backgroundPattern;
    private List<String> linkedViews;
    private String releaseTrainId;

    private List<String> linkedCollections;
    private List<String> favouriteUserList;
    /**
     * favouriteSequence is boxed and may be null.
     */
    private Double favouriteSequence;
    private List<String> columnSettings;
    private String shortSummary;
    
    @DBRef
    private StrategicThemePriority priority;
    @DBRef
    private StrategicThemesType themeType;
    @DBRef
    private WorkSpace ownerCollection;

    @Transient
    private List<WorkSpaceAccessRole> accessRoles;

    /**
     * @return the color
     */
    public String getColor() {
        return color;
    }

    /**
     * @param color the color to set
     */
    public void setColor(String color) {
        this.color = color;
    }

    /**
     * @return the icon
     */
    public String getIcon() {
        return icon;
    }

    /**
     * @param icon the icon to set
     */
    public void setIcon(String icon) {
        this.icon = icon;
    }

    /**
     * @return the linkedViews
     */
    public List<String> getLinkedViews() {
        return linkedViews;
    }

    /**
     * @param linkedViews the linkedViews to set
     */
    public void setLinkedViews(List<String> linkedViews) {
        this.linkedViews = linkedViews;
    }

    /**
     * @return the releaseTrainId
     */
    public String getReleaseTrainId() {
        return releaseTrainId;
    }

    /**
     * @param releaseTrainId the releaseTrainId to set
     */
    public void setReleaseTrainId(String releaseTrainId) {
        this.releaseTrainId = releaseTrainId;
    }

    /**
     * @return the accessRoles
     */
    public List<WorkSpaceAccessRole> getAccessRoles() {
        return accessRoles;
    }

    /**
     * @param accessRoles the accessRoles to set
     */
    public void setAccessRoles(List<WorkSpaceAccessRole> accessRoles) {
        this.accessRoles = accessRoles;
    }

    /**
     * @return the linkedCollections
     */
    public List<String> getLinkedCollections() {
        return linkedCollections;
    }

    /**
     * @param linkedCollections the linkedCollections to set
     */
    public void setLinkedCollections(List<String> linkedCollections) {
        this.linkedCollections = linkedCollections;
    }

    /**
     * @return the favouriteUserList
     */
    public List<String> getFavouriteUserList() {
        return favouriteUserList;
    }

    /**
     * @param favouriteUserList the favouriteUserList to set
     */
    public void setFavouriteUserList(List<String> favouriteUserList) {
        this.favouriteUserList = favouriteUserList;
    }

    /**
     * @return the favouriteSequence
     */
    public Double getFavouriteSequence() {
        return favouriteSequence;
    }

    /**
     * @param favouriteSequence the favouriteSequence to set
     */
    public void setFavouriteSequence(Double favouriteSequence) {
        this.favouriteSequence = favouriteSequence;
    }

    /**
     * @return the columnSettings
     */
    public List<String> getColumnSettings() {
        return columnSettings;
    }

    /**
     * @param columnSettings the columnSettings to set
     */
    public void setColumnSettings(List<String> columnSettings) {
        this.columnSettings = columnSettings;
    }

    /**
     * @return the shortSummary
     */
    public String getShortSummary() {
        return shortSummary;
    }

    /**
     * @param shortSummary the shortSummary to set
     */
    public void setShortSummary(String shortSummary) {
        this.shortSummary = shortSummary;
    }

    /**
     * @return the priority
     */
    public StrategicThemePriority getPriority() {
        return priority;
    }

    /**
     * @param priority the priority to set
     */
    public void setPriority(StrategicThemePriority priority) {
        this.priority = priority;
    }

    /**
     * @return the themeType
     */
    public StrategicThemesType getThemeType() {
        return themeType;
    }

    /**
     * @param type the themeType to set
     */
    public void setThemeType(StrategicThemesType type) {
        // The parameter is named type but sets themeType.
        this.themeType = type;
    }

    public String getTextColor() {
        return textColor;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }
    /**
     * @return the ownerCollection
     */
    public WorkSpace getOwnerCollection() {
        return ownerCollection;
    }

    /**
     * @param ownerCollection the ownerCollection to set
     */
    public void setOwnerCollection(WorkSpace ownerCollection) {
        this.ownerCollection = ownerCollection;
    }

    /**
     * @return the backgroundPattern
     */
    public String getBackgroundPattern() {
        return backgroundPattern;
    }

    /**
     * @param backgroundPattern the backgroundPattern to set
     */
    public void setBackgroundPattern(String backgroundPattern) {
        this.backgroundPattern = backgroundPattern;
    }

}
