/*
 * Carries one directed link from a team's feature to another team's feature, with a link type and
 * a status, all as plain strings. Jackson fills it through the setters and skips JSON properties
 * it has no field for instead of failing.
 */
package com.bradevan.safe.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * DTO representing a dependency link between a source feature
 * and a target feature.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DependencyLinkDTO {

    // Feature-level link fields
    private String fromTeam;

    /**
     * Read together with fromTeam. The pair names the source end of the link, just as toTeam and
     * toFeature name the target end. Nothing here checks that either pair is filled in.
     */
    private String fromFeature;

    private String toTeam;

    private String toFeature;

    /**
     * Free text that is never checked against a fixed set of values. It stays null when the JSON
     * omits it.
     */
    private String linkType;

    private String status;

    public String getFromTeam() {
        return fromTeam;
    }

    public void setFromTeam(String fromTeam) {
        this.fromTeam = fromTeam;
    }

    public String getFromFeature() {
        return fromFeature;
    }

    public void setFromFeature(String fromFeature) {
        this.fromFeature = fromFeature;
    }

    public String getToTeam() {
        return toTeam;
    }

    public void setToTeam(String toTeam) {
        this.toTeam = toTeam;
    }

    public String getToFeature() {
        return toFeature;
    }

    public void setToFeature(String toFeature) {
        this.toFeature = toFeature;
    }

    public String getLinkType() {
        return linkType;
    }

    public void setLinkType(String linkType) {
        this.linkType = linkType;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
