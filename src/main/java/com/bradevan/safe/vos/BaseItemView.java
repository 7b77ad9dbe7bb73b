/*
 * Flattens a BaseItem entity into a view with public fields for JSON output. Each scalar is copied
 * through its getter, and nested parts go through their own view factories: status through
 * DragDropItemView.StatusView.from, links through the nested BaseItemLinkView.fromAll, and child
 * items back through this class's fromAll. One call therefore turns a whole item tree into a tree
 * of views. The class-level NON_NULL setting drops null references from the output, but primitive
 * fields are written every time.
 */
package com.bradevan.safe.vos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Read-only JSON view of a {@link BaseItem}, including its links and child items.
 * Built from the persistence entity via {@link #from(BaseItem)}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class BaseItemView {

    public String id;
    public String key;
    public String title;
    public String type;
    public String description;
    public Double sequence;
    /**
     * The int and boolean fields are primitives that can never be null, so NON_NULL cannot omit
     * them and they appear in every serialized view.
     */
    public int rowStatus;
    public boolean archive;
    public String completionCriteria;
    public Double bvPlan;
    public Double bvActual;
    public String headerColor;
    public Boolean isDefaultGroup;
    public Boolean starred;
    public Boolean notifyWatchers;
    public Double linkedCardWeights;
    public String linkedCustomView;
    /**
     * Unlike the boxed Double fields above, this is a primitive double, so it is written even when
     * it is 0.0.
     */
    public double progress;

    public DragDropItemView.StatusView status;

    /**
     * Assigned by reference from the entity, so the view holds whatever map object getFields
     * returns.
     */
    public Map<String, Object> fields;

    public List<BaseItemLinkView> baseItemLinks;
    public List<BaseItemView> baseItemList;

    /**
     * Returns null for a null item, so fromAll turns a null list entry into a null entry instead
     * of failing.
     */
    public static BaseItemView from(BaseItem item) {
        if (item == null) return null;
        BaseItemView v = new BaseItemView();
        v.id = item.getId();
        v.key = item.getKey();
        v.title = item.getTitle();
        v.type = item.getType();
        v.description = item.getDescription();
        v.sequence = item.getSequence();
        v.rowStatus = item.getRowStatus();
        v.archive = item.isArchive();
        v.completionCriteria = item.getCompletionCriteria();
        v.bvPlan = item.getBvPlan();
        v.bvActual = item.getBvActual();
        v.headerColor = item.getHeaderColor();
        v.isDefaultGroup = item.getIsDefaultGroup();
        v.starred = item.getStarred();
        v.notifyWatchers = item.getNotifyWatchers();
        v.linkedCardWeights = item.getLinkedCardWeights();
        v.linkedCustomView = item.getLinkedCustomView();
        v.progress = item.getProgress();
        v.status = DragDropItemView.StatusView.from(item.getStatus());
        v.fields = item.getFields();
        v.baseItemLinks = BaseItemLinkView.fromAll(item.getBaseItemLinks());
        // Recurses into child items; every level is converted the same way, so the view tree is as
        // deep as the entity's child tree.
        v.baseItemList = fromAll(item.getBaseItemList());
        return v;
    }

    /**
     * A null list gives null, which NON_NULL then leaves out of the JSON, while an empty list
     * gives an empty list that is still written. The output has one view per input element, in the
     * same order.
     */
    public static List<BaseItemView> fromAll(List<BaseItem> items) {
        if (items == null) return null;
        List<BaseItemView> out = new ArrayList<>(items.size());
        for (BaseItem it : items) out.add(from(it));
        return out;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class BaseItemLinkView {
        public String id;
        public String baseItemId;
        public String linkType;
        public String releaseTrainId;
        public String themeId;
        public String type;
        public Double sequence;

        /**
         * Copies the link's ids, types and sequence one to one; a null link gives null.
         */
        public static BaseItemLinkView from(BaseItemLink link) {
            if (link == null) return null;
            BaseItemLinkView v = new BaseItemLinkView();
            v.id = link.getId();
            v.baseItemId = link.getBaseItemId();
            v.linkType = link.getLinkType();
            v.releaseTrainId = link.getReleaseTrainId();
            v.themeId = link.getThemeId();
            v.type = link.getType();
            v.sequence = link.getSequence();
            return v;
        }

        public static List<BaseItemLinkView> fromAll(List<BaseItemLink> links) {
            if (links == null) return null;
            List<BaseItemLinkView> out = new ArrayList<>(links.size());
            for (BaseItemLink l : links) out.add(from(l));
            return out;
        }
    }
}
