/*
 * Maps an ObjectiveCustomView entity to a JSON-ready view, copying its plain fields and replacing
 * each linked entity with a small nested view that keeps only identity and display fields. from
 * builds one view and fromAll applies it across a list. Every nested from returns null for a null
 * input, so absent links are dropped by Jackson's NON_NULL setting. String lists, access roles and
 * the fields map are assigned by reference, so the view shares them with the entity.
 */
package com.bradevan.safe.vos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.bradevan.safe.persistence.entity.FieldEntity;
import com.bradevan.safe.persistence.entity.FieldsLayout;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.StrategicThemePriority;
import com.bradevan.safe.persistence.entity.StrategicThemesType;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Jackson omits null properties of this class and of each nested view, each of which carries the
 * same annotation.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class StrategicThemeView {

    public String id;
    public String title;
    public String key;
    public String description;
    public String shortSummary;
    public String shortName;
    public String icon;
    public String color;
    public String textColor;
    public String backgroundPattern;
    /**
     * This is a primitive int, so NON_NULL never drops it: a theme whose entity reports 0 still
     * serializes rowStatus as 0.
     */
    public int rowStatus;
    public List<WorkSpaceAccessRole> accessRoles;
    public List<String> linkedViews;
    public List<String> linkedCollections;
    public List<String> strategicThemePortfolios;
    public List<String> associatedTeams;
    public List<String> favouriteUserList;
    public List<String> columnSettings;
    /**
     * Shared with the entity, not copied, so changing this map on the view changes the entity's
     * map.
     */
    public Map<String, Object> fields;

    public AttachmentView imageIcon;
    public DragDropItemView.StatusView status;
    public RefView themeType;
    public RefView priority;
    public WorkSpaceView ownerCollection;
    public LayoutView objectiveLayout;
    public LayoutView krLayout;
    public List<TeamView> teams;

    /**
     * Returns null for a null theme. Status reuses DragDropItemView.StatusView, type and priority
     * go through the two RefView overloads, and both layouts use the same LayoutView mapping.
     */
    public static StrategicThemeView from(ObjectiveCustomView t) {
        if (t == null)
            return null;

        StrategicThemeView v = new StrategicThemeView();
        v.id = t.getId();
        v.title = t.getTitle();
        v.key = t.getKey();
        v.description = t.getDescription();
        v.accessRoles = t.getAccessRoles();
        v.shortSummary = t.getShortSummary();
        v.shortName = t.getShortName();
        v.icon = t.getIcon();
        v.color = t.getColor();
        v.textColor = t.getTextColor();
        v.backgroundPattern = t.getBackgroundPattern();
        v.rowStatus = t.getRowStatus();
        v.linkedViews = t.getLinkedViews();
        v.linkedCollections = t.getLinkedCollections();
        v.strategicThemePortfolios = t.getStrategicThemePortfolios();
        v.associatedTeams = t.getAssociatedTeams();
        v.favouriteUserList = t.getFavouriteUserList();
        v.columnSettings = t.getColumnSettings();
        v.fields = t.getFields();
        v.imageIcon = AttachmentView.from(t.getImageIcon());
        v.status = DragDropItemView.StatusView.from(t.getStatus());
        v.themeType = RefView.from(t.getThemeType());
        v.priority = RefView.from(t.getPriority());
        v.ownerCollection = WorkSpaceView.from(t.getOwnerCollection());
        v.objectiveLayout = LayoutView.from(t.getObjectiveLayout());
        v.krLayout = LayoutView.from(t.getKrLayout());
        // Teams go through TeamView.fromAll, so a null team list stays null and null team entries
        // become null elements.
        v.teams = TeamView.fromAll(t.getTeams());
        return v;
    }

    /**
     * Keeps list order and size: a null list gives null, an empty list gives an empty list, and
     * each null theme becomes a null element.
     */
    public static List<StrategicThemeView> fromAll(List<ObjectiveCustomView> themes) {
        if (themes == null)
            return null;

        List<StrategicThemeView> out = new ArrayList<>(themes.size());
        for (ObjectiveCustomView t : themes) {
            out.add(from(t));
        }
        return out;
    }

    /**
     * Used for both theme types and priorities, which both reduce to an id and a title. The
     * overload is chosen by the argument's static type.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class RefView {
        public String id;
        public String title;

        public static RefView from(StrategicThemesType t) {
            if (t == null)
                return null;

            RefView v = new RefView();
            v.id = t.getId();
            v.title = t.getTitle();
            return v;
        }

        public static RefView from(StrategicThemePriority p) {
            if (p == null)
                return null;

            RefView v = new RefView();
            v.id = p.getId();
            v.title = p.getTitle();
            return v;
        }
    }

    /**
     * Reduces the owner collection to its id, title, color and short name.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class WorkSpaceView {
        public String id;
        public String title;
        public String color;
        public String shortName;

        public static WorkSpaceView from(WorkSpace w) {
            if (w == null)
                return null;

            WorkSpaceView v = new WorkSpaceView();
            v.id = w.getId();
            v.title = w.getTitle();
            v.color = w.getColor();
            v.shortName = w.getShortName();
            return v;
        }
    }

    /**
     * Used for both objectiveLayout and krLayout. The excluded-field names and the FieldEntity
     * list are passed through by reference, not mapped to views.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class LayoutView {
        public String id;
        public String title;
        public List<String> systemFieldsToExclude;
        public List<FieldEntity> fields;

        public static LayoutView from(FieldsLayout l) {
            if (l == null)
                return null;

            LayoutView v = new LayoutView();
            v.id = l.getId();
            v.title = l.getTitle();
            v.systemFieldsToExclude = l.getSystemFieldsToExclude();
            v.fields = l.getFields();
            return v;
        }
    }

    /**
     * Copies five attachment fields, including the file path and thumbnail URL, for the theme's
     * image icon.
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AttachmentView {
        public String id;
        public String filename;
        public String filepath;
        public String thumbURL;
        public String mimeType;

        public static AttachmentView from(Attachment a) {
            if (a == null)
                return null;

            AttachmentView v = new AttachmentView();
            v.id = a.getId();
            v.filename = a.getFilename();
            v.filepath = a.getFilepath();
            v.thumbURL = a.getThumbURL();
            v.mimeType = a.getMimeType();
            return v;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class TeamView {
        public String id;
        public String title;
        public String color;

        public static TeamView from(Team t) {
            if (t == null)
                return null;

            TeamView v = new TeamView();
            v.id = t.getId();
            v.title = t.getTitle();
            v.color = t.getColor();
            return v;
        }

        /**
         * Works like the outer fromAll: null in gives null, null entries map to null, and order is
         * kept.
         */
        public static List<TeamView> fromAll(List<Team> teams) {
            if (teams == null)
                return null;

            List<TeamView> out = new ArrayList<>(teams.size());
            for (Team t : teams) {
                out.add(from(t));
            }
            return out;
        }
    }
}
