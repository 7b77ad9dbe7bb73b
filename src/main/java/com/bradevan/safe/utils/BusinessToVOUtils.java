/*
 * Converts between persistence entities and value objects. The list methods map entity lists to VO
 * lists through each VO's constructor, while the single-object methods build new entities from VOs
 * by copying fields one by one. The entity builders call each other for nested parts:
 * convertItemVoToItem reaches status, parent, solution board, team containers, item links, session
 * boards and Jira dependencies, and convertRiskVoToRisk reaches items, status, risk register and
 * conversations. Input that PropertyValidator.isValid rejects yields null, except in
 * convertRiskVoToRisk, which hands back the risk it was given.
 */
package com.bradevan.safe.utils;

import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.SolutionBoard;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.vos.ContainerVO;
import com.bradevan.safe.vos.ConversationVO;
import com.bradevan.safe.vos.ItemJiraDependencyVO;
import com.bradevan.safe.vos.ItemLinkVO;
import com.bradevan.safe.vos.ItemSessionBoardVO;
import com.bradevan.safe.vos.ItemVO;
import com.bradevan.safe.vos.RiskRegisterVO;
import com.bradevan.safe.vos.RiskVO;
import com.bradevan.safe.vos.SessionVO;
import com.bradevan.safe.vos.SolutionBoardVO;
import com.bradevan.safe.vos.StatusVO;
import com.bradevan.safe.vos.TeamContainerVO;
import com.bradevan.safe.vos.TeamVO;
import com.bradevan.safe.vos.UserVO;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * This is a convenience class which is responsible for converting between value objects and db entities
 */
public class BusinessToVOUtils {


    /**
     * Convert teams to team V os list.
     *
     * @param teams the teams
     * @return the list
     */
    public static List<TeamVO> convertTeamsToTeamVOs(List<Team> teams) {
        // A list the validator rejects gives null rather than an empty list, so callers must check
        // for null; the other list converters below follow the same rule.
        if (!PropertyValidator.isValid(teams)) {
            return null;
        }

        // Collectors.toList keeps stream order, so the VO list lines up index by index with the
        // entity list.
        return teams.stream().map(TeamVO::new).collect(Collectors.toList());
    }

    /**
     * Convert containers to container V os list.
     *
     * @param containers the containers
     * @return the list
     */
    public static List<ContainerVO> convertContainersToContainerVOs(List<Container> containers) {
        if (!PropertyValidator.isValid(containers)) {
            return null;
        }

        return containers.stream().map(ContainerVO::new).collect(Collectors.toList());
    }

    /**
     * Convert sessions to session V os list.
     *
     * @param sessions the sessions
     * @return the list
     */
    public static List<SessionVO> convertSessionsToSessionVOs(List<Session> sessions) {
        if (!PropertyValidator.isValid(sessions)) {
            return null;
        }

        return sessions.stream().map(SessionVO::new).collect(Collectors.toList());
    }

    /**
     * Convert session boards to session board V os list.
     *
     * @param sessionBoards the session boards
     * @return the list
     */
    public static List<ItemSessionBoardVO> convertSessionBoardsToSessionBoardVOs(List<SessionBoard> sessionBoards) {
        if (!PropertyValidator.isValid(sessionBoards)) {
            return null;
        }

        return sessionBoards.stream().map(ItemSessionBoardVO::new).collect(Collectors.toList());
    }

    /**
     * Convert items to item V os list.
     *
     * @param items the items
     * @return the list
     */
    public static List<ItemVO> convertItemsToItemVOs(List<Item> items) {
        if (!PropertyValidator.isValid(items)) {
            return null;
        }

        return items.stream().map(ItemVO::new).collect(Collectors.toList());
    }


    /**
     * Status VO to Status
     *
     * @param statusVO
     * @return Status
     */
    public static Status convertStatusVoToStatus(StatusVO statusVO) {
        // A rejected status VO gives null, which convertRiskVoToRisk and convertItemVoToItem then
        // store directly as the entity's status.
        if (!PropertyValidator.isValid(statusVO))
            return null;

        // A fresh Status is built on every call; values are taken as the VO holds them, with
        // nothing derived or defaulted, so a null field in the VO stays null in the entity.
        Status status = new Status();

        status.setId(statusVO.getId());
        status.setTitle(statusVO.getTitle());
        status.setColor(statusVO.getColor());
        status.setCategory(statusVO.getCategory());
        status.setJiraProjKey(statusVO.getJiraProjKey());
        status.setJiraIssueTypeId(statusVO.getJiraIssueTypeId());
        status.setJiraStatusId(statusVO.getJiraStatusId());
        status.setJiraStatusCatId(statusVO.getJiraStatusCatId());
        status.setJiraStatusOriginalCategory(statusVO.getJiraStatusOriginalCategory());

        status.setTfsId(statusVO.getTfsId());
        status.setTfsProject(statusVO.getTfsProject());
        status.setTfsProjectId(statusVO.getTfsProjectId());
        status.setSessionId(statusVO.getSessionId());
        status.setSolutionId(statusVO.getSolutionId());
        status.setAlmId(statusVO.getAlmId());

        return status;
    }

