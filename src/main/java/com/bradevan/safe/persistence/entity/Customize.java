/*
 * Holds per-company branding options: header colour, logo and icon paths, and settings for an
 * external links section. It has no logic. Every field starts with a non-null default, so an
 * unconfigured instance yields a colour, empty paths and false flags.
 */
package com.bradevan.safe.persistence.entity;

public class Customize extends BaseEntity {

    private String headerColor="#09c199";
    private String logoPath="";
    private String iconPath="";
    /**
     * These Booleans are boxed, so their setters accept null, and readers cannot assume true or
     * false once a value has been set.
     */
    private Boolean externalLink=false;
    private String externalLinksHeading="";
    private Boolean externalLinksPresent=false;

    public String getHeaderColor() {
        return headerColor;
    }

    public void setHeaderColor(String headerColor) {
        this.headerColor = headerColor;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getExternalLinksHeading() {
        return externalLinksHeading;
    }

    public void setExternalLinksHeading(String externalLinksHeading) {
        this.externalLinksHeading = externalLinksHeading;
    }

    public Boolean getExternalLink() {
        return externalLink;
    }

    public void setExternalLink(Boolean externalLink) {
        this.externalLink = externalLink;
    }

    public Boolean getExternalLinksPresent() {
        return externalLinksPresent;
    }

    public void setExternalLinksPresent(Boolean externalLinksPresent) {
        this.externalLinksPresent = externalLinksPresent;
    }
}
