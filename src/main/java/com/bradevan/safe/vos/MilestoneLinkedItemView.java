/*
 * Builds a JSON-ready tree from an Item and its nested sub-items, turning status, team containers
 * and session boards into smaller view types. The public from and fromAll start at depth 0 and
 * hand off to private overloads that call each other, with from passing depth + 1 when it goes
 * down into sub-items. Jackson's NON_NULL setting drops any field left null, so missing links are
 * left out of the output instead of appearing as null.
 */
package com.bradevan.safe.vos;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.SessionBoard;

import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class MilestoneLinkedItemView {

    public String id;
    public String type;
    public String title;
    public String kendisKey;
    public String jiraKey;
    public String jiraId;
    public String jiraURL;
    public String jiraIssueTypeId;
    public String tfsId;
    public String tfsURL;
    public String tfsItemTypeIcon;
    public String externalReferenceURL;
    public Double storyPoints;
    public DragDropItemView.StatusView status;
    public List<DragDropItemView.TeamContainerView> teamContainers;
    public List<SessionBoardView> sessionBoards;
    public List<MilestoneLinkedItemView> subItems;

    /**
     * Caps the mutual recursion. Items are converted at depths 0 through 25, and an item at depth
     * 25 gets subItems null because fromAll is then called with 26. The cap also ends recursion if
     * sub-item links loop back on themselves.
     */
    private static final int MAX_SUBITEM_DEPTH = 25;

    public static MilestoneLinkedItemView from(Item i) {
        return from(i, 0);
    }

    private static MilestoneLinkedItemView from(Item i, int depth) {
        if (i == null || depth > MAX_SUBITEM_DEPTH)
            return null;

        MilestoneLinkedItemView v = new MilestoneLinkedItemView();
        v.id = i.getId();
        v.type = i.getType();
        v.title = i.getTitle();
        v.kendisKey = i.getKendisKey();
        v.jiraKey = i.getJiraKey();
        v.jiraId = i.getJiraId();
        v.jiraURL = i.getJiraURL();
        v.jiraIssueTypeId = i.getJiraIssueTypeId();
        v.tfsId = i.getTfsId();
        v.tfsURL = i.getTfsURL();
        v.tfsItemTypeIcon = i.getTfsItemTypeIcon();
        v.externalReferenceURL = i.getExternalReferenceURL();
        v.storyPoints = i.getStoryPoints();
        v.status = DragDropItemView.StatusView.from(i.getStatus());
        v.teamContainers = DragDropItemView.TeamContainerView.fromAll(i.getTeamContainers());
        v.sessionBoards = SessionBoardView.fromAll(i.getSessionBoards());
        v.subItems = fromAll(i.getSubItems(), depth + 1);
        return v;
    }

    public static List<MilestoneLinkedItemView> fromAll(List<Item> items) {
        return fromAll(items, 0);
    }

    /**
     * A null list gives null and an empty list gives an empty list, so the JSON shows either no
     * field or []. Null elements become null entries, because from returns null for them.
     */
    private static List<MilestoneLinkedItemView> fromAll(List<Item> items, int depth) {
        if (items == null || depth > MAX_SUBITEM_DEPTH)
            return null;

        List<MilestoneLinkedItemView> out = new ArrayList<>(items.size());
        for (Item it : items) {
            out.add(from(it, depth));
        }
        return out;
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SessionBoardView {
        public String id;
        public SessionRefView session;

        /**
         * Keeps only the board id and, when the board has a session, a SessionRefView holding just
         * the session id. Otherwise session stays null and is omitted.
         */
        public static SessionBoardView from(SessionBoard sb) {
            if (sb == null)
                return null;

            SessionBoardView v = new SessionBoardView();
            v.id = sb.getId();
            if (sb.getSession() != null) {
                v.session = new SessionRefView();
                v.session.id = sb.getSession().getId();
            }
            return v;
        }

        public static List<SessionBoardView> fromAll(List<SessionBoard> sbs) {
            if (sbs == null)
                return null;

            List<SessionBoardView> out = new ArrayList<>(sbs.size());
            for (SessionBoard sb : sbs) {
                out.add(from(sb));
            }
            return out;
        }
    }

    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class SessionRefView {
        public String id;
    }
}
