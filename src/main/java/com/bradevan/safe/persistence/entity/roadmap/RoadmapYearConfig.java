/*
 * Entity that pairs a calendar year with how its roadmap view is partitioned. The year is a
 * primitive int and reads 0 until set, while partitionViewType stays null until set.
 */
package com.bradevan.safe.persistence.entity.roadmap;

import com.bradevan.safe.persistence.entity.BaseEntity;

public class RoadmapYearConfig extends BaseEntity{
    private int year;
    private EnumYearPartitionType partitionViewType;

    public int getYear() {
        return year;
    }

    public void setYear(int year) {
        this.year = year;
    }

    public EnumYearPartitionType getPartitionViewType() {
        return partitionViewType;
    }

    public void setPartitionViewType(EnumYearPartitionType partitionViewType) {
        this.partitionViewType = partitionViewType;
    }
}
