/*
 * Builds JSON-ready snapshots of an Item and its related records. Each nested static class copies
 * one entity's getters into public fields, and the outer from/fromAll methods join them into one
 * tree. Two flags trim that tree: includeLinkCollections=false leaves itemLinks and
 * jiraDependencies null, and includeRichParent=false reduces the parent to its id. Every class is
 * annotated NON_NULL, so those nulls drop out of the JSON instead of being written as null.
 * forSave builds the full projection and then adds the item's field maps. Each builder returns
 * null for null input, and each list builder keeps the input's length and order.
 */
package com.bradevan.safe.vos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonInclude.Include;
import com.bradevan.safe.alm.jira.bo.JiraIssue;
import com.bradevan.safe.alm.jira.bo.JiraIssueLinkType;
import com.bradevan.safe.alm.jira.bo.TFSIssue;
import com.bradevan.safe.persistence.entity.Container;
import com.bradevan.safe.persistence.entity.IssueType;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.TeamContainer;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Plain projection of an Item and its related entities, serialized without null fields.
 */
@JsonInclude(Include.NON_NULL)
public class DragDropItemView {

    /**
     * Jackson serializes these public fields directly; any field left null, including one a flag
     * skipped, is omitted from the output.
     */
    public String id;
    public String type;
    public String metaMap;
    public String title;
    public String kendisKey;
    public String kendisId;
    public String jiraKey;
    public String jiraId;
    public String tfsId;
    /**
     * Boxed Double and Boolean types can hold null, so a missing value is left out of the JSON
     * instead of being written as 0 or false.
     */
    public Double sequence;
    public Double backlogSequence;
    public Double storyPoints;
    public String externalReferenceURL;
    public String tfsAreaPath;
    public String tfsProjectId;
    public String tfsProject;
    public String tfsIterationPath;
    public Date startDate;
    public Date endDate;
    public Boolean flagged;
    public StatusView status;
    public IssueTypeView issueType;
    public ParentView parent;
    /**
     * Built on every call to from, unlike the two link lists below.
     */
    public List<TeamContainerView> teamContainers;
    /**
     * Null, and so absent from the JSON, when includeLinkCollections is false; with the flag true,
     * an empty source list gives an empty array and a null source list still leaves the field
     * absent.
     */
    public List<ItemLinkView> itemLinks;
    public List<ItemJiraDependencyView> jiraDependencies;
    /** Only filled by {@link #forSave(Item)}. */
    public Map<String, Object> fields;
    /** Only filled by {@link #forSave(Item)}. */
    public Map<String, Object> jiraFieldByKey;
    /**
     * Like the two maps above, set only by forSave; the from methods leave it null.
     */
    public Map<String, String> jiraFieldTextByKey;

    /**
     * Full projection: includes the link collections and the rich parent view.
     */
    public static DragDropItemView from(Item item) {
        return from(item, /*includeLinkCollections*/ true, /*includeRichParent*/ true);
    }

    /**
     * Projection with the rich parent view; link collections are included only when requested.
     */
    public static DragDropItemView from(Item item, boolean includeLinkCollections) {
        return from(item, includeLinkCollections, /*includeRichParent*/ true);
    }

    /**
     * Core builder that every other overload here delegates to. It copies scalar fields one to
     * one, wraps status and issue type in their views, and always builds teamContainers; the flags
     * only choose the parent's detail and whether the two link lists are built. Example:
     * from(item, false, false) yields a view whose parent holds only an id and whose itemLinks and
     * jiraDependencies are null.
     */
    public static DragDropItemView from(Item item, boolean includeLinkCollections, boolean includeRichParent) {
        // Null in, null out; fromAll relies on this to keep null list elements as null entries.
        if (item == null) return null;
        DragDropItemView v = new DragDropItemView();
        v.id = item.getId();
        v.type = item.getType();
        v.metaMap = item.getMetaMap();
        v.title = item.getTitle();
        v.kendisKey = item.getKendisKey();
        v.kendisId = item.getKendisId();
        v.jiraKey = item.getJiraKey();
        v.jiraId = item.getJiraId();
        v.tfsId = item.getTfsId();
        v.sequence = item.getSequence();
        v.backlogSequence = item.getBacklogSequence();
        v.storyPoints = item.getStoryPoints();
        v.externalReferenceURL = item.getExternalReferenceURL();
        v.tfsAreaPath = item.getTfsAreaPath();
        v.tfsProjectId = item.getTfsProjectId();
        v.tfsProject = item.getTfsProject();
        v.tfsIterationPath = item.getTfsIterationPath();
        v.startDate = item.getStartDate();
        v.endDate = item.getEndDate();
        v.flagged = item.getFlagged();
        // The nested from methods return null for a missing relation, so an item without a status
        // simply has no status key in the JSON.
        v.status = StatusView.from(item.getStatus());
        v.issueType = IssueTypeView.from(item.getIssueType());
        // The rich parent view carries the parent's summary fields; otherwise only its id is kept.
        v.parent = includeRichParent ? ParentView.from(item.getParent()) : ParentView.idOnly(item.getParent());
        v.teamContainers = TeamContainerView.fromAll(item.getTeamContainers());
        // When the flag is false, getItemLinks and getJiraDependencies are never called.
        if (includeLinkCollections) {
            v.itemLinks = ItemLinkView.fromAll(item.getItemLinks());
            v.jiraDependencies = ItemJiraDependencyView.fromAll(item.getJiraDependencies());
        }
        return v;
    }

