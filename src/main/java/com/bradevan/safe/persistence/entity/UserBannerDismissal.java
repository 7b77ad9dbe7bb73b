/*
 * Records that a user dismissed a given banner, stored in the userBannerDismissal collection.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.enums.EnumBanner;

import java.util.Date;

import org.springframework.data.mongodb.core.mapping.Document;

@Document(collection = "userBannerDismissal")
public class UserBannerDismissal extends BaseEntity {

    private String userId;
    private EnumBanner bannerKey;
    /**
     * A primitive boolean, so an instance from the no-arg constructor reads as not dismissed.
     */
    private boolean dismissed;
    private Date dismissedAt;

    public UserBannerDismissal() {}

    /**
     * Sets dismissed to true and stamps the time of construction, not the time of saving; the
     * no-arg constructor leaves dismissedAt null.
     */
    public UserBannerDismissal(String userId, EnumBanner bannerKey) {
        this.userId = userId;
        this.bannerKey = bannerKey;
        this.dismissed = true;
        this.dismissedAt = new Date();
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public EnumBanner getBannerKey() {
        return bannerKey;
    }

    public void setBannerKey(EnumBanner bannerKey) {
        this.bannerKey = bannerKey;
    }

    public boolean isDismissed() {
        return dismissed;
    }

    public void setDismissed(boolean dismissed) {
        this.dismissed = dismissed;
    }

    public Date getDismissedAt() {
        return dismissedAt;
    }

    public void setDismissedAt(Date dismissedAt) {
        this.dismissedAt = dismissedAt;
    }
}
