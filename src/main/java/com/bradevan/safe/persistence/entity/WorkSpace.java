/*
 * Holds one workspace's data for MongoDB through Spring Data: scalar settings, embedded lists and
 * maps, and several related documents kept as database references. Most members are plain
 * accessors that store and return the caller's objects as given, with no copying or checks. Access
 * roles and sessions exist only in memory and are skipped by the persistence mapping. equals
 * compares by id alone. log and toString build short diagnostic strings from the id, the title and
 * the access roles.
 */
package com.bradevan.safe.persistence.entity;

import com.bradevan.safe.alm.entity.ALMFilter;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.vos.Attachment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.data.annotation.Transient;
import org.springframework.data.mongodb.core.mapping.DBRef;

public class WorkSpace extends BaseEntity {
  private static final long serialVersionUID = 1L;

  private String key;
  private String title;
  private String description;

  /**
   * Primitive flag, so it is never null; it starts false until setDefault is called.
   */
  private boolean isDefault = false;

  /**
   * Default sequence value taken at construction. The long division truncates before boxing, so a
   * nanoTime reading of 1,234,567,890,123 becomes 12345678.0. nanoTime has an arbitrary origin, so
   * only values created in the same JVM run compare meaningfully.
   */
  private Double sequence = new Double(System.nanoTime() / 100000);

  private String shortName;
  private String color;

  /**
   * The HashMap elements are raw, so entries are untyped and callers cast keys and values
   * themselves; the annotation silences the raw-type warning for this field only.
   */
  @SuppressWarnings("rawtypes")
  private List<HashMap> modules;
  private HashMap<String, String> syncFlag;

  /**
   * Boxed, unlike the primitive isDefault; it starts false.
   */
  private Boolean isModule = false;
  private String moduleType;

  private String workspaceLinksTitle;
  private String workspaceLinksDescription;

  /**
   * Spring Data's Transient keeps this list out of the persistence mapping, so it is neither
   * written nor read back and must be filled in memory, for example through setAccessRoles. It is
   * package-private, so classes in the same package can reach it directly.
   */
  @Transient
  List<WorkSpaceAccessRole> accessRoles;

  /**
   * Also kept out of persistence, and package-private like accessRoles, so it lives only in
   * memory.
   */
  @Transient
  List<Session> sessions;

  private HashMap<String, String> ignoreItemsInResync;

  /**
   * Starts at -1 until setLevel is called; it is boxed, so it can also be set to null.
   */
  private Integer level = -1;

  private List<String> linkedWorkSpaces;

  private HashMap<String, BacklogSettings> backlogSettingsMap;

  /**
   * DBRef stores each element as a reference to a document in another collection instead of
   * embedding it, and Spring Data resolves the references when the workspace is read.
   */
  @DBRef
  private List<AlmAccount> linkedAlmAccounts;

  private List<ALMFilter> almFilters;

  private List<Attachment> attachments;

  /**
   * Held as a reference, as are type, sites, both layouts and riskRegisters; the other object and
   * list fields are embedded in the workspace document.
   */
  @DBRef
  private WorkFlow workflow;

  @DBRef
  private WorkSpaceType type;

  private String linkedAlmHierarchy;

  @DBRef
  private ArrayList<PiSite> sites;

  private List<String> columnSettings;
  private List<String> customViewColumnSettings;

  @DBRef
  private FieldsLayout kendisOnlyLayout;

  @DBRef
  private FieldsLayout objectiveLayout;

  private CheckInsSettings checkInsSettings;

  @DBRef
  private List<RiskRegister> riskRegisters;

  public WorkSpace() {
  }

  public WorkSpace(String id) {
    super(id);
  }

  public String getTitle() {
    return title;
  }

  /**
   * Sets the id through BaseEntity and the title; every other field keeps its declared default.
   */
  public WorkSpace(String id, String title) {
    super(id);
    this.title = title;
  }

  public void setTitle(String title) {
    this.title = title;
  }

  public boolean isDefault() {
    return isDefault;
  }

  public void setDefault(boolean isDefault) {
    this.isDefault = isDefault;
  }

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public List<WorkSpaceAccessRole> getAccessRoles() {
    return accessRoles;
  }

  public Double getSequence() {
    return sequence;
  }

  public void setSequence(Double sequence) {
    this.sequence = sequence;
  }

  public void setAccessRoles(List<WorkSpaceAccessRole> accessRoles) {
    this.accessRoles = accessRoles;
  }

  public List<AlmAccount> getLinkedAlmAccounts() {
    return linkedAlmAccounts;
  }

