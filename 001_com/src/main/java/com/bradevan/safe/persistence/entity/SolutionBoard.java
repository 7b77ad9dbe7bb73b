/*
 * Holds the stored settings of one board: labels and colours for its parent and child items,
 * feature switches, the session and project lists it spans, and links to its workspace, area,
 * score card, dependency workflow and risk registers. Fields marked @DBRef are saved as references
 * to their own MongoDB documents, while the @Transient ones live only on the object and are left
 * out of the stored document. copy merges an incoming board into this one field by field. The
 * getters and setters expose each value directly, handing out the same list and map instances the
 * entity holds.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.annotations.GenerateLog;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

@GenerateLog
public class SolutionBoard extends BaseEntity {

    private String title;

    private String prefix;
    
    private String prefixColor;

    /**
     * Kept as a free string, not as the Type enum below, so nothing in this class stops a value
     * other than SOLUTION or PORTFOLIO from being stored.
     */
    private String type;

    /**
     * Lists SOLUTION and PORTFOLIO; nothing in this class converts between this enum and the
     * String type field.
     */
    public static enum Type {
        SOLUTION, PORTFOLIO
    };

    /**
     * New boards start with these labels and flags. copy replaces the two labels only when the
     * incoming value passes PropertyValidator, and it never touches the two Boolean flags here or
     * wsjfEnabled.
     */
    private String parentItem = "Capability";
    private String childItem = "Feature";
    private Boolean okrEnabled = false;
    private Boolean uncommittedObjEnabled = true;
    private String parentItemColor;
    private String childItemColor;
    private String parentItemTextColor;
    private String childItemTextColor;
    private ArrayList<String> piSessions;
    private ArrayList<HashMap<String, String>> piBoards;
    private List<String> tfsProjects;
    private List<String> jiraProjects;
    private Boolean wsjfEnabled = false;

    private List<SolutionBoardWsjFAlmConfiguration> SolutionBoardWsjFAlmConfiguration;
    /**
     * Not written to the database by Spring Data, though copy still carries it across from another
     * board.
     */
    @Transient
    private List<SessionBoard> piSessionBoards;
    private List<ALMFilter> almFilters;
    @DBRef
    private WorkSpace workSpace;
    @DBRef
    private SolutionArea solutionArea;

    @DBRef
    private ScoreCard scoreCard;

    @DBRef
    private WorkFlow dependencyWorkFlow;

    private String lineArrowDirection;

    private ArrayList<SolutionAlmSettings> solutionAlmSettings;
    
    private String epicSchemeId;

    @DBRef
    private List<RiskRegister> riskRegisters;

    /**
     * Starts as an empty list rather than null, so a new board can be added to at once. The
     * unsaved flag below is set separately and is not derived from this list anywhere in this
     * class.
     */
    private List<String> favouriteForUsers = new ArrayList<>();

    /**
     * Not saved, so each loaded board starts with false here.
     */
    @Transient
    private boolean favouriteForCuurrentUser = false;
    public SolutionBoard() {
    }

    /**
     * Passes the id to BaseEntity and leaves every other field at its default.
     */
    public SolutionBoard(String id) {
        super(id);
    }

    /**
     * Overwrites each listed field only when PropertyValidator.isValid accepts the source value,
     * otherwise the current value is kept. The argument must not be null, since its fields are
     * read directly. Score card, solution area, dependency workflow, ALM settings, WSJF
     * configuration, risk registers, epic scheme id, line arrow direction and favourites are not
     * merged.
     */
    public void copy(SolutionBoard solutionBoard) {
        if (PropertyValidator.isValid(solutionBoard.title)) {
            this.title = solutionBoard.title;
        }
        if (PropertyValidator.isValid(solutionBoard.type)) {
            this.type = solutionBoard.type;
        }
        if (PropertyValidator.isValid(solutionBoard.prefix)) {
            this.prefix = solutionBoard.prefix;
        }
        if (PropertyValidator.isValid(solutionBoard.prefixColor)) {
            this.prefixColor = solutionBoard.prefixColor;
        }
        if (PropertyValidator.isValid(solutionBoard.parentItem)) {
            this.parentItem = solutionBoard.parentItem;
        }
        if (PropertyValidator.isValid(solutionBoard.parentItem)) {
            this.parentItem = solutionBoard.parentItem;
        }
        if (PropertyValidator.isValid(solutionBoard.childItem)) {
            this.childItem = solutionBoard.childItem;
        }
        if (PropertyValidator.isValid(solutionBoard.parentItemColor)) {
            this.parentItemColor = solutionBoard.parentItemColor;
        }
        if (PropertyValidator.isValid(solutionBoard.childItemColor)) {
            this.childItemColor = solutionBoard.childItemColor;
        }
        if (PropertyValidator.isValid(solutionBoard.parentItemTextColor)) {
            this.parentItemTextColor = solutionBoard.parentItemTextColor;
        }
        if (PropertyValidator.isValid(solutionBoard.childItemTextColor)) {
            this.childItemTextColor = solutionBoard.childItemTextColor;
        }
        // From here on, lists, maps and the workspace are assigned by reference, not copied, so
        // later changes made through either board's instance show up in both.
        if (PropertyValidator.isValid(solutionBoard.piSessions)) {
            this.piSessions = solutionBoard.piSessions;
        }
        if (PropertyValidator.isValid(solutionBoard.piBoards)) {
            this.piBoards = solutionBoard.piBoards;
        }
        if (PropertyValidator.isValid(solutionBoard.tfsProjects)) {
            this.tfsProjects = solutionBoard.tfsProjects;
        }
        if (PropertyValidator.isValid(solutionBoard.jiraProjects)) {
            this.jiraProjects = solutionBoard.jiraProjects;
        }
        // Copied even though it is @Transient, so it lasts only as long as this object and is gone
        // once the board is saved and reloaded.
        if (PropertyValidator.isValid(solutionBoard.piSessionBoards)) {
            this.piSessionBoards = solutionBoard.piSessionBoards;
        }
        if (PropertyValidator.isValid(solutionBoard.almFilters)) {
            this.almFilters = solutionBoard.almFilters;
        }
        // workSpace is the last field merged; the other @DBRef links and the remaining settings
        // stay as they were.
        if (PropertyValidator.isValid(solutionBoard.workSpace)) {
            this.workSpace = solutionBoard.workSpace;
        }
    }

    public String getTitle() {
        return this.title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public WorkSpace getWorkSpace() {
        return this.workSpace;
    }

    public void setWorkSpace(WorkSpace workSpace) {
        this.workSpace = workSpace;
    }

    /**
     * Getters like this return the held collection itself, so a caller that changes it changes the
     * entity.
     */
    public ArrayList<String> getPiSessions() {
        return this.piSessions;
    }

    public void setPiSessions(ArrayList<String> piSessions) {
        this.piSessions = piSessions;
    }

    public List<SessionBoard> getPiSessionBoards() {
        return this.piSessionBoards;
    }

    public void setPiSessionBoards(List<SessionBoard> piSessionsBoards) {
        this.piSessionBoards = piSessionsBoards;
    }

    public List<String> getTfsProjects() {
        return this.tfsProjects;
    }

    public void setTfsProjects(List<String> tfsProjects) {
        this.tfsProjects = tfsProjects;
    }

    public List<String> getJiraProjects() {
        return this.jiraProjects;
    }

    public void setJiraProjects(List<String> jiraProjects) {
        this.jiraProjects = jiraProjects;
    }

    public List<ALMFilter> getAlmFilters() {
        return this.almFilters;
    }

    public void setAlmFilters(List<ALMFilter> almFilters) {
        this.almFilters = almFilters;
    }

    public ArrayList<HashMap<String, String>> getPiBoards() {
        return this.piBoards;
    }

    public void setPiBoards(ArrayList<HashMap<String, String>> piBoards) {
        this.piBoards = piBoards;
    }

    public String getParentItem() {
        return this.parentItem;
    }

    public void setParentItem(String parentItem) {
        this.parentItem = parentItem;
    }

    public String getChildItem() {
        return this.childItem;
    }

    public void setChildItem(String childItem) {
        this.childItem = childItem;
    }

    public String getParentItemColor() {
        return this.parentItemColor;
    }

    public void setParentItemColor(String parentItemColor) {
        this.parentItemColor = parentItemColor;
    }

    public String getChildItemColor() {
        return this.childItemColor;
    }

    public void setChildItemColor(String childItemColor) {
        this.childItemColor = childItemColor;
    }

    public String getParentItemTextColor() {
        return this.parentItemTextColor;
    }

    public void setParentItemTextColor(String parentItemTextColor) {
        this.parentItemTextColor = parentItemTextColor;
    }

    public String getChildItemTextColor() {
        return this.childItemTextColor;
    }

    public void setChildItemTextColor(String childItemTextColor) {
        this.childItemTextColor = childItemTextColor;
    }

    public ArrayList<SolutionAlmSettings> getSolutionAlmSettings() {
        return this.solutionAlmSettings;
    }

    public void setSolutionAlmSettings(ArrayList<SolutionAlmSettings> solutionAlmSettings) {
        this.solutionAlmSettings = solutionAlmSettings;
    }

    /**
     * Boolean wrapper: the default is false, but after setWsjfEnabled(null) this returns null, and
     * unboxing that value would throw.
     */
    public Boolean getWsjfEnabled() {
        return this.wsjfEnabled;
    }

    public void setWsjfEnabled(Boolean wsjfEnabled) {
        this.wsjfEnabled = wsjfEnabled;
    }

    public List<SolutionBoardWsjFAlmConfiguration> getSolutionBoardWsjFAlmConfiguration() {
        return this.SolutionBoardWsjFAlmConfiguration;
    }

    public void setSolutionBoardWsjFAlmConfiguration(List<SolutionBoardWsjFAlmConfiguration> solutionBoardWsjFAlmConfiguration) {
        // The unqualified name is the field, which shadows the type of the same name in
        // expressions, so this sets the list.
        SolutionBoardWsjFAlmConfiguration = solutionBoardWsjFAlmConfiguration;
    }

    public ScoreCard getScoreCard() {
        return this.scoreCard;
    }

    public void setScoreCard(ScoreCard scoreCard) {
        this.scoreCard = scoreCard;
    }

    public String getEpicSchemeId() {
        return this.epicSchemeId;
    }

    public void setEpicSchemeId(String epicSchemeId) {
        this.epicSchemeId = epicSchemeId;
    }

    public WorkFlow getDependencyWorkFlow() {
        return this.dependencyWorkFlow;
    }

    public void setDependencyWorkFlow(WorkFlow dependencyWorkFlow) {
        this.dependencyWorkFlow = dependencyWorkFlow;
    }

    public Boolean getOkrEnabled() {
        return this.okrEnabled;
    }

    public void setOkrEnabled(Boolean okrEnabled) {
        this.okrEnabled = okrEnabled;
    }

    public Boolean getUncommittedObjEnabled() {
        return this.uncommittedObjEnabled;
    }

    public void setUncommittedObjEnabled(Boolean uncommittedObjEnabled) {
        this.uncommittedObjEnabled = uncommittedObjEnabled;
    }

    public String getLineArrowDirection() {
        return this.lineArrowDirection;
    }

    public void setLineArrowDirection(String lineArrowDirection) {
        this.lineArrowDirection = lineArrowDirection;
    }

    public String getPrefix() {
        return this.prefix;
    }

    public void setPrefix(String prefix) {
        this.prefix = prefix;
    }

    public String getPrefixColor() {
        return this.prefixColor;
    }

    public void setPrefixColor(String prefixColor) {
        this.prefixColor = prefixColor;
    }

    public List<RiskRegister> getRiskRegisters() {
        return this.riskRegisters;
    }

    public void setRiskRegisters(List<RiskRegister> riskRegisters) {
        this.riskRegisters = riskRegisters;
    }

    public SolutionArea getSolutionArea() {
        return solutionArea;
    }

    public void setSolutionArea(SolutionArea solutionArea) {
        this.solutionArea = solutionArea;
    }

    public List<String> getFavouriteForUsers() {
        return favouriteForUsers;
    }

    public void setFavouriteForUsers(List<String> favouriteForUsers) {
        this.favouriteForUsers = favouriteForUsers;
    }

    /**
     * Returns only what the setter last stored, false by default; this class never compares it
     * with favouriteForUsers.
     */
    public boolean isFavouriteForCuurrentUser() {
        return favouriteForCuurrentUser;
    }

    public void setFavouriteForCuurrentUser(boolean favouriteForCuurrentUser) {
        this.favouriteForCuurrentUser = favouriteForCuurrentUser;
    }
}
