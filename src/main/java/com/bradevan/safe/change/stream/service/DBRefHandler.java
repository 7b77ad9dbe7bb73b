/*
 * Loads referenced entities for a change-stream document through DBRefQueries and copies selected
 * fields from them into mirror objects. Each handle method passes the raw document straight to one
 * DBRefQueries query and returns the loaded entity. Each merge method takes a mirror (or, for
 * items, an entity) plus a loaded entity and fills in reference fields, returning without change
 * if either argument fails isValid. Some references are copied as they are, such as responsible,
 * reporter and item links. Others are reduced to a new mirror that carries only the id or a few
 * fields, so the mirror does not hold full referenced entities.
 */
package com.bradevan.safe.change.stream.service;

import com.bradevan.safe.change.stream.dao.DBRefQueries;
import com.bradevan.safe.change.stream.model.BacklogItemMirror;
import com.bradevan.safe.change.stream.model.BaseItemLinkMirror;
import com.bradevan.safe.change.stream.model.BaseItemMirror;
import com.bradevan.safe.change.stream.model.ItemJiraDependencyMirror;
import com.bradevan.safe.change.stream.model.ItemLinkMirror;
import com.bradevan.safe.change.stream.model.ItemMirror;
import com.bradevan.safe.change.stream.model.RiskMirror;
import com.bradevan.safe.change.stream.model.RiskRegisterMirror;
import com.bradevan.safe.change.stream.model.SessionBoardMirror;
import com.bradevan.safe.change.stream.model.SessionMirror;
import com.bradevan.safe.change.stream.model.StatusMirror;
import com.bradevan.safe.change.stream.model.TeamContainerMirror;
import com.bradevan.safe.persistence.entity.BacklogItem;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;

import static com.bradevan.safe.utils.PropertyValidator.isValid;