    /**
     * Risk register VO to Risk register
     * @param riskRegisterVO
     * @return Risk register
     */
    public static RiskRegister convertRiskRegisterVoToRiskRegister(RiskRegisterVO riskRegisterVO) {
        if (!PropertyValidator.isValid(riskRegisterVO))
            return null;

        // Only the id and register name carry over; any other data on the VO is not part of the
        // resulting RiskRegister.
        RiskRegister riskRegister = new RiskRegister();

        riskRegister.setId(riskRegisterVO.getId());
        riskRegister.setRegisterName(riskRegisterVO.getRegisterName());

        return riskRegister;
    }

    /**
     * UserVO to User
     * @param userVO
     * @return User
     */
    public static User convertUserVoToUser(UserVO userVO) {
        if (!PropertyValidator.isValid(userVO))
            return null;

        User user = new User();

        // fullName is copied as given rather than rebuilt from firstName and lastName, so the
        // three can disagree if the VO's values do.
        user.setId(userVO.getId());
        user.setUserName(userVO.getUserName());
        user.setFirstName(userVO.getFirstName());
        user.setLastName(userVO.getLastName());
        user.setFullName(userVO.getFullName());
        user.setEmail(userVO.getEmail());
        user.setPicturePath(userVO.getPicturePath());
        user.setBackgroundColor(userVO.getBackgroundColor());
        user.setImgPath(userVO.getImgPath());
        user.setUserType(userVO.getUserType());


        return user;
    }

    /**
     * ConversationVO to Conversation
     * @param conversationVO
     * @return Conversation
     */
    public static Conversation convertConverstationVoToConversation(ConversationVO conversationVO) {
        if (!PropertyValidator.isValid(conversationVO))
            return null;

        Conversation conversation = new Conversation();

        conversation.setId(conversationVO.getId());
        conversation.setAppUrl(conversationVO.getAppUrl());
        // The author goes through convertUserVoToUser, so a user VO the validator rejects leaves
        // the conversation's user null.
        conversation.setUser(BusinessToVOUtils.convertUserVoToUser(conversationVO.getUser()));
        conversation.setText(conversationVO.getText());
        conversation.setMine(conversationVO.isMine());
        conversation.setCreatedOn(conversationVO.getCreatedOn());
        conversation.setUpdatedOn(conversationVO.getUpdatedOn());
        conversation.setMentions(conversationVO.getMentions());
        conversation.setEdit(conversationVO.isEdit());
        conversation.setFirst(conversationVO.isFirst());
        conversation.setLast(conversationVO.isLast());

        return conversation;
    }

