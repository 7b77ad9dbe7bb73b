/*
 * Immutable event recording that a user was added to or removed from an owner, which is identified
 * by a type string and an id; the added flag tells the two cases apart, and all values are fixed
 * by the constructor.
 */
package com.bradevan.safe.events;

public class EntityParticipantChangedEvent {

    private final String ownerType;
    private final String ownerId;
    private final String userId;
    private final boolean added;

    public EntityParticipantChangedEvent(String ownerType, String ownerId, String userId, boolean added) {
        this.ownerType = ownerType;
        this.ownerId = ownerId;
        this.userId = userId;
        this.added = added;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAdded() {
        return added;
    }
}