import java.util.List;
import java.util.stream.Collectors;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class DBRefHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(DBRefHandler.class);

	private final DBRefQueries dbRefQueries;

	@Autowired
	public DBRefHandler(final DBRefQueries dbRefQueries) {
		this.dbRefQueries = dbRefQueries;
	}

	/**
	 * Each handle method passes the document through unchanged; any exception from the query
	 * reaches the caller.
	 */
	public Item handleItemRef(Document fullDocument) throws Exception{
		return dbRefQueries.itemDBRefQuery(fullDocument);
	}

	public BacklogItem handleBacklogItemRef(Document fullDocument) throws Exception{
		return dbRefQueries.backlogItemDBRefQuery(fullDocument);
	}

	public BaseItem handleBaseItemRef(Document fullDocument) throws Exception{
		return dbRefQueries.baseItemRefQuery(fullDocument);
	}

	public Risk handleRiskRef(Document fullDocument) throws Exception{
		return dbRefQueries.riskRefQuery(fullDocument);
	}

	public RiskRegister handleRiskRegisterRef(Document fullDocument) throws Exception{
		return dbRefQueries.riskRegisterRefQuery(fullDocument);
	}

	public Session handleSessionRef(Document fullDocument) throws Exception{
		return dbRefQueries.sessionRefQuery(fullDocument);
	}

	public ItemLink handleItemLinkRef(Document fullDocument) throws Exception {
		return dbRefQueries.itemLinkDBRefQuery(fullDocument);
	}

	public void mergeItemLinkWithRefs(ItemLinkMirror itemLinkMirror, ItemLink itemLink) throws Exception {
		if(!isValid(itemLinkMirror) || !isValid(itemLink))
			return;

		// Status is converted to its mirror form; responsible and reporter are copied as they are.
		itemLinkMirror.setWfStatus(StatusMirror.fromStatus(itemLink.getWfStatus()));
		itemLinkMirror.setResponsible(itemLink.getResponsible());
		itemLinkMirror.setReporter(itemLink.getReporter());

		// Only the id of the dependency goes into the mirror.
		if(isValid(itemLink.getJiraDependency())) {
			ItemJiraDependency jiraDependency = itemLink.getJiraDependency();
			ItemJiraDependencyMirror jiraDependencyMirror = new ItemJiraDependencyMirror();
			jiraDependencyMirror.setId(jiraDependency.getId());
			itemLinkMirror.setJiraDependency(jiraDependencyMirror);
		}
	}

	/**
	 * Only the risk register reference is merged, and it is reduced to its id.
	 */
	public void mergeSessionWithRefs(SessionMirror sessionMirror, Session session) throws Exception {
		if(!isValid(sessionMirror) || !isValid(session))
			return;

		if(isValid(session.getRiskRegister())) {
			RiskRegisterMirror riskRegisterMirror = new RiskRegisterMirror();
			riskRegisterMirror.setId(session.getRiskRegister().getId());
			sessionMirror.setRiskRegister(riskRegisterMirror);
		}

	}

	public void mergeRiskWithRefs(RiskMirror riskMirror, Risk risk) throws Exception {
		if(!isValid(riskMirror) || !isValid(risk))
			return;

		// Responsible is copied as it is; the register is reduced to its id.
		riskMirror.setResponsible(risk.getResponsible());

		if(isValid(risk.getRiskRegister())) {
			RiskRegisterMirror riskRegisterMirror = new RiskRegisterMirror();
			riskRegisterMirror.setId(risk.getRiskRegister().getId());
			riskMirror.setRiskRegister(riskRegisterMirror);
		}

		// Status is converted only when present, so an absent status leaves the mirror's value
		// untouched.
		if(isValid(risk.getStatus())) {
			riskMirror.setStatus(StatusMirror.fromStatus(risk.getStatus()));
		}

	}


	/**
	 * Copies the base item links into new mirrors and converts the status.
	 */
	public void mergeBaseItemWithRefs(BaseItemMirror baseItemMirror, BaseItem baseItem) {
		if(!isValid(baseItemMirror) || !isValid(baseItem))
			return;

		// If there are no links, the mirror's existing links are left in place.
		if(isValid(baseItem.getBaseItemLinks())) {
			List<BaseItemLink> dbRefBaseItemLinks = baseItem.getBaseItemLinks();
			// Each link mirror copies the link's scalar fields one for one, so a field added to
			// BaseItemLink must also be added here to be tracked.
			List<BaseItemLinkMirror> baseItemLinks = dbRefBaseItemLinks.stream().map(baseItemRef -> {
				BaseItemLinkMirror baseItemLinkMirror = new BaseItemLinkMirror();
				baseItemLinkMirror.setId(baseItemRef.getId());
				baseItemLinkMirror.setBaseItemId(baseItemRef.getBaseItemId());
				baseItemLinkMirror.setSessionId(baseItemRef.getSessionId());
				baseItemLinkMirror.setLinkType(baseItemRef.getLinkType());
				baseItemLinkMirror.setWeightage(baseItemRef.getWeightage());
				baseItemLinkMirror.setReleaseTrainId(baseItemRef.getReleaseTrainId());
				baseItemLinkMirror.setLinkedItemById(baseItemRef.getLinkedItemById());
				baseItemLinkMirror.setTeamId(baseItemRef.getTeamId());
				baseItemLinkMirror.setArchive(baseItemRef.isArchive());
				baseItemLinkMirror.setCreatedOn(baseItemRef.getCreatedOn());
				return baseItemLinkMirror;
			}).collect(Collectors.toList());
			baseItemMirror.setBaseItemLinks(baseItemLinks);
		}

		// Status is converted whether or not it is present, unlike in mergeRiskWithRefs.
		baseItemMirror.setStatus(StatusMirror.fromStatus(baseItem.getStatus()));

	}

	/**
	 * Takes Object so it can fill either an Item entity or an ItemMirror; any other type is left
	 * untouched.
	 */
	public void mergeItemWithRefs(Object object, Item dbRefItem) {
		if(!isValid(object) || !isValid(dbRefItem))
			return;

		// An Item gets the referenced values copied straight across as the same objects.
		if(object instanceof Item) {
			Item item = (Item) object;
			item.setSessionBoards(dbRefItem.getSessionBoards());
			item.setTeamContainers(dbRefItem.getTeamContainers());
			item.setStatus(dbRefItem.getStatus());
			item.setParent(dbRefItem.getParent());
			item.setIssueType(dbRefItem.getIssueType());
			item.setItemType(dbRefItem.getItemType());
			item.setItemLinks(dbRefItem.getItemLinks());
		} else if(object instanceof ItemMirror){
			ItemMirror itemMirror = (ItemMirror) object;

			if(isValid(dbRefItem.getSessionBoards())){
				List<SessionBoard> sessionBoards = dbRefItem.getSessionBoards();
				// Each board is wrapped through the SessionBoardMirror constructor that takes a
				// SessionBoard.
				List<SessionBoardMirror> sessionBoardMirrors = sessionBoards.stream().map(SessionBoardMirror::new).collect(Collectors.toList());
				itemMirror.setSessionBoards(sessionBoardMirrors);
			}

			itemMirror.setStatus(StatusMirror.fromStatus(dbRefItem.getStatus()));
			itemMirror.setIssueType(dbRefItem.getIssueType());
			itemMirror.setItemType(dbRefItem.getItemType());
			itemMirror.setItemLinks(dbRefItem.getItemLinks());

			if(isValid(dbRefItem.getTeamContainers())) {
				List<TeamContainer> dbRefTeamContainers = dbRefItem.getTeamContainers();
				List<TeamContainerMirror> teamContainers = dbRefTeamContainers.stream().map(TeamContainerMirror::new).collect(Collectors.toList());
				itemMirror.setTeamContainers(teamContainers);
			}


			// The parent is reduced to id, title, story points and tenant, so the mirror does not
			// pull in the parent's own references.
			if(isValid(dbRefItem.getParent())) {
				Item parentItem = dbRefItem.getParent();
				ItemMirror parent = new ItemMirror();
				parent.setId(parentItem.getId());
				parent.setTitle(parentItem.getTitle());
				parent.setStoryPoints(parentItem.getStoryPoints());
				parent.setTenant(parentItem.getTenant());
				itemMirror.setParent(parent);
			}
		}

	}

	/**
	 * Only the status is merged for backlog items.
	 */
	public void mergeBacklogItemWithRefs(BacklogItemMirror backlogItemMirror, BacklogItem dbRefItem) {
		if(!isValid(backlogItemMirror) || !isValid(dbRefItem))
			return;

		backlogItemMirror.setStatus(StatusMirror.fromStatus(dbRefItem.getStatus()));

	}

    /**
     * Only the status is merged for risk registers.
     */
    public void mergeRiskRegisterWithRefs(RiskRegisterMirror riskRegisterMirror, RiskRegister dbRefItem) {
		if(!isValid(riskRegisterMirror) || !isValid(dbRefItem))
			return;

		riskRegisterMirror.setStatus(StatusMirror.fromStatus(dbRefItem.getStatus()));
    }
}