    /**
     * RiskVO to Risk
     *
     * @param riskVO riskVO
     * @param risk   risk
     * @return Risk
     */
    public static Risk convertRiskVoToRisk(RiskVO riskVO, Risk risk) {
        // Unlike the other converters, this one fills a Risk supplied by the caller and returns
        // that same instance; a rejected VO returns it unchanged rather than null. When the VO is
        // accepted, the passed risk must be non-null, since its setters are called directly.
        if (!PropertyValidator.isValid(riskVO))
            return risk;

        risk.setId(riskVO.getId());
        risk.setRiskNumber(riskVO.getRiskNumber());
        risk.setRiskTitle(riskVO.getRiskTitle());
        risk.setRiskDesc(riskVO.getRiskDesc());
        risk.setMitigationActions(riskVO.getMitigationActions());
        risk.setImpact(riskVO.getImpact());
        // Status and risk register are rebuilt as new entities, replacing whatever the passed risk
        // held; a rejected nested VO sets the field to null.
        risk.setStatus(convertStatusVoToStatus(riskVO.getStatus()));
        risk.setProbability(riskVO.getProbability());
        risk.setRaisedDate(riskVO.getRaisedDate());
        risk.setResolutionDate(riskVO.getResolutionDate());
        risk.setConversationCount(riskVO.getConversationCount());
        risk.setLinkedItemsIds(riskVO.getLinkedItemsIds());
        risk.setExternalLinks(riskVO.getExternalLinks());
        risk.setNotifyWatchers(riskVO.getNotifyWatchers());
        risk.setBoardTeams(riskVO.getBoardTeams());
        risk.setBoardSprints(riskVO.getBoardSprints());
        risk.setLinkedItemsIds(riskVO.getLinkedItemsIds());
        risk.setLinkedItemsById(riskVO.getLinkedItemsById());
        risk.setActiveBoardIds(riskVO.getActiveBoardIds());
        risk.setRiskRegister(convertRiskRegisterVoToRiskRegister(riskVO.getRiskRegister()));
        risk.setAppUrl(riskVO.getAppUrl());
        risk.setFields(riskVO.getFields());
        risk.setLinkedPiBoards(riskVO.getLinkedPiBoards());
        risk.setLinkedSolutionBoards(riskVO.getLinkedSolutionBoards());
        risk.setLinkedOrgCollections(riskVO.getLinkedOrgCollections());

        //only set the linked items if they're valid
        if (PropertyValidator.isValid(riskVO.getLinkedItems())) {
            List<Item> linkedItems = new ArrayList<>();
            for (ItemVO item : riskVO.getLinkedItems()) {
                // Each item is built by convertItemVoToItem, so an element that converter rejects
                // is added to the list as null.
                linkedItems.add(convertItemVoToItem(item));
            }

            risk.setLinkedItems(linkedItems);
        }

        //set the conversations
        List<Conversation> conversations = new ArrayList<>();

        // Conversations are handled without a validity check: the risk's conversation list is
        // always replaced by a new one, built element by element with
        // convertConverstationVoToConversation.
        for (ConversationVO conversationVO : riskVO.getConversations()) {
            conversations.add(convertConverstationVoToConversation(conversationVO));
        }

        risk.setConversations(conversations);

        return risk;
    }