    public static List<DragDropItemView> fromAll(List<Item> items) {
        return fromAll(items, /*includeLinkCollections*/ true, /*includeRichParent*/ true);
    }

    public static List<DragDropItemView> fromAll(List<Item> items, boolean includeLinkCollections) {
        return fromAll(items, includeLinkCollections, /*includeRichParent*/ true);
    }

    /**
     * Maps each element through from with the same flags, so the result has the same length and
     * order as items. Example: three items where the second is null give a three-element list with
     * null in the middle. An empty list gives an empty list, and a null list gives null.
     */
    public static List<DragDropItemView> fromAll(List<Item> items,
                                                 boolean includeLinkCollections,
                                                 boolean includeRichParent) {
        if (items == null) return null;
        // Presized to the input size, because exactly one view is added per element.
        List<DragDropItemView> out = new ArrayList<DragDropItemView>(items.size());
        for (Item it : items) {
            out.add(from(it, includeLinkCollections, includeRichParent));
        }
        return out;
    }

    /**
     * Full projection plus the item's field maps (fields, jiraFieldByKey, jiraFieldTextByKey).
     */
    public static DragDropItemView forSave(Item item) {
        // Both flags are fixed to true here; forSave has no trimmed variant.
        DragDropItemView v = from(item, /*includeLinkCollections*/ true, /*includeRichParent*/ true);
        // from returns null for a null item, and writing the maps into that null view would throw;
        // forSave(null) therefore returns null.
        if (item != null) {
            // The maps are assigned as the getters return them, with no per-entry conversion, so
            // Jackson writes their values in whatever form the entity holds them.
            v.fields = item.getFields();
            v.jiraFieldByKey = item.getJiraFieldByKey();
            v.jiraFieldTextByKey = item.getJiraFieldTextByKey();
        }
        return v;
    }

    /**
     * Maps elements one by one, like fromAll, but through forSave; null elements become null
     * entries.
     */
    public static List<DragDropItemView> forSaveAll(List<Item> items) {
        if (items == null) return null;
        List<DragDropItemView> out = new ArrayList<DragDropItemView>(items.size());
        for (Item it : items) {
            out.add(forSave(it));
        }
        return out;
    }

    /**
     * Projection of an ItemLink that carries source and target ids for several kinds of endpoint.
     * wfStatus is converted to a StatusView, while status stays the link's raw string.
     */
    @JsonInclude(Include.NON_NULL)
    public static class ItemLinkView {
        public String id;
        public String type;
        public String title;
        public String status;
        public StatusView wfStatus;
        public String description;
        public String richDescription;
        public Date dueDate;
        public Date raisedOn;
        public Date resolvedOn;
        public Boolean isManuallyResolved;
        public String sessionBoardId;
        public String solutionId;
        public String sourceTeamContainerId;
        public String targetTeamContainerId;
        public String sourceContainerId;
        public String targetContainerId;
        public String sourceFeatureId;
        public String targetFeatureId;
        public String sourceUserStoryId;
        public String targetUserStoryId;
        public String sourceSessionId;
        public String targetSessionId;
        public String sourceItemId;
        public String targetItemId;
        public String sourceJiraId;
        public String targetJiraId;
        public String sourceTfsId;
        public String targetTfsId;
        public String initialTargetSprintId;
        public String level;
        /**
         * A primitive int is never null, so NON_NULL never omits it and it always appears in the
         * JSON.
         */
        public int customId;
        public String lineDirection;
        public String kendisKey;

