package com.bradevan.safe.change.stream.utils;

import com.mongodb.BasicDBObject;
import com.mongodb.DBRef;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Static converters from change-stream BasicDBObject documents to entity objects. Only the fields
 * listed in each method are copied; all others stay at the entity's defaults.
 */
public class DBOjectConversionUtils {

    /**
     * Converts the provided list of BasicDBObject instances representing team containers
     * into a list of TeamContainer objects.
     *
     * @param teamContainersObj A list of BasicDBObject instances representing team containers.
     * @return A list of TeamContainer objects or null.
     */
    public static List<TeamContainer> convertToTeamContainers(List<BasicDBObject> teamContainersObj) {
        // A list that PropertyValidator rejects yields null, not an empty list, so callers must
        // null-check.
        if (!PropertyValidator.isValid(teamContainersObj)) {
            return null;
        }
        // Initialize the result list
        List<TeamContainer> teamContainers = new ArrayList<>();

        // Iterate through each BasicDBObject in the list and convert it into a TeamContainer object
        teamContainersObj.forEach(teamContainerObj -> {
            TeamContainer teamContainer = new TeamContainer();
            // The team and container values are cast to embedded documents. A value of any other
            // BSON type, such as a DBRef, throws ClassCastException here.
            BasicDBObject teamObj = PropertyValidator.isValid(teamContainerObj.get("team")) ? (BasicDBObject) teamContainerObj.get("team") : null;
            BasicDBObject containerObj = PropertyValidator.isValid(teamContainerObj.get("container")) ? (BasicDBObject) teamContainerObj.get("container") : null;

            // Check if team object is valid and convert it
            if (PropertyValidator.isValid(teamObj)) {
                Team team = new Team();
                team.setId(DBUtils.getIdFromDBObject(teamObj));
                team.setArchive(teamObj.getBoolean("archive", false));
                team.setTenant(teamObj.getString("tenant"));
                teamContainer.setTeam(team);
            }

            // Check if container object is valid and convert it
            if (PropertyValidator.isValid(containerObj)) {
                Container container = new Container();
                container.setId(DBUtils.getIdFromDBObject(containerObj));
                container.setArchive(containerObj.getBoolean("archive", false));
                container.setTenant(containerObj.getString("tenant"));
                teamContainer.setContainer(container);
            }

            // An entry is kept only when its own id is valid. If not, its already converted team
            // and container are discarded, so the result can be shorter than the input or empty.
            String id = DBUtils.getIdFromDBObject(teamContainerObj);
            if (PropertyValidator.isValid(id)) {
                teamContainer.setId(id);
                teamContainer.setArchive(teamContainerObj.getBoolean("archive", false));
                teamContainer.setTenant(teamContainerObj.getString("tenant"));
                teamContainers.add(teamContainer);
            }

        });

        return teamContainers;
    }

    /**
     * Converts the provided list of BasicDBObject instances representing session boards
     * into a list of SessionBoard objects.
     *
     * @param sessionBoardsObj A list of BasicDBObject instances representing session boards.
     * @return A list of SessionBoard objects or null.
     */
    public static List<SessionBoard> convertToSessionBoards(List<BasicDBObject> sessionBoardsObj) {
        if (!PropertyValidator.isValid(sessionBoardsObj)) {
            return null;
        }
        // Initialize the result list
        List<SessionBoard> sessionBoards = new ArrayList<>();

        // Iterate through each BasicDBObject in the list and convert it into a SessionBoard object
        sessionBoardsObj.forEach(sessionBoardObj -> {
            SessionBoard sessionBoard = new SessionBoard();

            sessionBoard.setId(DBUtils.getIdFromDBObject(sessionBoardObj));
            sessionBoard.setArchive(sessionBoardObj.getBoolean("archive", false));
            sessionBoard.setTenant(sessionBoardObj.getString("tenant"));
            // Session is read as a DBRef, not an embedded document, and only its id is kept. An
            // embedded session document would throw ClassCastException on this cast.
            DBRef sessionDbRef = PropertyValidator.isValid(sessionBoardObj.get("session")) ? (DBRef) sessionBoardObj.get("session") : null;

            // Check if session object is valid and convert it
            if (PropertyValidator.isValid(sessionDbRef)) {
                Session session = new Session();
                session.setId(String.valueOf(sessionDbRef.getId()));
                sessionBoard.setSession(session);
            }

            // Unlike team containers, session boards are added even when their id is missing or
            // invalid.
            sessionBoards.add(sessionBoard);
        });

        return sessionBoards;
    }

