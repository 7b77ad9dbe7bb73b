package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Conversation;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TeamContainer;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AzureDevOpsExtensionServiceImpl implements AzureDevOpsExtensionService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AzureDevOpsExtensionServiceImpl.class);

    /**
     * Key for missingItems. Two keys are equal only when both dependencyId and tfsKey match.
     * Either field may be null, because equals and hashCode go through Objects.
     */
    private static class TfsItemKey {
        private final String dependencyId;
        private final String tfsKey;

        public TfsItemKey(String dependencyId, String tfsKey) {
            this.dependencyId = dependencyId;
            this.tfsKey = tfsKey;
        }

        public String getDependencyId() {
            return dependencyId;
        }

        public String getTfsKey() {
            return tfsKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            TfsItemKey that = (TfsItemKey) o;
            return Objects.equals(dependencyId, that.dependencyId) &&
                   Objects.equals(tfsKey, that.tfsKey);
        }

        @Override
        public int hashCode() {
            return Objects.hash(dependencyId, tfsKey);
        }

        @Override
        public String toString() {
            return "TfsItemKey{" +
                    "dependencyId='" + dependencyId + '\'' +
                    ", tfsKey='" + tfsKey + '\'' +
                    '}';
        }
    }

    private Map<String, Object> findBoardDataBySessionBoardId(Map<String, Object> boardWithDependenciesMap,
                                                            String sessionBoardId,
                                                            String solutionBoardId) {
        // Boards are looked up as "solutionBoardId::sessionBoardId". A null solution board id
        // becomes the text "null" in this key, so only the fallback below can then find the board.
        String compositeKey = solutionBoardId + "::" + sessionBoardId;
        LOGGER.debug("Looking for board data with composite key: {}", compositeKey);
        @SuppressWarnings("unchecked")
        Map<String, Object> boardData = (Map<String, Object>) boardWithDependenciesMap.get(compositeKey);
        if (boardData != null) {
            LOGGER.debug("Found board data with exact composite key match");
            return boardData;
        }

        // Fall back to any key ending with the session board id
        LOGGER.debug("Exact match not found, searching for session board ID: {}", sessionBoardId);
        // If several solution boards carry the same session board id, the first matching entry in
        // the map's iteration order is returned. With a HashMap that order is not defined, so the
        // board chosen may differ between runs.
        for (Map.Entry<String, Object> entry : boardWithDependenciesMap.entrySet()) {
            String key = entry.getKey();
            // The "::" separator keeps id "12" from matching a key that ends in "::112".
            if (key.endsWith("::" + sessionBoardId)) {
                LOGGER.debug("Found board data with fallback match using key: {}", key);
                @SuppressWarnings("unchecked")
                Map<String, Object> fallbackBoardData = (Map<String, Object>) entry.getValue();
                return fallbackBoardData;
            }
        }

        LOGGER.debug("No board data found for session board ID: {} and solution board ID: {}", 
                sessionBoardId, solutionBoardId);
        // Callers get null when both the exact and the suffix lookup miss.
        return null;
    }

    private Map<String, Object> buildBoardWithDependenciesMap(
            Map<BoardKey, Map<String, Object>> boardWithItemMap,
            Map<String, Date> itemWithDatesMap,
            Set<String> dependentItemIds,
            Set<String> containerIds,
            Map<TfsItemKey, Object> missingItems,
            String tenant,
            Map<String, ItemLink> itemLinkMap,
            Map<String, ItemJiraDependency> itemJiraDependencyMap,
            Map<String, TeamContainer> teamContainerMap,
            Map<String, SessionBoard> sessionBoardMap,
            Set<String> teamContainerIds,
            Map<String, Object> boardWithLinkTypesMap,
            Set<String> sessionBoardIds,
            Map<String, Object> almDependenciesMap,
            Map<String, Conversation> conversationMap) throws Exception {

        LOGGER.debug("Building board with dependencies map for {} board keys", boardWithItemMap.size());
        // Timings only feed the debug log below.
        long startTime = System.currentTimeMillis();

        // Entries are keyed by boardKey.toString(). Two board keys with the same string form
        // overwrite each other, and the last one processed wins.
        Map<String, Object> boardWithDependenciesMap = new HashMap<>();

        for (Map.Entry<BoardKey, Map<String, Object>> entry : boardWithItemMap.entrySet()) {
            BoardKey boardKey = entry.getKey();
            SessionBoard sessionBoard = boardKey.getSessionBoard();
            Map<String, Object> itemMap = entry.getValue();
            // Each entry must hold an "item", or getTfsId() below throws. The entry maps are
            // changed in place further down, which removes "item". A second run over the same
            // boardWithItemMap therefore fails here.
            Item item = (Item) itemMap.get("item");

            LOGGER.debug("Processing board key: {} for item: {}", boardKey.toString(), item.getTfsId());
            Map<String, Object> dependenciesMap = buildDependenciesForItem(
                    item,
                    sessionBoard,
                    itemWithDatesMap,
                    dependentItemIds,
                    containerIds,
                    missingItems,
                    tenant,
                    itemLinkMap,
                    itemJiraDependencyMap,
                    teamContainerMap,
                    sessionBoardMap,
                    teamContainerIds,
                    boardWithLinkTypesMap,
                    sessionBoardIds,
                    almDependenciesMap,
                    conversationMap
            );

            // Dependencies are built from the item before it is removed. The output map carries
            // dependencies and board details instead of the entity.
            itemMap.put("dependencies", dependenciesMap);
            itemMap.remove("item");

            // The board must have a session. A null session throws here.
            itemMap.put("boardTitle", sessionBoard.getSession().getTitle());
            itemMap.put("boardCreationDate", sessionBoard.getCreationDate());
            itemMap.put("boardCreatedOn", sessionBoard.getCreatedOn());

            boardWithDependenciesMap.put(boardKey.toString(), itemMap);
        }

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built board with dependencies map for {} boards in {} ms", 
                boardWithDependenciesMap.size(), (endTime - startTime));

        return boardWithDependenciesMap;
    }

    private Map<String, Object> buildDependenciesForItem(
            Item item,
            SessionBoard sessionBoard,
            Map<String, Date> itemWithDatesMap,
            Set<String> dependencyItems,
            Set<String> containerIds,
            Map<TfsItemKey, Object> missingItems,
            String tenant,
            Map<String, ItemLink> itemLinkMap,
            Map<String, ItemJiraDependency> itemJiraDependencyMap,
            Map<String, TeamContainer> teamContainerMap,
            Map<String, SessionBoard> sessionBoardMap,
            Set<String> teamContainerIds,
            Map<String, Object> boardWithLinkTypesMap,
            Set<String> sessionBoardIds,
            Map<String, Object> almDependenciesMap,
            Map<String, Conversation> conversationMap) throws Exception {

        LOGGER.debug("Building dependencies for item: {} on session board: {}", item.getTfsId(), sessionBoard.getId());
        long startTime = System.currentTimeMillis();

        Map<String, Object> itemDependenciesMap = new HashMap<>();

        // One set is shared by both passes. The Kendis pass runs first, so the ALM pass receives
        // the TFS keys it collected. Swapping the two calls changes what the ALM pass is given.
        Set<String> linkedTfsKeys = new HashSet<>();

        // Both passes write into the same itemDependenciesMap for this item.
        processKendisDependencies(
                item,
                itemDependenciesMap,
                dependencyItems,
                sessionBoard,
                linkedTfsKeys,
                containerIds,
                itemLinkMap,
                itemJiraDependencyMap,
                teamContainerMap,
                sessionBoardMap,
                tenant,
                teamContainerIds,
                boardWithLinkTypesMap,
                conversationMap
        );

        processAlmDependencies(
                item,
                sessionBoard,
                itemDependenciesMap,
                dependencyItems,
                linkedTfsKeys,
                missingItems,
                tenant,
                itemJiraDependencyMap,
                teamContainerMap,
                sessionBoardMap,
                teamContainerIds,
                containerIds,
                boardWithLinkTypesMap,
                sessionBoardIds,
                almDependenciesMap,
                conversationMap
        );

        long endTime = System.currentTimeMillis();
        LOGGER.debug("Built dependencies for item: {} in {} ms, found {} dependencies", 
                item.getTfsId(), (endTime - startTime), itemDependenciesMap.size());
        return itemDependenciesMap;
    }

}
