/*
 * Lists seven item kinds with fixed display names in a final field; there is no lookup from name
 * to constant.
 */
package com.bradevan.safe.enums;

public enum EnumBaseItemTypes {

    BATCH("Batch"),
    BATCH_GROUP("batch_group"),
    OBJECTIVE("Objective"),
    OBJECTIVE_GROUP("Objective-Group"),
    TIMECAPSULE("TimeCapsule"),
    MILESTONES("Milestones"),
    BACKLOG_ITEMS("BacklogItems");

    private final String name;
    EnumBaseItemTypes(String name) { this.name = name; }
    public String getName() { return name; }
}