    /**
     * Converts the provided BasicDBObject representing a parent Item
     * into an Item object.
     *
     * @param parentObj A BasicDBObject representing a parent Item.
     * @return An Item object or null.
     */
    public static Item convertToParent(BasicDBObject parentObj) {
        Item parent;
        if (!PropertyValidator.isValid(parentObj)) {
            return null;
        }
        // Convert the BasicDBObject representing the parent Item into an Item object
        parent = new Item();
        parent.setId(DBUtils.getIdFromDBObject(parentObj));
        parent.setTitle(parentObj.getString("title"));
        parent.setType(parentObj.getString("type"));
        // A missing or invalid storyPoints becomes 0 instead of reaching getDouble.
        parent.setStoryPoints(PropertyValidator.isValid(parentObj.get("storyPoints")) ? parentObj.getDouble("storyPoints") : 0);
        parent.setTenant(parentObj.getString("tenant"));

        return parent;
    }

    /**
     * Converts the provided BasicDBObject representing a user
     * into a User object.
     *
     * @param userObj A BasicDBObject representing a user.
     * @return A User object or null.
     */
    public static User convertToUser(BasicDBObject userObj) {
        if (!PropertyValidator.isValid(userObj)) {
            return null;
        }
        User user = new User();
        user.setId(DBUtils.getIdFromDBObject(userObj));

        if (userObj.containsField("userType")) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name. It throws
            // NullPointerException when the field is present but holds null.
            user.setUserType(User.UserType.valueOf(userObj.getString("userType")));
        }

