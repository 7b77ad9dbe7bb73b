/*
 * Contract for loading objective and OKR data in bulk across several sessions, with results
 * grouped in maps keyed by String ids.
 */
package com.bradevan.safe.persistence.repository;

import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.vos.ObjectiveServiceVO;

import java.util.List;
import java.util.Map;

public interface ObjectiveServiceDAO {
    /**
     * Eight link type codes from EnumKendis, covering the ART and session objective links and the
     * parent and child links of groups, objectives and OKRs; as an interface field it is
     * implicitly public, static and final.
     */
    public static final String[] defaultLinkTypeCodes = {EnumKendis.ART_LINK_OBJECTIVE.getCode(), EnumKendis.SESSION_LINK_OBJECTIVE.getCode(), EnumKendis.PARENT_GROUP_OBJECTIVE.getCode(), EnumKendis.CHILD_GROUP_OBJECTIVE.getCode(), EnumKendis.PARENT_OBJECTIVE.getCode(), EnumKendis.CHILD_OBJECTIVE.getCode(), EnumKendis.PARENT_OKR.getCode(), EnumKendis.CHILD_OKR.getCode()};

    /**
     * Returns void, so its results can reach the caller only through the three maps passed in.
     */
    void loadBaseItemLinksBySessionIdInAndType(final List<String> sessionIds, Map<String, List<BaseItemLink>> objectiveAndOkrBaseItemLinksAgainstSessionId, Map<String, List<BaseItemLink>> baseItemLinksAgainstSessionIdMapToPreserveBaseItemLinkOrder, Map<String, Map<String, BaseItemLink>> allBaseItemLinksAgainstSessionIdAndBaseItemLinkId);

    Map<String, List<BaseItem>> findObjectiveGroupListForSessionByBaseItemLinks(final Map<String, List<BaseItemLink>> baseItemLinksBySession);

    Map<String, List<BaseItem>> loadBaseItemsForAllSessions(List<ObjectiveServiceVO> objectiveServices, final boolean isOkrData);

    Map<String, List<Session>> findSessionsByBaseItemLinksOfAllSessions(List<ObjectiveServiceVO> objectiveServices);

    /**
     * Restricted to the given tenant, with the boards returned in a map rather than a list.
     */
    Map<String, SessionBoard> findSessionBoardsMapByIdIn(List<String> sessionBoardIds, String tenant);
}