        public static ItemLinkView from(ItemLink l) {
            if (l == null) return null;
            ItemLinkView v = new ItemLinkView();
            v.id = l.getId();
            v.type = l.getType();
            v.title = l.getTitle();
            v.status = l.getStatus();
            v.wfStatus = StatusView.from(l.getWfStatus());
            v.description = l.getDescription();
            v.richDescription = l.getRichDescription();
            v.dueDate = l.getDueDate();
            v.raisedOn = l.getRaisedOn();
            v.resolvedOn = l.getResolvedOn();
            v.isManuallyResolved = l.getIsManuallyResolved();
            v.sessionBoardId = l.getSessionBoardId();
            v.solutionId = l.getSolutionId();
            v.sourceTeamContainerId = l.getSourceTeamContainerId();
            v.targetTeamContainerId = l.getTargetTeamContainerId();
            v.sourceContainerId = l.getSourceContainerId();
            v.targetContainerId = l.getTargetContainerId();
            v.sourceFeatureId = l.getSourceFeatureId();
            v.targetFeatureId = l.getTargetFeatureId();
            v.sourceUserStoryId = l.getSourceUserStoryId();
            v.targetUserStoryId = l.getTargetUserStoryId();
            v.sourceSessionId = l.getSourceSessionId();
            v.targetSessionId = l.getTargetSessionId();
            v.sourceItemId = l.getSourceItemId();
            v.targetItemId = l.getTargetItemId();
            v.sourceJiraId = l.getSourceJiraId();
            v.targetJiraId = l.getTargetJiraId();
            v.sourceTfsId = l.getSourceTfsId();
            v.targetTfsId = l.getTargetTfsId();
            v.initialTargetSprintId = l.getInitialTargetSprintId();
            v.level = l.getLevel();
            v.customId = l.getCustomId();
            v.lineDirection = l.getLineDirection();
            v.kendisKey = l.getKendisKey();
            return v;
        }

        /**
         * Returns null for a null list; otherwise returns one entry per link, with null links kept
         * as null entries.
         */
        public static List<ItemLinkView> fromAll(List<ItemLink> links) {
            if (links == null) return null;
            List<ItemLinkView> out = new ArrayList<ItemLinkView>(links.size());
            for (ItemLink l : links) out.add(from(l));
            return out;
        }
    }

    /**
     * Projection of an ItemJiraDependency. Unlike the other views, targetJiraIssue, linkType and
     * the two TFS items keep the objects their getters return instead of being converted to views,
     * so those classes decide their JSON shape.
     */
    @JsonInclude(Include.NON_NULL)
    public static class ItemJiraDependencyView {
        public String id;
        public String type;
        public String status;
        public StatusView wfStatus;
        public Boolean isTFS;
        public Boolean isOrg;
        public String sourceItemId;
        public String targetItemId;
        public String sourceBacklogItemId;
        public String targetBacklogItemId;
        public JiraIssue targetJiraIssue;
        public JiraIssueLinkType linkType;
        public String jiraDependencyId;
        public String direction;
        public String sessionBoardId;
        public String solutionId;
        public String almId;
        public TFSIssue sourceTFSItem;
        public TFSIssue targetTFSItem;
        public String tfsLinkType;
        public String description;
        public String richDescription;
        public Date dueDate;
        public Date raisedOn;
        public Date resolvedOn;
        /**
         * A primitive boolean filled from isStatusManuallySet, so it is always serialized, as
         * false when not set.
         */
        public boolean statusManuallySet;
        public String lineDirection;
        public String lineDirectionSaveAs;
        public String kendisKey;

        public static ItemJiraDependencyView from(ItemJiraDependency d) {
            if (d == null) return null;
            ItemJiraDependencyView v = new ItemJiraDependencyView();
            v.id = d.getId();
            v.type = d.getType();
            v.status = d.getStatus();
            v.wfStatus = StatusView.from(d.getWfStatus());
            v.isTFS = d.getIsTFS();
            v.isOrg = d.getIsOrg();
            v.sourceItemId = d.getSourceItemId();
            v.targetItemId = d.getTargetItemId();
            v.sourceBacklogItemId = d.getSourceBacklogItemId();
            v.targetBacklogItemId = d.getTargetBacklogItemId();
            v.targetJiraIssue = d.getTargetJiraIssue();
            v.linkType = d.getLinkType();
            v.jiraDependencyId = d.getJiraDependencyId();
            v.direction = d.getDirection();
            v.sessionBoardId = d.getSessionBoardId();
            v.solutionId = d.getSolutionId();
            v.almId = d.getAlmId();
            v.sourceTFSItem = d.getSourceTFSItem();
            v.targetTFSItem = d.getTargetTFSItem();
            v.tfsLinkType = d.getTfsLinkType();
            v.description = d.getDescription();
            v.richDescription = d.getRichDescription();
            v.dueDate = d.getDueDate();
            v.raisedOn = d.getRaisedOn();
            v.resolvedOn = d.getResolvedOn();
            v.statusManuallySet = d.isStatusManuallySet();
            v.lineDirection = d.getLineDirection();
            v.lineDirectionSaveAs = d.getLineDirectionSaveAs();
            v.kendisKey = d.getKendisKey();
            return v;
        }