        if (userObj.containsField("userCompanies")) {
            // A present userCompanies field must hold a non-null list. Otherwise forEach throws or
            // the cast fails.
            List<BasicDBObject> userCompaniesObj = (List<BasicDBObject>) userObj.get("userCompanies");
            List<UserCompany> userCompanies = new ArrayList<>();

            userCompaniesObj.forEach(userCompanyObj -> {
                // Rejected elements convert to null and are still added, so the list can contain
                // null entries.
                UserCompany userCompany = convertToUserCompany(userCompanyObj);
                userCompanies.add(userCompany);
            });
            user.setUserCompanies(userCompanies);
        }
        user.setTenant(userObj.getString("tenant"));
        return user;
    }

    /**
     * Converts the provided BasicDBObject representing a user company
     * into a UserCompany object.
     *
     * @param userCompanyObj A BasicDBObject representing a user company.
     * @return A UserCompany object or null.
     */
    public static UserCompany convertToUserCompany(BasicDBObject userCompanyObj) {
        if (!PropertyValidator.isValid(userCompanyObj)) {
            return null;
        }
        UserCompany userCompany = new UserCompany();
        // isActive defaults to true when absent. The single-argument getBoolean calls below
        // default to false.
        userCompany.setIsActive(userCompanyObj.getBoolean("isActive", true));
        userCompany.setIsOwner(userCompanyObj.getBoolean("isOwner"));
        userCompany.setIsAdmin(userCompanyObj.getBoolean("isAdmin"));
        userCompany.setIsGuest(userCompanyObj.getBoolean("isGuest"));
        userCompany.setIsArchive(userCompanyObj.getBoolean("isArchive"));
        userCompany.setIsCompanyFounder(userCompanyObj.getBoolean("isCompanyFounder"));
        userCompany.setIsPaymentResponsible(userCompanyObj.getBoolean("isPaymentResponsible"));
        userCompany.setSyncDefaultData(userCompanyObj.getBoolean("syncDefaultData"));
        userCompany.setLastLogin(userCompanyObj.getDate("lastLogin"));

        // Handle company reference based on type and availability
        if (userCompanyObj.get("company") instanceof DBRef) {
            DBRef companyRef = (DBRef) userCompanyObj.get("company");
            Company company = new Company();
            company.setId(companyRef.getId().toString());
            userCompany.setCompany(company);
        } else if (userCompanyObj.get("company") instanceof BasicDBObject) {
            BasicDBObject companyObj = (BasicDBObject) userCompanyObj.get("company");

            Company company = new Company();
            company.setId(DBUtils.getIdFromDBObject(companyObj));
            userCompany.setCompany(company);
        }
        return userCompany;
    }

    /**
     * Converts the provided BasicDBObject containing base item information
     * into a BaseItemLink object.
     *
     * @param baseItemLinkObj A BasicDBObject representing the base item information.
     * @return A BaseItemLink object or null.
     */
    public static BaseItemLink convertToBaseItemLink(BasicDBObject baseItemLinkObj) {
        if (!PropertyValidator.isValid(baseItemLinkObj)) {
            return null;
        }
        BaseItemLink baseItemLink = new BaseItemLink();
        baseItemLink.setId(DBUtils.getIdFromDBObject(baseItemLinkObj));
        baseItemLink.setArchive(baseItemLinkObj.getBoolean("archive", false));
        baseItemLink.setTenant(baseItemLinkObj.getString("tenant"));
        baseItemLink.setSessionId(baseItemLinkObj.getString("sessionId"));
        baseItemLink.setSessionBoardId(baseItemLinkObj.getString("sessionBoardId"));
        baseItemLink.setSolutionId(baseItemLinkObj.getString("solutionId"));
        baseItemLink.setScrumOfScrumId(baseItemLinkObj.getString("scrumOfScrumId"));
        baseItemLink.setTeamId(baseItemLinkObj.getString("teamId"));
        baseItemLink.setSprintId(baseItemLinkObj.getString("sprintId"));
        baseItemLink.setTeamContainerId(baseItemLinkObj.getString("teamContainerId"));
        baseItemLink.setLinkType(baseItemLinkObj.getString("linkType"));
        baseItemLink.setBaseItemId(baseItemLinkObj.getString("baseItemId"));
        // backlogItemId is read as an ObjectId, while every other id on the link is read as a
        // string.
        baseItemLink.setBacklogItemId(baseItemLinkObj.getObjectId("backlogItemId"));
        baseItemLink.setItemId(baseItemLinkObj.getString("itemId"));
        baseItemLink.setType(baseItemLinkObj.getString("type"));
        baseItemLink.setRiskId(baseItemLinkObj.getString("riskId"));
        baseItemLink.setLaneId(baseItemLinkObj.getString("laneId"));
        baseItemLink.setKanbanId(baseItemLinkObj.getString("kanbanId"));
        baseItemLink.setReleaseTrainId(baseItemLinkObj.getString("releaseTrainId"));
        if (PropertyValidator.isValid(baseItemLinkObj.get("rowStatus"))) {
            baseItemLink.setRowStatus(baseItemLinkObj.getInt("rowStatus"));
        }

        if (PropertyValidator.isValid(baseItemLinkObj.get("backlogLevel"))) {
            baseItemLink.setBacklogLevel(baseItemLinkObj.getInt("backlogLevel"));
        }
        if (PropertyValidator.isValid(baseItemLinkObj.get("linkedItemById"))) {
            BasicDBObject linkedItemByIdObj = (BasicDBObject) baseItemLinkObj.get("linkedItemById");
            Map<String, Object> linkedItemById = new HashMap<>(linkedItemByIdObj);
            baseItemLink.setLinkedItemById(linkedItemById);
        }
        // The numeric and date fields below are set only when present, so their setters never
        // receive a missing value.
        if (PropertyValidator.isValid(baseItemLinkObj.get("sequence"))) {
            baseItemLink.setSequence(baseItemLinkObj.getDouble("sequence"));
        }
        if (PropertyValidator.isValid(baseItemLinkObj.get("weightage"))) {
            baseItemLink.setWeightage(baseItemLinkObj.getDouble("weightage"));
        }

        if (PropertyValidator.isValid(baseItemLinkObj.get("linkedItemById"))) {
            baseItemLink.setLinkedItemById((Map) baseItemLinkObj.get("linkedItemById"));
        }
        if (PropertyValidator.isValid(baseItemLinkObj.get("createdOn"))) {
            baseItemLink.setCreatedOn(baseItemLinkObj.getDate("createdOn"));
        }

        return baseItemLink;
    }
}
