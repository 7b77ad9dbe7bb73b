/*
 * Board is a persistence entity holding identity text, a view type, display and timeline settings,
 * and references to lanes, a filter, a workspace and an objective view. The nested EnumBoardType
 * lists four view kinds and turns them into lookups, maps and lists for callers. Most fields have
 * plain getters and setters. Fields marked @DBRef are stored by Spring Data MongoDB as references
 * to other documents rather than embedded. The copy constructor builds a partial duplicate
 * carrying identity, text, type, archive and audit data plus copies of three collections.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class Board extends BaseEntity {
    private static final Logger LOGGER = LoggerFactory.getLogger(Board.class);
    private String key;
    private String name;
    private String description;

    public ObjectiveCustomView getObjectiveCustomView() {
        return objectiveCustomView;
    }

    public void setObjectiveCustomView(ObjectiveCustomView objectiveCustomView) {
        this.objectiveCustomView = objectiveCustomView;
    }

    /**
     * Each constant carries a numeric code, a two-letter prefix, a value string equal to its
     * constant name, and a narrative; the static lookups below match on code or on value.
     */
    public enum EnumBoardType {
        KANBAN(0, "KB", "KANBAN", "Kanban board"),
        TIMELINE(1, "TL", "TIMELINE", "Timeline view"),
        ROADMAP(2, "RD", "ROADMAP", "Roadmap view"),
        OKR_ROADMAP(3, "OR", "OKR_ROADMAP", "OKR Roadmap view");

        private String prefix;
        private Integer code;
        private String value;
        private String narrative;

        /**
         * Arguments arrive as code, prefix, value, narrative, which differs from the field
         * declaration order, so KANBAN(0, "KB", ...) gets code 0 and prefix KB.
         */
        private EnumBoardType(Integer code, String prefix, String val, String narrative) {
            this.prefix = prefix;
            this.code = code;
            this.value = val;
            this.narrative = narrative;
        }

        /**
         * Linear scan over the four constants that returns null both for an unmatched code and for
         * a null argument, because Integer.equals(null) is false; for example 2 yields ROADMAP and
         * 7 yields null.
         */
        public static EnumBoardType getEnumByCode(Integer code) {
            for (EnumBoardType en : EnumBoardType.values()) {
                if (en.getCode().equals(code))
                    return en;
            }
            return null;
        }

        /**
         * Exact, case-sensitive match, so "ROADMAP" yields ROADMAP while "roadmap" or null yields
         * null.
         */
        public static EnumBoardType getEnumByValue(String value) {
            for (EnumBoardType en : EnumBoardType.values()) {
                if (en.getValue().equals(value))
                    return en;
            }
            return null;
        }

        /**
         * Builds a fresh four-entry map on each call, turning the code into text; for TIMELINE
         * that is code "1", value "TIMELINE", prefix "TL", narrative "Timeline view".
         */
        public Map<String, String> getMap() {
            Map<String, String> mapObj = new HashMap<>();
            mapObj.put("code", this.getCode().toString());
            mapObj.put("value", this.getValue());
            mapObj.put("prefix", this.getPrefix());
            mapObj.put("narrative", this.getNarrative());
            return mapObj;
        }

        /**
         * Keys are the constant names from name(), each mapped to that constant's getMap() result;
         * iteration order of the HashMap is not declaration order.
         */
        public static Map<String, Object> getAllValuesMap() {
            Map<String, Object> allVauesMap = new HashMap<String, Object>();
            for (EnumBoardType en : EnumBoardType.values()) {
                allVauesMap.put(en.name(), en.getMap());
            }
            return allVauesMap;
        }

        /**
         * Returns a new mutable list in declaration order, so callers may change it without
         * affecting the enum.
         */
        public static List<EnumBoardType> getAllEnumList() {
            List<EnumBoardType> enumList = new ArrayList<EnumBoardType>();
            for (EnumBoardType en : EnumBoardType.values()) {
                enumList.add(en);
            }
            return enumList;
        }

        /**
         * Same order as getAllEnumList, but each element is the getMap() form of a constant.
         */
        public static List<Object> getAllValuesList() {
            List<Object> enumList = new ArrayList<Object>();
            for (EnumBoardType en : EnumBoardType.values()) {
                enumList.add(en.getMap());
            }
            return enumList;

        }

        /**
         * Collects each constant's value string rather than its numeric code, giving KANBAN,
         * TIMELINE, ROADMAP, OKR_ROADMAP in declaration order.
         */
        public static List<String> getAllCodesList() {
            List<String> enumList = new ArrayList<String>();
            for (EnumBoardType en : EnumBoardType.values()) {
                enumList.add(en.getValue());
            }
            return enumList;

        }

        public String getPrefix() {
            return prefix;
        }

        public void setPrefix(String prefix) {
            this.prefix = prefix;
        }

        public Integer getCode() {
            return code;
        }

        public void setCode(Integer code) {
            this.code = code;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public String getNarrative() {
            return narrative;
        }

        public void setNarrative(String narrative) {
            this.narrative = narrative;
        }
    }

    /**
     * Kept as text, defaulting to the string form of Item.FEATURE.
     */
    private String itemType = Item.FEATURE.toString();
    private Boolean hasSwimLanes = false;
    /**
     * Defaults to the text KANBAN, since an enum's toString returns the constant name and
     * EnumBoardType does not override it; getEnumByValue can turn this string back into the
     * constant.
     */
    private String viewType = EnumBoardType.KANBAN.toString();
    private Integer level;
    private Boolean enableMapping;
    private BoardConfiguration configurations;
    private String backlogColumnTitle;
    @DBRef
    private FilterCriteria filterCriteria;
    /**
     * Separate from viewType and given no default, so it stays null until set.
     */
    private String boardType;
    @DBRef
    private List<Lane> lanes;
    @DBRef
    private WorkSpace workSpace;
    @DBRef
    private ObjectiveCustomView objectiveCustomView;
    /**
     * These id lists start empty rather than null, so code can add to them on a fresh board
     * without a null check.
     */
    private List<String> linkedBacklogItems = new ArrayList<>();
    private List<String> plannedItems = new ArrayList<>();
    private List<String> timelineVisiblePiBoards = new ArrayList<>();
    /**
     * Timeline and date settings are integer modes that start at 0 on a new board.
     */
    private Integer timelineBarMode = 0;
    private Integer timelineUnplannedItemsMode = 0;
    private Integer timelineIterationDate = 0;
    private Integer timelineDatePreferences = 0;
    private List<String> timelineColumns = new ArrayList<>();
    private List<String> kanbanMappingOrder = new ArrayList<>();
    private Integer iterationPathDates = 0;
    private Integer datePreference = 0;
    private boolean defaultOkrRoadmap = false;
    /**
     * Has no access modifier, so classes in the same package can reach the map directly as well as
     * through its getter and setter.
     */
    Map<String, RoadmapSection> roadmapSectionMap = new HashMap<>();

    public Board() {
        super();
    }

    public Board(String id) {
        super(id);
    }

    /**
     * Copies id, key, name, description, itemType, the archive flag and createdOn; every other
     * field keeps its declared default, so the copy has a KANBAN view type, null lanes and
     * workspace, and empty timeline lists.
     */
    public Board(final Board copyBoard) {
        super();
        this.id = copyBoard.id;
        this.description = copyBoard.description;
        this.key = copyBoard.key;
        this.name = copyBoard.name;
        this.itemType = copyBoard.itemType;
        this.setArchive(copyBoard.isArchive());
        this.createdOn = copyBoard.createdOn;
        // Each collection is copied into a new container only when PropertyValidator.isValid
        // accepts the source, else the default stays; the copies are shallow, so the new map holds
        // the same RoadmapSection objects as the source board.
        if (PropertyValidator.isValid(copyBoard.linkedBacklogItems))
            this.linkedBacklogItems = new ArrayList<>(copyBoard.linkedBacklogItems);
        if (PropertyValidator.isValid(copyBoard.lastUpdate))
            this.lastUpdate = new HashMap<>(copyBoard.lastUpdate);
        if (PropertyValidator.isValid(copyBoard.roadmapSectionMap))
            this.roadmapSectionMap = new HashMap<>(copyBoard.roadmapSectionMap);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public WorkSpace getWorkSpace() {
        return workSpace;
    }

    public void setWorkSpace(WorkSpace workSpace) {
        this.workSpace = workSpace;
    }

    public List<Lane> getLanes() {
        return lanes;
    }

    public void setLanes(List<Lane> lanes) {
        this.lanes = lanes;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getItemType() {
        return itemType;
    }

    public void setItemType(String itemType) {
        this.itemType = itemType;
    }

    public Boolean getHasSwimLanes() {
        return hasSwimLanes;
    }

    public void setHasSwimLanes(Boolean hasSwimLanes) {
        this.hasSwimLanes = hasSwimLanes;
    }

    public String getBoardType() {
        return boardType;
    }

    public void setBoardType(String boardType) {
        this.boardType = boardType;
    }

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public String getViewType() {
        return viewType;
    }

    public void setViewType(String viewType) {
        this.viewType = viewType;
    }

    public FilterCriteria getFilterCriteria() {
        return filterCriteria;
    }

    public void setFilterCriteria(FilterCriteria filterCriteria) {
        this.filterCriteria = filterCriteria;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public BoardConfiguration getConfigurations() {
        return configurations;
    }

    public void setConfigurations(BoardConfiguration configurations) {
        this.configurations = configurations;
    }

    public List<String> getLinkedBacklogItems() {
        return linkedBacklogItems;
    }

    public void setLinkedBacklogItems(List<String> linkedBacklogItems) {
        this.linkedBacklogItems = linkedBacklogItems;
    }

    public List<String> getPlannedItems() {
        return plannedItems;
    }

    public void setPlannedItems(List<String> plannedItems) {
        this.plannedItems = plannedItems;
    }

    public Boolean getEnableMapping() {
        return enableMapping;
    }

    public void setEnableMapping(Boolean enableMapping) {
        this.enableMapping = enableMapping;
    }

    public List<String> getTimelineVisiblePiBoards() {
        return timelineVisiblePiBoards;
    }

    public void setTimelineVisiblePiBoards(List<String> timelineVisiblePiBoards) {
        this.timelineVisiblePiBoards = timelineVisiblePiBoards;
    }

    public Integer getTimelineBarMode() {
        return timelineBarMode;
    }

    public void setTimelineBarMode(Integer timelineBarMode) {
        this.timelineBarMode = timelineBarMode;
    }

    public Integer getTimelineUnplannedItemsMode() {
        return timelineUnplannedItemsMode;
    }

    public void setTimelineUnplannedItemsMode(Integer timelineUnplannedItemsMode) {
        this.timelineUnplannedItemsMode = timelineUnplannedItemsMode;
    }

    public List<String> getTimelineColumns() {
        return timelineColumns;
    }

    public void setTimelineColumns(List<String> timelineColumns) {
        this.timelineColumns = timelineColumns;
    }

    public String getBacklogColumnTitle() {
        return backlogColumnTitle;
    }

    public void setBacklogColumnTitle(String backlogColumnTitle) {
        this.backlogColumnTitle = backlogColumnTitle;
    }

    public List<String> getKanbanMappingOrder() {
        return kanbanMappingOrder;
    }

    public void setKanbanMappingOrder(List<String> kanbanMappingOrder) {
        this.kanbanMappingOrder = kanbanMappingOrder;
    }

    public Integer getDatePreference() {
        return datePreference;
    }

    public void setDatePreference(Integer datePreference) {
        this.datePreference = datePreference;
    }

    public Integer getIterationPathDates() {
        return iterationPathDates;
    }

    public void setIterationPathDates(Integer iterationPathDates) {
        this.iterationPathDates = iterationPathDates;
    }

    public Integer getTimelineIterationDate() {
        return timelineIterationDate;
    }

    public void setTimelineIterationDate(Integer timelineIterationDate) {
        this.timelineIterationDate = timelineIterationDate;
    }

    public Integer getTimelineDatePreferences() {
        return timelineDatePreferences;
    }

    public void setTimelineDatePreferences(Integer timelineDatePreferences) {
        this.timelineDatePreferences = timelineDatePreferences;
    }

    public boolean isDefaultOkrRoadmap() {
        return defaultOkrRoadmap;
    }

    public void setDefaultOkrRoadmap(boolean defaultOkrRoadmap) {
        this.defaultOkrRoadmap = defaultOkrRoadmap;
    }

    public Map<String, RoadmapSection> getRoadmapSectionMap() {
        return roadmapSectionMap;
    }

    public void setRoadmapSectionMap(Map<String, RoadmapSection> roadmapSectionMap) {
        this.roadmapSectionMap = roadmapSectionMap;
    }
}