    /**
     * ItemVO to Item
     * @param itemVO
     * @return Item
     */
    public static Item convertItemVoToItem(ItemVO itemVO) {
        if (!PropertyValidator.isValid(itemVO))
            return null;

        // A new Item is built on each call; the parent goes through this same method, so a chain
        // of parents is copied level by level until a parent the validator rejects, which becomes
        // null.
        Item item = new Item();

        item.setId(itemVO.getId());
        item.setTitle(itemVO.getTitle());
        item.setJiraKey(itemVO.getJiraKey());
        item.setJiraURL(itemVO.getJiraURL());
        item.setKendisKey(itemVO.getKendisKey());
        item.setTfsId(itemVO.getTfsId());
        item.setTfsURL(itemVO.getTfsURL());
        item.setJiraIssueTypeId(itemVO.getJiraIssueTypeId());
        item.setJiraFieldByKey(itemVO.getJiraFieldByKey());
        item.setJiraFieldTextByKey(itemVO.getJiraFieldTextByKey());
        item.setType(itemVO.getType());
        item.setStoryPoints(itemVO.getStoryPoints());
        item.setTfsItemTypeIcon(itemVO.getTfsItemTypeIcon());
        item.setJiraId(itemVO.getJiraId());
        item.setFields(itemVO.getFields());
        item.setStartDate(itemVO.getStartDate());
        item.setEndDate(itemVO.getEndDate());
        item.setDueDate(itemVO.getDueDate());
        item.setIssueType(itemVO.getIssueType());
        item.setExternalReferenceURL(itemVO.getExternalReferenceURL());
        item.setTfsFieldByKey(itemVO.getTfsFieldByKey());
        item.setTfsIterationPath(itemVO.getTfsIterationPath());
        // phoenixTC is a single team container and uses the same helper that converts each element
        // of the teamContainers list further down.
        item.setPhoenixTC(convertTeamContainerVoToTeamContainers(itemVO.getPhoenixTC()));
        item.setStatus(convertStatusVoToStatus(itemVO.getStatus()));
        item.setParent(convertItemVoToItem(itemVO.getParent()));
        item.setSolutionBoard(convertSolutionBoardVoToSolutionBoard(itemVO.getSolutionBoard()));

        // Each collection below is set only when the validator accepts it, so a rejected list
        // leaves that field of the new Item unset instead of holding an empty list.
        if (PropertyValidator.isValid(itemVO.getItemLinks())) {
            List<ItemLink> itemLinks = new ArrayList<>();

            // convertItemLinkVoToItemLink returns null for a rejected element and forEach adds
            // that null as is; the solution source and target link lists below behave the same
            // way.
            itemVO.getItemLinks().forEach(itemLink ->
                    itemLinks.add(convertItemLinkVoToItemLink(itemLink)));

            item.setItemLinks(itemLinks);
        }

        if (PropertyValidator.isValid(itemVO.getSolutionSourceItemLinks())) {
            ArrayList<ItemLink> solutionSourceItemLinks = new ArrayList<>();

            itemVO.getSolutionSourceItemLinks().forEach(itemLink ->
                    solutionSourceItemLinks.add(convertItemLinkVoToItemLink(itemLink)));

            item.setSolutionSourceItemLinks(solutionSourceItemLinks);
        }

        if (PropertyValidator.isValid(itemVO.getSolutionTargetItemLinks())) {
            ArrayList<ItemLink> solutionTargetItemLinks = new ArrayList<>();

            itemVO.getSolutionTargetItemLinks().forEach(itemLink ->
                    solutionTargetItemLinks.add(convertItemLinkVoToItemLink(itemLink)));

            item.setSolutionTargetItemLinks(solutionTargetItemLinks);
        }

        //Make sure to handle the vo properly and avoid setting empty lists
        if (PropertyValidator.isValid(itemVO.getSessionBoards())) {
            List<SessionBoard> sessionBoards = new ArrayList<>();

            // Each session board is rebuilt through convertItemSessionBoardVoToSessionBoard, which
            // in turn converts its nested session.
            itemVO.getSessionBoards().forEach(sessionBoard ->
                    sessionBoards.add(convertItemSessionBoardVoToSessionBoard(sessionBoard)));

            item.setSessionBoards(sessionBoards);
        }

        //make sure to check if the list has items, to handle the vo properly and avoid setting empty lists
        if (PropertyValidator.isValid(itemVO.getJiraDependencies())) {
            List<ItemJiraDependency> jiraDependencies = new ArrayList<>();

            // Unlike the other lists, dependencies are filtered element by element, so rejected
            // entries are skipped rather than added as null; three VOs with one rejected give a
            // list of two.
            itemVO.getJiraDependencies().forEach(itemJiraDependency -> {
                if (PropertyValidator.isValid(itemJiraDependency))
                    jiraDependencies.add(convertItemJiraDepVoToItemJiraDep(itemJiraDependency));
            });

            item.setJiraDependencies(jiraDependencies);
        }

        //Make sure to handle the vo properly and avoid setting empty lists
        if (PropertyValidator.isValid(itemVO.getTeamContainers())) {
            List<TeamContainer> teamContainers = new ArrayList<>();

            // Each container's team is rebuilt as a Team entity by
            // convertTeamContainerVoToTeamContainers.
            itemVO.getTeamContainers().forEach(teamContainer ->
                    teamContainers.add(convertTeamContainerVoToTeamContainers(teamContainer)));

            item.setTeamContainers(teamContainers);
        }

        return item;
    }

    /**
     * convertItemSessionBoardVoToSessionBoard
     * @param itemSessionBoardVO
     * @return SessionBoard
     */
    public static SessionBoard convertItemSessionBoardVoToSessionBoard(ItemSessionBoardVO itemSessionBoardVO) {
        if (!PropertyValidator.isValid(itemSessionBoardVO))
            return null;

        SessionBoard sessionBoard = new SessionBoard();

        sessionBoard.setId(itemSessionBoardVO.getId());
        // The session is converted as a nested entity, while the objectives map is passed across
        // as the VO returns it, with no conversion.
        sessionBoard.setSession(convertSessionVoToSession(itemSessionBoardVO.getSession()));
        sessionBoard.setObjectivesMap(itemSessionBoardVO.getObjectivesMap());

        return sessionBoard;
    }

    /**
     * convertTeamContainerVoToTeamContainers
     * @param teamContainerVO
     * @return TeamContainer
     */
    public static TeamContainer convertTeamContainerVoToTeamContainers(TeamContainerVO teamContainerVO) {
        if (!PropertyValidator.isValid(teamContainerVO))
            return null;

        TeamContainer teamContainer = new TeamContainer();

        teamContainer.setId(teamContainerVO.getId());
        teamContainer.setTeam(convertTeamVoToTeam(teamContainerVO.getTeam()));
        // The team is rebuilt as an entity, but the container value is handed over as the VO holds
        // it, without conversion.
        teamContainer.setContainer(teamContainerVO.getContainer());

        return teamContainer;
    }