  public void setLinkedAlmAccounts(List<AlmAccount> linkedAlmAccounts) {
    this.linkedAlmAccounts = linkedAlmAccounts;
  }

  /**
   * Identity is by id only, and only when both ids are set. A WorkSpace with a null id equals
   * only itself. The exact class must match, so a subclass instance never equals a plain
   * WorkSpace.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    WorkSpace other = (WorkSpace) obj;
    if (getId() == null || !getId().equals(other.getId()))
      return false;
    return true;
  }

  public List<Session> getSessions() {
    return sessions;
  }

  public void setSessions(List<Session> sessions) {
    this.sessions = sessions;
  }

  /**
   * Builds a brace-delimited summary by hand. For one group role with no roles listed it yields
   * WorkSpace {id:w1,title:T,accessRoles:{{id:r1,isGroup:true,isLDAP:false,Title:G,Roles:{},}}}.
   * The inner entries are written only when PropertyValidator.isValid accepts the access-role
   * list.
   */
  public String log() {
    StringBuilder info = new StringBuilder();
    info.append("WorkSpace {");
    info.append("id:");
    info.append(getId());
    info.append(",");
    info.append("title:");
    info.append(getTitle());
    info.append(",");
    info.append("accessRoles:{");
    if (PropertyValidator.isValid(this.getAccessRoles())) {
      for (WorkSpaceAccessRole workSpaceAccessRole : getAccessRoles()) {
        info.append("{");
        info.append("id:");
        info.append(workSpaceAccessRole.getId());
        info.append(",");
        // The group branch is taken whenever PropertyValidator.isValid accepts the group.
        // Otherwise the entry reads the user, so each role without a valid group must carry a
        // non-null user, or getUser() throws here.
        if (PropertyValidator.isValid(workSpaceAccessRole.getGroup())) {
          info.append("isGroup:");
          info.append(true);
          info.append(",");
          info.append("isLDAP:");
          info.append(workSpaceAccessRole.getGroup().isLdap());
          info.append(",");
          info.append("Title:");
          info.append(workSpaceAccessRole.getGroup().getTitle());
          info.append(",");
        } else {
          info.append("isGroup:");
          info.append(false);
          info.append(",");
          info.append("isLDAP:");
          info.append(workSpaceAccessRole.getUser().isLdap());
          info.append(",");
          info.append("Title:");
          info.append(workSpaceAccessRole.getUser().getUserName());
          info.append(",");
        }
        info.append("Roles:{");
        // Roles are appended back to back, each as id: followed by its id, a comma, then id:
        // followed by its title, with nothing between consecutive roles.
        if (PropertyValidator.isValid(workSpaceAccessRole.getRoles())) {
          for (Role role : workSpaceAccessRole.getRoles()) {
            info.append("id:");
            info.append(role.getId());
            info.append(",");
            info.append("id:");
            info.append(role.getTitle());
          }
        }
        info.append("}");
        info.append(",");

        info.append("}");
      }
      info.append("}");
    }
    info.append("}");
    return info.toString();
  }

  /**
   * SIMPLE_STYLE prints field values separated by commas, with no class or field names.
   * super.accept drops only static fields and fields with the Java transient modifier. accessRoles
   * carries Spring's Transient annotation instead, so it is printed, each element through its own
   * toString.
   */
  @Override
  public String toString() {
    // only id, title and accessRoles are included
    @SuppressWarnings("serial")
    ReflectionToStringBuilder builder = new ReflectionToStringBuilder(this, ToStringStyle.SIMPLE_STYLE) {
      @Override
      protected boolean accept(Field f) {
        // Filtering by name also admits a field called id declared in a superclass, because the
        // builder walks the class hierarchy by default.
        return super.accept(f) && (f.getName().equals("id") || f.getName().equals("title") || f.getName().equals("accessRoles"));
      }
    };
    return builder.toString();
  }

  public List<ALMFilter> getAlmFilters() {
    return almFilters;
  }

  public void setAlmFilters(List<ALMFilter> almFilters) {
    this.almFilters = almFilters;
  }

  public Integer getLevel() {
    return level;
  }

  public void setLevel(Integer level) {
    this.level = level;
  }

  public String getKey() {
    return key;
  }

  public void setKey(String key) {
    this.key = key;
  }

  public List<String> getLinkedWorkSpaces() {
    return linkedWorkSpaces;
  }

  public void setLinkedWorkSpaces(List<String> linkedWorkSpaces) {
    this.linkedWorkSpaces = linkedWorkSpaces;
  }

