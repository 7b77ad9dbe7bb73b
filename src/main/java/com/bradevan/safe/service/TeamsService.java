/*
 * Lists, pages and counts non-archived Team documents in MongoDB for the current user's tenant,
 * optionally narrowed to one workspace id and a case-insensitive title substring. The three public
 * methods all build their filter through buildTeamsQuery, so list, page and count match the same
 * teams. The tenant comes from the Spring Security principal, so every call needs an authenticated
 * SecureUser in the security context.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.dto.SecureUser;

import java.util.List;
import java.util.regex.Pattern;

import org.bson.types.ObjectId;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Service;

@Service
public class TeamsService {
    private final MongoTemplate mongoTemplate;


    TeamsService(MongoTemplate mongoTemplate) {
        this.mongoTemplate = mongoTemplate;
    }



    public List<Team> listTeams(String query, String appId) {
        Query mongoQuery= buildTeamsQuery(query,appId);;
        return mongoTemplate.find(mongoQuery, Team.class);
    }

    public List<Team> listTeamsPaginated(String query, String appId, int page, int size) {
        // A negative page or a size of zero or less returns the whole unpaged list instead of an
        // empty or failing page.
        if (page < 0 || size <= 0) {
            return listTeams(query, appId);
        }
        Query mongoQuery = buildTeamsQuery(query, appId);
        // Pages are zero-based: page 2 with size 10 skips 20 teams and returns at most the next
        // 10.
        mongoQuery.skip(page * size);
        mongoQuery.limit(size);
        return mongoTemplate.find(mongoQuery, Team.class);
    }

    public long listTeamsCount(String query, String appId) {
        Query mongoQuery = buildTeamsQuery(query, appId);
        return mongoTemplate.count(mongoQuery, Team.class);
    }

    private Query buildTeamsQuery(String query, String appId) {
        final Query mongoQuery = new Query();
        // new ObjectId throws IllegalArgumentException when appId is not a valid ObjectId hex
        // string.
        if (appId != null && !appId.isEmpty()) {
            // workSpaces holds DBRefs; match on their $id.
            mongoQuery.addCriteria(Criteria.where("workSpaces.$id").is(new ObjectId(appId)));
        }

        if (query != null && !query.trim().isEmpty()) {
            // Pattern.quote makes regex characters in the search text match literally, so " a.b "
            // becomes .*\Qa.b\E.* and matches only a title containing "a.b", ignoring case.
            String tenantQuery = ".*" + Pattern.quote(query.trim()) + ".*";
            Criteria tenantCriteria = Criteria.where("title").regex(tenantQuery, "i");
            mongoQuery.addCriteria(tenantCriteria);
        }
        Criteria archive = Criteria.where("archive").is(false);
        mongoQuery.addCriteria(archive);

        // The principal is cast to SecureUser, so any other principal type throws
        // ClassCastException here.
        SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
        String userTenantId = null;
        // With no user context the tenant stays null, and the criterion then matches teams whose
        // tenant is null or missing; a context map without a tenant entry gives the text "null"
        // through String.valueOf.
        if (secureUser.getUserContextDTO() != null) {
            userTenantId = String.valueOf(secureUser.getUserContextDTO().getContextMap().get("tenant"));
        }
        mongoQuery.addCriteria(Criteria.where("tenant").is(userTenantId));
        return mongoQuery;
    }

}
