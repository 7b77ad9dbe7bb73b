/*
 * Declares a lookup of an Invitation by its token string.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Invitation;

public interface InvitationService {
    Invitation findInvitationById(String token) throws Exception;
}