    /**
     * convertSessionVoToSession
     * @param sessionVO
     * @return Session
     */
    public static Session convertSessionVoToSession(SessionVO sessionVO) {
        if (!PropertyValidator.isValid(sessionVO))
            return null;

        Session session = new Session();

        // Only id, title, the ALM flag, parent and child item, and the two flagged-field settings
        // are taken; any other field of the VO is not carried over.
        session.setId(sessionVO.getId());
        session.setTitle(sessionVO.getTitle());
        session.setAlmEnabled(sessionVO.isAlmEnabled());
        session.setParentItem(sessionVO.getParentItem());
        session.setChildItem(sessionVO.getChildItem());
        session.setJiraFlaggedFieldEnabled(sessionVO.getJiraFlaggedFieldEnabled());
        session.setKendisFlaggedFieldEnabled(sessionVO.getKendisFlaggedFieldEnabled());

        return session;
    }

    /**
     * convertTeamVoToTeam
     * @param teamVO
     * @return Team
     */
    public static Team convertTeamVoToTeam(TeamVO teamVO) {
        if (!PropertyValidator.isValid(teamVO))
            return null;

        Team team = new Team();

        // Board, project and issue type ids are copied along with the display fields; no nested
        // object is converted here.
        team.setId(teamVO.getId());
        team.setTitle(teamVO.getTitle());
        team.setLabel(teamVO.getLabel());
        team.setColor(teamVO.getColor());
        team.setBoardId(teamVO.getBoardId());
        team.setProjectId(teamVO.getProjectId());
        team.setIssueTypeId(teamVO.getIssueTypeId());

        return team;
    }

    /**
     * convertItemLinkVoToItemLink
     * @param itemLinkVO
     * @return ItemLink
     */
    public static ItemLink convertItemLinkVoToItemLink(ItemLinkVO itemLinkVO) {
        if (!PropertyValidator.isValid(itemLinkVO))
            return null;

        ItemLink itemLink = new ItemLink();

        itemLink.setId(itemLinkVO.getId());
        itemLink.setTitle(itemLinkVO.getTitle());
        // Status and type go across directly from the VO, not through convertStatusVoToStatus.
        itemLink.setStatus(itemLinkVO.getStatus());
        itemLink.setType(itemLinkVO.getType());

        return itemLink;
    }

    /**
     * ItemJiraDependencyVO to ItemJiraDependency
     * @param itemJiraDependencyVO
     * @return ItemJiraDependency
     */
    public static ItemJiraDependency convertItemJiraDepVoToItemJiraDep(ItemJiraDependencyVO itemJiraDependencyVO) {

        if (!PropertyValidator.isValid(itemJiraDependencyVO))
            return null;

        ItemJiraDependency itemJiraDependency = new ItemJiraDependency();

        itemJiraDependency.setId(itemJiraDependencyVO.getId());
        itemJiraDependency.setJiraDependencyId(itemJiraDependencyVO.getJiraDependencyId());
        itemJiraDependency.setTargetJiraIssue(itemJiraDependencyVO.getTargetJiraIssue());
        itemJiraDependency.setTargetTFSItem(itemJiraDependencyVO.getTargetTFSItem());
        itemJiraDependency.setLinkType(itemJiraDependencyVO.getLinkType());
        // The TFS flag is read with getTFS and written with setIsTFS; the target Jira issue and
        // target TFS item are both copied whatever that flag holds.
        itemJiraDependency.setIsTFS(itemJiraDependencyVO.getTFS());

        return itemJiraDependency;
    }

    /**
     * convertSolutionBoardVoToSolutionBoard
     * @param solutionBoardVO
     * @return SolutionBoard
     */
    public static SolutionBoard convertSolutionBoardVoToSolutionBoard(SolutionBoardVO solutionBoardVO) {
        if (!PropertyValidator.isValid(solutionBoardVO))
            return null;

        SolutionBoard solutionBoard = new SolutionBoard();

        // Only the id is carried over, so the resulting SolutionBoard holds no other data from the
        // VO.
        solutionBoard.setId(solutionBoardVO.getId());

        return solutionBoard;
    }
}
