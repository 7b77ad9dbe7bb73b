/*
 * Binds four link kinds between items to fixed link-type strings; the field is final, so these
 * strings cannot change at runtime.
 */
package com.bradevan.safe.enums;

public enum EnumBaseItemLinkTypes {
    BATCH_TO_BATCH_CHILD("Child-Batch"),
    BATCH_TO_BATCH_PARENT("Parent-Batch"),
    ITEM_TO_TIMECAPSULE("TimeCapsuleToItem"),
    ITEM_TO_ROADMAP_SECTION("roadmap-section");
    private final String linkType;

    EnumBaseItemLinkTypes(String linkType) {
        this.linkType = linkType;
    }
    public String getLinkType() {
        return linkType;
    }
}
