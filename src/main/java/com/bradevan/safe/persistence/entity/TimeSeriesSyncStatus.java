/*
 * Records, for one item type, whether its re-sync has been done, together with an optional session
 * board id. Jackson skips unknown JSON properties when reading it, instead of failing.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.bradevan.safe.annotations.GenerateLog;

@GenerateLog
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeSeriesSyncStatus extends BaseEntity {

    private String itemType;

    /**
     * Starts false when the no-argument constructor is used.
     */
    private boolean reSyncDone;

    private String sessionBoardId;

    public TimeSeriesSyncStatus() {
    }

    public TimeSeriesSyncStatus(String itemType, boolean reSyncDone) {
        this.itemType = itemType;
        this.reSyncDone = reSyncDone;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public boolean isReSyncDone() {
        return reSyncDone;
    }

    public void setReSyncDone(boolean reSyncDone) {
        this.reSyncDone = reSyncDone;
    }

    public String getSessionBoardId() {
        return sessionBoardId;
    }

    public void setSessionBoardId(String sessionBoardId) {
        this.sessionBoardId = sessionBoardId;
    }
}
