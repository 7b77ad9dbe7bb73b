/*
 * Loads a single invitation document by id from the "invitation" collection through the low-level
 * collection API and copies its fields into a new Invitation by hand. The method returns null when
 * no document matches.
 */
package com.bradevan.safe.service;

import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.persistence.entity.Invitation;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.Date;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Service;

@Service
public class InvitationServiceImpl implements InvitationService {
    private final MongoTemplate mongoTemplate;

    @Autowired
    public InvitationServiceImpl(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }

    @Override
    public Invitation findInvitationById(String token) throws Exception {
        // The token is parsed as an ObjectId, so a string that is not a valid ObjectId hex value
        // makes the constructor throw before any query runs.
        Query query = new Query(Criteria.where("_id").is(new ObjectId(token)));
        // Queries the raw collection with the built query object instead of mapping through the
        // entity class, so field conversion is done by the casts below.
        DBCursor invitationCursor = mongoTemplate.getCollection("invitation").find(query.getQueryObject());
        Invitation invitation = null;
        // At most one document is read, because the match is on _id. With no match, invitation
        // stays null.
        if (invitationCursor.hasNext()) {
            invitation = new Invitation();
            DBObject invitationObject = invitationCursor.next();

            // Each cast assumes the stored BSON type. For example, rowStatus must be stored as a
            // 32-bit integer to cast to Integer.
            ObjectId id = (ObjectId) invitationObject.get("_id");
            String inviteJson = (String) invitationObject.get("inviteJson");
            String createdBy = (String) invitationObject.get("createdBy");
            Date createdOn = (Date) invitationObject.get("createdOn");
            Boolean archive = (Boolean) invitationObject.get("archive");
            String tenant = (String) invitationObject.get("tenant");
            Integer rowStatus = (Integer) invitationObject.get("rowStatus");

            // Each field is copied only when PropertyValidator.isValid accepts it. Otherwise the
            // new Invitation keeps that field's default.
            if (PropertyValidator.isValid(id))
                invitation.setId(id.toString());
            if (PropertyValidator.isValid(inviteJson))
                invitation.setInviteJson(inviteJson);
            if (PropertyValidator.isValid(createdBy))
                invitation.setCreatedBy(createdBy);
            if (PropertyValidator.isValid(createdOn))
                invitation.setCreatedOn(createdOn);
            if (PropertyValidator.isValid(archive))
                invitation.setArchive(archive);
            if (PropertyValidator.isValid(tenant))
                invitation.setTenant(tenant);
            if (PropertyValidator.isValid(rowStatus))
                invitation.setRowStatus(rowStatus);
        }
        return invitation;
    }
}