  public HashMap<String, BacklogSettings> getBacklogSettingsMap() {
    return backlogSettingsMap;
  }

  public void setBacklogSettingsMap(HashMap<String, BacklogSettings> backlogSettingsMap) {
    this.backlogSettingsMap = backlogSettingsMap;
  }

  public WorkFlow getWorkflow() {
    return workflow;
  }

  public void setWorkflow(WorkFlow workflow) {
    this.workflow = workflow;
  }

  public WorkSpaceType getType() {
    return type;
  }

  public void setType(WorkSpaceType type) {
    this.type = type;
  }

  public String getShortName() {
    return shortName;
  }

  public void setShortName(String shortName) {
    this.shortName = shortName;
  }

  public String getColor() {
    return color;
  }

  public void setColor(String color) {
    this.color = color;
  }

  public List<HashMap> getModules() {
    return modules;
  }

  public void setModules(List<HashMap> modules) {
    this.modules = modules;
  }

  public List<Attachment> getAttachments() {
    return attachments;
  }

  public void setAttachments(List<Attachment> attachments) {
    this.attachments = attachments;
  }

  public String getLinkedAlmHierarchy() {
    return linkedAlmHierarchy;
  }

  public void setLinkedAlmHierarchy(String linkedAlmHierarchy) {
    this.linkedAlmHierarchy = linkedAlmHierarchy;
  }

  /**
   * Returns the boxed flag, which is null if setIsModule stored null; unboxing it in a condition
   * then throws NullPointerException.
   */
  public Boolean getIsModule() {
    return isModule;
  }

  public void setIsModule(Boolean isModule) {
    this.isModule = isModule;
  }

  public String getModuleType() {
    return moduleType;
  }

  public void setModuleType(String moduleType) {
    this.moduleType = moduleType;
  }

  public HashMap<String, String> getSyncFlag() {
    return syncFlag;
  }

  public void setSyncFlag(HashMap<String, String> syncFlag) {
    this.syncFlag = syncFlag;
  }

  public ArrayList<PiSite> getSites() {
    return sites;
  }

  /**
   * Takes an ArrayList to match the field's declared type, so a List of another implementation
   * must be copied into an ArrayList first.
   */
  public void setSites(ArrayList<PiSite> sites) {
    this.sites = sites;
  }

  public HashMap<String, String> getIgnoreItemsInResync() {
    return ignoreItemsInResync;
  }

  public void setIgnoreItemsInResync(HashMap<String, String> ignoreItemsInResync) {
    this.ignoreItemsInResync = ignoreItemsInResync;
  }

  /**
   * This layout is held as a database reference, like objectiveLayout, so it is loaded from its
   * own collection.
   */
  public FieldsLayout getKendisOnlyLayout() {
    return kendisOnlyLayout;
  }

  public void setKendisOnlyLayout(FieldsLayout kendisOnlyLayout) {
    this.kendisOnlyLayout = kendisOnlyLayout;
  }

  public CheckInsSettings getCheckInsSettings() {
    return checkInsSettings;
  }

  public void setCheckInsSettings(CheckInsSettings checkInsSettings) {
    this.checkInsSettings = checkInsSettings;
  }

  public List<String> getColumnSettings() {
    return columnSettings;
  }

  public void setColumnSettings(List<String> columnSettings) {
    this.columnSettings = columnSettings;
  }

  public List<RiskRegister> getRiskRegisters() {
    return riskRegisters;
  }

  public void setRiskRegisters(List<RiskRegister> riskRegisters) {
    this.riskRegisters = riskRegisters;
  }

  public List<String> getCustomViewColumnSettings() {
    return customViewColumnSettings;
  }

  public void setCustomViewColumnSettings(List<String> customViewColumnSettings) {
    this.customViewColumnSettings = customViewColumnSettings;
  }

  public String getWorkspaceLinksTitle() {
    return workspaceLinksTitle;
  }

  public String getWorkspaceLinksDescription() {
    return workspaceLinksDescription;
  }

  public void setWorkspaceLinksTitle(String workspaceLinksTitle) {
    this.workspaceLinksTitle = workspaceLinksTitle;
  }

  public void setWorkspaceLinksDescription(String workspaceLinksDescription) {
    this.workspaceLinksDescription = workspaceLinksDescription;
  }

  public FieldsLayout getObjectiveLayout() {
    return objectiveLayout;
  }

  public void setObjectiveLayout(FieldsLayout objectiveLayout) {
    this.objectiveLayout = objectiveLayout;
  }
}