        /**
         * Follows the same null and ordering rules as the other fromAll methods.
         */
        public static List<ItemJiraDependencyView> fromAll(List<ItemJiraDependency> deps) {
            if (deps == null) return null;
            List<ItemJiraDependencyView> out = new ArrayList<ItemJiraDependencyView>(deps.size());
            for (ItemJiraDependency d : deps) out.add(from(d));
            return out;
        }
    }

    /**
     * Shared by the item, its parent and both link views to represent a workflow status; it keeps
     * only id, title, color and category.
     */
    @JsonInclude(Include.NON_NULL)
    public static class StatusView {
        public String id;
        public String title;
        public String color;
        public String category;

        public static StatusView from(Status s) {
            if (s == null) return null;
            StatusView v = new StatusView();
            v.id = s.getId();
            v.title = s.getTitle();
            v.color = s.getColor();
            v.category = s.getCategory();
            return v;
        }
    }

    @JsonInclude(Include.NON_NULL)
    public static class IssueTypeView {
        public String id;
        public String title;
        public String color;

        public static IssueTypeView from(IssueType it) {
            if (it == null) return null;
            IssueTypeView v = new IssueTypeView();
            v.id = it.getId();
            v.title = it.getTitle();
            v.color = it.getColor();
            return v;
        }
    }

    /**
     * Summary of the parent Item. It has no parent field of its own, so from stops one level up
     * the ancestry, though it still builds the parent's team containers.
     */
    @JsonInclude(Include.NON_NULL)
    public static class ParentView {
        public String id;
        public String title;
        public String type;
        public String jiraKey;
        public String jiraId;
        public String tfsId;
        public String kendisKey;
        public Double sequence;
        public Boolean flagged;
        public StatusView status;
        public IssueTypeView issueType;
        public List<TeamContainerView> teamContainers;

        public static ParentView from(Item parent) {
            if (parent == null) return null;
            ParentView v = new ParentView();
            v.id = parent.getId();
            v.title = parent.getTitle();
            v.type = parent.getType();
            v.jiraKey = parent.getJiraKey();
            v.jiraId = parent.getJiraId();
            v.tfsId = parent.getTfsId();
            v.kendisKey = parent.getKendisKey();
            v.sequence = parent.getSequence();
            v.flagged = parent.getFlagged();
            v.status = StatusView.from(parent.getStatus());
            v.issueType = IssueTypeView.from(parent.getIssueType());
            v.teamContainers = TeamContainerView.fromAll(parent.getTeamContainers());
            return v;
        }

        /**
         * Used when includeRichParent is false: only id is set, so the serialized parent carries
         * just an id key.
         */
        public static ParentView idOnly(Item parent) {
            if (parent == null) return null;
            ParentView v = new ParentView();
            v.id = parent.getId();
            return v;
        }
    }

    /**
     * Pairs a team with a container under one id, sequence and session board id; team or container
     * is null, and so absent, when the entity has none.
     */
    @JsonInclude(Include.NON_NULL)
    public static class TeamContainerView {
        public String id;
        public Double sequence;
        public String sessionBoardId;
        public TeamView team;
        public ContainerView container;

        public static TeamContainerView from(TeamContainer tc) {
            if (tc == null) return null;
            TeamContainerView v = new TeamContainerView();
            v.id = tc.getId();
            v.sequence = tc.getSequence();
            v.sessionBoardId = tc.getSessionBoardId();
            v.team = TeamView.from(tc.getTeam());
            v.container = ContainerView.from(tc.getContainer());
            return v;
        }

        /**
         * Follows the same null and ordering rules as the other fromAll methods.
         */
        public static List<TeamContainerView> fromAll(List<TeamContainer> tcs) {
            if (tcs == null) return null;
            List<TeamContainerView> out = new ArrayList<TeamContainerView>(tcs.size());
            for (TeamContainer tc : tcs) out.add(from(tc));
            return out;
        }
    }

    @JsonInclude(Include.NON_NULL)
    public static class TeamView {
        public String id;
        public String title;
        public String label;
        public String color;

        public static TeamView from(Team t) {
            if (t == null) return null;
            TeamView v = new TeamView();
            v.id = t.getId();
            v.title = t.getTitle();
            v.label = t.getLabel();
            v.color = t.getColor();
            return v;
        }
    }

    /**
     * Summary of a container with its date range and sequence, built for each TeamContainerView.
     */
    @JsonInclude(Include.NON_NULL)
    public static class ContainerView {
        public String id;
        public String title;
        public String label;
        public Date startDate;
        public Date endDate;
        public Double sequence;

        public static ContainerView from(Container c) {
            if (c == null) return null;
            ContainerView v = new ContainerView();
            v.id = c.getId();
            v.title = c.getTitle();
            v.label = c.getLabel();
            v.startDate = c.getStartDate();
            v.endDate = c.getEndDate();
            v.sequence = c.getSequence();
            return v;
        }
    }
}
