/*
 * Holds the stored settings of one board: its identity and item type, kanban data such as lanes,
 * swim lanes, mapping order and participants, timeline display modes, milestone and end-date icon
 * styling for PI, feature, objective and key-result rows, and roadmap sections. The fields are
 * plain state, read and written through getters and setters. Filter criteria, lanes, workspace and
 * objective custom view are linked through Spring Data MongoDB @DBRef. The nested EnumBoardType
 * lists the view kinds and builds string maps of them. The copy constructor copies only identity,
 * text fields and a few collections.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.bradevan.safe.persistence.entity.roadmap.RoadmapSection;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class Board extends BaseEntity {

    private static final Logger LOGGER = LoggerFactory.getLogger(Board.class);
    
    
    /**
     * Each constant carries a numeric code, a two-letter prefix, a value equal to its constant
     * name, and a display narrative. The constructor takes them in the order code, prefix, value,
     * narrative, so TIMELINE(1, "TL", ...) gets code 1 and prefix "TL".
     */
    public enum EnumBoardType {
        KANBAN(0, "KB", "KANBAN", "Kanban board" ),
        TIMELINE(1, "TL", "TIMELINE", "Timeline view" ),
        ROADMAP(2, "RD", "ROADMAP", "Roadmap view" ),
        OKR_ROADMAP(3, "OR", "OKR_ROADMAP", "OKR Roadmap view" );
        
        private String prefix;
        private Integer code;
        private String value;
        private String narrative;
        
        EnumBoardType(Integer code, String prefix, String value, String narrative) {
            this.prefix = prefix;
            this.code = code;
            this.value = value;
            this.narrative = narrative;
        }
        
        /**
         * Scans the four constants in turn and compares codes with Integer.equals, so
         * getEnumByCode(2) returns ROADMAP. An unknown code such as 7, or null, matches nothing
         * and yields null, so callers must check the result.
         */
        public static EnumBoardType getEnumByCode(Integer code) {
            for (EnumBoardType enumItem : EnumBoardType.values()) {
                if (enumItem.getCode().equals(code)) {
                    return enumItem;
                }
            }
            return null;            
        }
        
        /**
         * The match is case-sensitive: "ROADMAP" returns ROADMAP, but "roadmap" or null returns
         * null. Because value equals the constant name, a string stored from
         * EnumBoardType.X.toString() resolves here.
         */
        public static EnumBoardType getEnumByValue(String value) {
            for (EnumBoardType enumItem : EnumBoardType.values()) {
                if (enumItem.getValue().equals(value)) {
                    return enumItem;
                }
            }
            return null;            
        } 
        
        /**
         * Builds a fresh map of the four attributes as strings, with code converted through
         * toString. For example, ROADMAP gives code "2", value "ROADMAP", prefix "RD" and
         * narrative "Roadmap view". A null code would make toString throw.
         */
        public Map<String, String> getMap(){
            Map<String, String> map = new HashMap<>();
            map.put("code", this.getCode().toString());
            map.put("value", this.getValue());
            map.put("prefix", this.getPrefix());
            map.put("narrative", this.getNarrative());
            return map;
        }
        
        /**
         * Keys each constant's getMap by its name(), giving four entries such as "OKR_ROADMAP"
         * mapped to its attribute map. HashMap keeps no iteration order.
         */
        public static Map<String, Object> getAllValuesMap(){
            Map<String, Object> map = new HashMap<String, Object>();
            for (EnumBoardType enumItem : EnumBoardType.values()) {
                map.put(enumItem.name(), enumItem.getMap());
            }
            return map;
        }
        
        /**
         * Returns a new mutable list in declaration order: KANBAN, TIMELINE, ROADMAP, OKR_ROADMAP.
         * Adding to or removing from it leaves the enum untouched.
         */
        public static List<EnumBoardType> getAllEnumList(){
        	List<EnumBoardType> list = new ArrayList<>();
            for (EnumBoardType enumItem : EnumBoardType.values()) {
                list.add(enumItem);
            }
            return list;
        }
        
        /**
         * Uses the same order as getAllEnumList, but each element is that constant's getMap, so
         * element 0 holds code "0".
         */
        public static List<Object> getAllValuesList(){
        	List<Object> list = new ArrayList<>();
            for (EnumBoardType enumItem : EnumBoardType.values()) {
                list.add(enumItem.getMap());
            }
            return list;
        }
        
        /**
         * Collects getValue, not getCode, so the result is the strings "KANBAN", "TIMELINE",
         * "ROADMAP", "OKR_ROADMAP" rather than numbers.
         */
        public static List<String> getAllCodesList(){
        	List<String> list = new ArrayList<>();
            for (EnumBoardType enumItem : EnumBoardType.values()) {
                list.add(enumItem.getValue());
            }
            return list;
        }
        
        public String getPrefix() {
            return prefix;
        }
        
        /**
         * Enum constants are single shared instances. This setter and the three below it therefore
         * change the attribute for every user of the constant in the JVM, and also change what the
         * lookups and map builders return.
         */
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
    
	private String key;
	private String name;
	private String description;

	/**
	 * configurations pertaining to KANBAN based boards will be stored here in an internal json
	 */
	private BoardConfiguration configurations;
	
	/**
	 * the type of item shown on the board
	 */
	private String itemType = Item.FEATURE.toString();
	
	// Board config
	private Boolean hasSwimLanes = false;
	/**
	 * Holds an EnumBoardType name. The default is "KANBAN" because the enum does not override
	 * toString, which therefore returns the constant name; that string equals KANBAN's value, so
	 * getEnumByValue resolves it.
	 */
	private String viewType = EnumBoardType.KANBAN.toString();
	private String backlogColumnTitle;
	@DBRef
	private FilterCriteria filterCriteria;
	// Board Level
	private String boardType;
	private Integer level;
	
	// Board data structure
	@DBRef
	private List<Lane> lanes;
	/**
	 * This field has no initializer, so it is null, not false, until set. Code that unboxes it
	 * must handle null.
	 */
	private Boolean enableMapping;
	/**
	 * Both lists start empty, so on a new board their getters return an empty list rather than
	 * null until a setter replaces them.
	 */
	private List<String> linkedBacklogItems = new ArrayList<String>();
	private List<String> plannedItems = new ArrayList<String>();
	// to contain selected PI boards as visible in timeline view
	private List<String> timelineVisiblePiBoards = new ArrayList<String>();
	// relationship mode for timeline view
	private Integer timelineBarMode = 1;
		
	// whether to fetch backlog items; by default do NOT add associated items
	private Integer timelineUnplannedItemsMode = 0;
	/**
	 * Defaults to 0, like timelineUnplannedItemsMode. Any other integer is stored without a check.
	 */
	private Integer timelineUndatedChildrenMode = 0;
	
	// kanban mapping order
	private List<String> kanbanMappingOrder = new ArrayList<String>();
	
	// timeline view actual dates mode; by default hide actual dates (iteration dates)
	private Integer iterationPathDates = 0;
	/**
	 * This field and the two below it are integer modes that default to 0. No range check is
	 * applied anywhere in this class.
	 */
	private Integer datePreference = 0;
	private Integer timelineIterationDate = 0;
	private Integer timelineDatePreferences = 0;
	private Boolean timelineShowBarLabels = true; // show bar labels by default
	
	// columns to be displayed in the data table timeline view
	private List<String> timelineColumns = new ArrayList<String>();
	
	//Milestone row configuration
	private Integer showMilestoneRow = 1; // 1=ON (always on), 0=OFF
	private Integer milestoneLabelMode = 2; // 1=Never, 2=Hover (default), 3=Always
	private Integer endDateOnly = 0; // 0=show start, 1=end-date only, -1=start-date only
	
	//PI end-date icon settings (row 1, PI level)
	private String endDateIcon = "circle";         // default: circle
	private Integer endDateIconSize = 20;           // default: 20 px
	private String endDateIconColor = "#26baa1";    // default: teal (Feature color)
	
	//PI end-date icon settings (row 2, Feature level, children of PIs)
	private String endDateIconChild = "circle";         // default: circle
	/**
	 * The child row repeats the PI row's circle shape and 20 px size and differs only in colour.
	 */
	private Integer endDateIconSizeChild = 20;           // default: 20 px
	private String endDateIconColorChild = "#9C27B0";    // default: purple (Epic/child color)
	
	//Aligns modes with existing roadmap 
	private String sectionLayout = "horizontal";
	
	//OKR row configuration (Objective + KR rows for OKR roadmaps)
	
	//Per-level end-date settings — same structure as the PI/Feature levels above.
	private String okrEndDateIconObj = "diamond";
	/**
	 * The objective row differs from the PI row in shape and colour, using a diamond and its own
	 * colour string, but keeps the 20 px size.
	 */
	private Integer okrEndDateIconSizeObj = 20;
	private String okrEndDateIconColorObj = "#3792C9";
	/**
	 * Uses the encoding of endDateOnly. Key-result rows default to -1, start-date only, while PI
	 * rows default to 0.
	 */
	private Integer krEndDateOnly = -1;   // -1 = start-date only
	/**
	 * The key-result icon defaults are the same as the PI child row: circle, 20 px, and the same
	 * colour string as endDateIconColorChild.
	 */
	private String okrEndDateIconKr = "circle";
	private Integer okrEndDateIconSizeKr = 20;
	private String okrEndDateIconColorKr = "#9C27B0";
	
	// 1 = auto colour (each group independent), 0 = single colour
	private Integer okrUseGroupColors = 1;
	
	// 1 = nest undated items under their parent; 0 = hide them
	private Integer nestUndatedChildren = 1;
	
	//one roadmap folder can be set per view to default view
	private boolean defaultOkrRoadmap = false;
	/**
	 * Plain string defaulting to lowercase "roadmap". Under getEnumByValue's case-sensitive
	 * compare, it matches no EnumBoardType value.
	 */
	private String defaultOkrView = "roadmap";
	
	//this will contain roadmap section details
    Map<String, RoadmapSection> roadmapSectionMap = new HashMap<>();
    
    // Participants for permission-based access
    private List<String> kanbanParticipantUserIds = new ArrayList<>();

    // Group this kanban board is linked to
    private String kanbanGroupId;

    // Whether the kanban starts without locally filtered items
    private Boolean kanbanStartEmpty;

    // Tracks when the board last had participant activity
    @JsonIgnore
    private Date kanbanLastActivityOn;
    @JsonIgnore
    private String kanbanLastActivityBy; // userId of who caused the update
    
    public Board() {
		
	}
	
	/**
	 * Passes the id to BaseEntity; every other field keeps the same defaults as with the no-arg
	 * constructor.
	 */
	public Board(String id) {
		super(id);
	}

	/**
	 * Copies id, description, key, name, itemType, the archive flag and createdOn. Every other
	 * field, such as viewType, lanes, workSpace, plannedItems and the icon settings, keeps its
	 * default, so the result is not a full clone.
	 */
	public Board(Board param) {
		this.id = param.id;
		this.description = param.description;
		this.key = param.key;
		this.name = param.name;
		this.itemType = param.itemType;
		this.setArchive(param.isArchive());
		this.createdOn = param.createdOn;		
		
		// A collection is copied into a new container only when PropertyValidator.isValid accepts
		// the source; otherwise the copy keeps its own empty default. The copy is shallow: it
		// holds the same strings and the same RoadmapSection objects. Adding or removing entries
		// on one board does not affect the other.
		if (PropertyValidator.isValid(param.linkedBacklogItems)) {
		    this.linkedBacklogItems = new ArrayList<>(param.linkedBacklogItems);
		}
		
		// lastUpdate is inherited from BaseEntity. When the check fails, the copy keeps whatever
		// value BaseEntity's constructor gave it.
		if (PropertyValidator.isValid(param.lastUpdate)) {
            this.lastUpdate = new HashMap<>(param.lastUpdate);
        }
		
		if (PropertyValidator.isValid(param.roadmapSectionMap)) {
		    this.roadmapSectionMap = new HashMap<>(param.roadmapSectionMap);
		}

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

    /**
     * Returns the stored list itself, as the other collection getters do, so changes made by the
     * caller alter this board directly.
     */
    public List<Lane> getLanes() {
        return lanes;
    }

    /**
     * Stores the caller's list without copying, so the caller and the board share it. Passing null
     * makes getLanes return null.
     */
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

	/**
	 * Declared after the accessors that use it; Java resolves field references inside methods
	 * regardless of declaration order.
	 */
	@DBRef
	private WorkSpace workSpace;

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

	/**
	 * Replacing the list with null discards the empty-list default, so a later
	 * getLinkedBacklogItems().add(...) would throw NullPointerException.
	 */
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

	/**
	 * Returns 1 by default, unlike the other timeline modes, which start at 0.
	 */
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
	
	public Integer getTimelineUndatedChildrenMode() {
		return timelineUndatedChildrenMode;
	}

	public void setTimelineUndatedChildrenMode(Integer timelineUndatedChildrenMode) {
		this.timelineUndatedChildrenMode = timelineUndatedChildrenMode;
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

	/**
	 * Returns the stored value unchanged. The 1/0 meaning noted on the field is not enforced, so
	 * other integers and null pass through.
	 */
	public Integer getShowMilestoneRow() {
		return showMilestoneRow;
	}

	public void setShowMilestoneRow(Integer showMilestoneRow) {
		this.showMilestoneRow = showMilestoneRow;
	}

	public Integer getMilestoneLabelMode() {
		return milestoneLabelMode;
	}

	public void setMilestoneLabelMode(Integer milestoneLabelMode) {
		this.milestoneLabelMode = milestoneLabelMode;
	}

	public Integer getEndDateOnly() {
		return endDateOnly;
	}

	public void setEndDateOnly(Integer endDateOnly) {
		this.endDateOnly = endDateOnly;
	}

	public Integer getKrEndDateOnly() {
		return krEndDateOnly;
	}

	public void setKrEndDateOnly(Integer krEndDateOnly) {
		this.krEndDateOnly = krEndDateOnly;
	}
	
	public String getEndDateIcon() {
		return endDateIcon;
	}

	public void setEndDateIcon(String endDateIcon) {
		this.endDateIcon = endDateIcon;
	}

	public Integer getEndDateIconSize() {
		return endDateIconSize;
	}

	public void setEndDateIconSize(Integer endDateIconSize) {
		this.endDateIconSize = endDateIconSize;
	}

	public String getEndDateIconColor() {
		return endDateIconColor;
	}

	public void setEndDateIconColor(String endDateIconColor) {
		this.endDateIconColor = endDateIconColor;
	}

	public String getEndDateIconChild() {
		return endDateIconChild;
	}

	public void setEndDateIconChild(String endDateIconChild) {
		this.endDateIconChild = endDateIconChild;
	}

	public Integer getEndDateIconSizeChild() {
		return endDateIconSizeChild;
	}

	public void setEndDateIconSizeChild(Integer endDateIconSizeChild) {
		this.endDateIconSizeChild = endDateIconSizeChild;
	}

	public String getEndDateIconColorChild() {
		return endDateIconColorChild;
	}

	public void setEndDateIconColorChild(String endDateIconColorChild) {
		this.endDateIconColorChild = endDateIconColorChild;
	}
	
	/**
	 * Defaults to "horizontal"; the setter accepts any string.
	 */
	public String getSectionLayout() {
	    return sectionLayout;
	}

	public void setSectionLayout(String sectionLayout) {
		this.sectionLayout = sectionLayout;
	}

	public String getOkrEndDateIconObj() {
		return okrEndDateIconObj;
	}

	public void setOkrEndDateIconObj(String okrEndDateIconObj) {
		this.okrEndDateIconObj = okrEndDateIconObj;
	}

	public Integer getOkrEndDateIconSizeObj() {
		return okrEndDateIconSizeObj;
	}

	public void setOkrEndDateIconSizeObj(Integer okrEndDateIconSizeObj) {
		this.okrEndDateIconSizeObj = okrEndDateIconSizeObj;
	}

	public String getOkrEndDateIconColorObj() {
		return okrEndDateIconColorObj;
	}

	public void setOkrEndDateIconColorObj(String okrEndDateIconColorObj) {
		this.okrEndDateIconColorObj = okrEndDateIconColorObj;
	}

	public String getOkrEndDateIconKr() {
		return okrEndDateIconKr;
	}

	public void setOkrEndDateIconKr(String okrEndDateIconKr) {
		this.okrEndDateIconKr = okrEndDateIconKr;
	}

	public Integer getOkrEndDateIconSizeKr() {
		return okrEndDateIconSizeKr;
	}

	public void setOkrEndDateIconSizeKr(Integer okrEndDateIconSizeKr) {
		this.okrEndDateIconSizeKr = okrEndDateIconSizeKr;
	}

	public String getOkrEndDateIconColorKr() {
		return okrEndDateIconColorKr;
	}

	public void setOkrEndDateIconColorKr(String okrEndDateIconColorKr) {
		this.okrEndDateIconColorKr = okrEndDateIconColorKr;
	}

	/**
	 * The setter does not reject values other than 1 and 0, or null.
	 */
	public Integer getOkrUseGroupColors() {
		return okrUseGroupColors;
	}

	public void setOkrUseGroupColors(Integer okrUseGroupColors) {
		this.okrUseGroupColors = okrUseGroupColors;
	}

	public Integer getNestUndatedChildren() {
		return nestUndatedChildren;
	}

	public void setNestUndatedChildren(Integer nestUndatedChildren) {
		this.nestUndatedChildren = nestUndatedChildren;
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

	public Boolean getTimelineShowBarLabels() {
		return timelineShowBarLabels;
	}

	public void setTimelineShowBarLabels(Boolean timelineShowBarLabels) {
		this.timelineShowBarLabels = timelineShowBarLabels;
	}

	/**
	 * defaultOkrRoadmap is a primitive boolean, so it reads false rather than null when never set,
	 * unlike Boolean fields such as enableMapping.
	 */
	public boolean isDefaultOkrRoadmap() {
		return defaultOkrRoadmap;
	}

	public void setDefaultOkrRoadmap(boolean defaultOkrRoadmap) {
		this.defaultOkrRoadmap = defaultOkrRoadmap;
	}

	public String getDefaultOkrView() {
		return defaultOkrView;
	}

	public void setDefaultOkrView(String defaultOkrView) {
		this.defaultOkrView = defaultOkrView;
	}

	/**
	 * Map keyed by string, returned live; the copy constructor is the only place in this class
	 * that copies it.
	 */
	public Map<String, RoadmapSection> getRoadmapSectionMap() {
		return roadmapSectionMap;
	}

	public void setRoadmapSectionMap(Map<String, RoadmapSection> roadmapSectionMap) {
		this.roadmapSectionMap = roadmapSectionMap;
	}

	/**
	 * Starts as an empty list. The setter replaces it with the caller's own list, including null.
	 */
	public List<String> getKanbanParticipantUserIds() { return kanbanParticipantUserIds; }
	public void setKanbanParticipantUserIds(List<String> kanbanParticipantUserIds) { this.kanbanParticipantUserIds = kanbanParticipantUserIds; }

	public String getKanbanGroupId() { return kanbanGroupId; }
	public void setKanbanGroupId(String kanbanGroupId) { this.kanbanGroupId = kanbanGroupId; }

	/**
	 * kanbanStartEmpty has no initializer, so this returns null until a value is set.
	 */
	public Boolean getKanbanStartEmpty() { return kanbanStartEmpty; }
	public void setKanbanStartEmpty(Boolean kanbanStartEmpty) { this.kanbanStartEmpty = kanbanStartEmpty; }

	/**
	 * Date is mutable and is stored and returned by reference, so changing the returned Date
	 * changes this board's value.
	 */
	public Date getKanbanLastActivityOn() { return kanbanLastActivityOn; }
	public void setKanbanLastActivityOn(Date kanbanLastActivityOn) { this.kanbanLastActivityOn = kanbanLastActivityOn; }

	public String getKanbanLastActivityBy() { return kanbanLastActivityBy; }
	public void setKanbanLastActivityBy(String kanbanLastActivityBy) { this.kanbanLastActivityBy = kanbanLastActivityBy; }

	@DBRef
	private ObjectiveCustomView objectiveCustomView;

	public ObjectiveCustomView getObjectiveCustomView() {
		return objectiveCustomView;
	}

	public void setObjectiveCustomView(ObjectiveCustomView objectiveCustomView) {
		this.objectiveCustomView = objectiveCustomView;
	}

}
