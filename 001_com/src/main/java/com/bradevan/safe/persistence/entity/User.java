/*
 * Holds one account's stored profile, credentials, MFA and lockout state, company memberships and
 * directory links, along with many request-scoped values that Spring Data's @Transient keeps out
 * of storage. Instances come from five constructors: the no-argument and id-only ones pick a
 * random avatar colour, while the Mongo document, map and full-argument ones copy selected fields
 * from their source. getIsValid and isDebug read the current context from UserContextUtil, so
 * their results depend on who is making the request. Two text forms exist: log builds a
 * hand-formatted summary, and toString prints a fixed whitelist of fields by reflection.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.utils.DBUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.ReflectionToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.springframework.data.annotation.Transient;

/**
 * Identity for equals is the id alone, while compareTo orders by email and user name. Two users
 * with different ids can therefore compare as 0 yet be unequal, and a sorted set built on this
 * ordering keeps only one of them.
 */
public class User extends BaseEntity implements Comparable<User> {

  private String userName;//email
  private String fullName;
  /**
   * WRITE_ONLY lets Jackson accept a password from incoming JSON while leaving it out of outgoing
   * JSON.
   */
  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  private String password;
  private String mfaCodeSec;
  private String firstName;
  private String contact;
  private String samlUserId;
  private boolean locked;
  private String lastName;
  private String email;
  private Set<String> groups;//userGroups
  private Set<Role> roles;
  private Integer rightLevel;
  private String backgroundColor;
  private Integer skipTutorial;
  

  public enum UserType {

    KENDIS,
    NON_FUNCTIONAL,
    ALM_JIRA,
    ALM_TFS
  }

  /**
   * Field initializers run in every constructor, so this false default holds unless a setter
   * changes it; the document and map constructors never assign it.
   */
  private Boolean isAdmin = Boolean.FALSE;

  private List<String> externalReferenceGroups;

  @Transient
  private Boolean isActive = Boolean.TRUE;

  @Deprecated
  @Transient
  private Boolean isSuperAdmin = Boolean.FALSE;

  @Transient
  private Boolean isGuest = Boolean.FALSE;

  @Transient
  private UserCompany loggedInUserCompany;

  @Transient
  private String installationId;

  @Transient
  private Long signedUpTimeStamp;

  @Transient
  private String imgPath;

  private String picturePath;

  @Transient
  private String nameSpace;

  @Transient
  private long trialDaysLeft = 0;

  @Transient
  private Boolean isPaid;

  @Transient
  private Boolean isValid;

  @Transient
  private LdapUser ldapUser;

  @Transient
  private boolean filledUpSurvey;

  private boolean ldap = false;


  private boolean okta = false;


  @Transient
  private Boolean isTemp = false;


  private Boolean isJiraPluginUser = false;

  /**
   * Defaults to the first UserType constant, which getIsValid checks differently from the other
   * types.
   */
  private UserType userType = UserType.KENDIS;

  /**
   * Accepted from incoming JSON, never written out, and not stored.
   */
  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  @Transient
  private String paymentKey;


  @Transient
  private List<WorkSpaceAccessRole> accessRoles;

  @Transient
  private List<String> permissions;

  @Transient
  private String oldPassword;



  @Transient
  private boolean debug;

  @JsonIgnore
  private boolean requireMFACode;
  @Transient
  private String mfaCode;

  @Transient
  private String mfaRecCode;
  
  @Transient
  private Boolean selected;

  @Transient
  private String intercomUserHash;

  /**
   * Stored, unlike mfaCode and mfaRecCode, which are transient and only travel with a request.
   */
  private String recoveryMFACode;

  private Boolean forcedMFA;
  
  private Date mfaCreatedDate;

  private Date reckeyUpdatedDate;
  
  private Date mfaDisableDate;

  /**
   * Stored but hidden from JSON; apart from its setter, nothing in this class changes it.
   */
  @JsonIgnore
  private int tressPassCount;
  
  /**
   * Stored but hidden from JSON in both directions.
   */
  @JsonIgnore
  private List<PasswordHistory> passwordHistory;

  private List<AlmAccUser> almCredentials;

  private List<UserCompany> userCompanies;

  private UserPreferences userPreferences;

  private String resetPasswordEncryption;




  
  @Transient
  private boolean isGuestUserConversion = false;

  /**
   * Seeds backgroundColor through getRandomColor; every other field keeps its declared default.
   */
  public User() {
    super();
    setBackgroundColor(getRandomColor());
  }

  /**
   * Copies only the id, which DBUtils extracts, plus the name, email and image fields from a Mongo
   * document. Credentials, companies and flags keep their defaults. No colour is picked, so
   * backgroundColor is whatever the document holds, or null if the key is absent.
   */
  public User(BasicDBObject object) {
    super();
    this.id = DBUtils.getIdFromDBObject(object);
    this.userName = object.getString("userName");
    this.firstName = object.getString("firstName");
    this.lastName = object.getString("lastName");
    this.fullName = object.getString("fullName");
    this.email = object.getString("email");
    this.picturePath = object.getString("picturePath");
    this.backgroundColor = object.getString("backgroundColor");
    this.imgPath = object.getString("imgPath");
  }

  public User(String id) {
    super(id);
    setBackgroundColor(getRandomColor());
  }

  /**
   * Picks no background colour, so backgroundColor stays null until it is set.
   */
  public User(String id, String userName, String fullName, String firstName, String lastName,
          String email, List<AlmAccUser> almCredentials) {
    super(id);
    this.userName = userName;
    this.fullName = fullName;
    this.firstName = firstName;
    this.lastName = lastName;
    this.email = email;
    this.almCredentials = almCredentials;
  }

  /**
   * The last name is read from the lower-case key "lastname", unlike the other camel-case keys.
   * isActive becomes null when the map lacks it, and groups starts as an empty mutable set.
   */
  public User(Map<String, Object> user) {
    this.fullName = (String) user.get("fullName");
    this.userName = (String) user.get("userName");
    this.firstName = (String) user.get("firstName");
    this.lastName = (String) user.get("lastname");
    this.password = (String) user.get("password");
    this.isActive = (Boolean) user.get("isActive");
    // Unboxing into the primitive ldap field throws NullPointerException when the map has no ldap
    // entry, so callers must supply one.
    this.ldap = (Boolean) user.get("ldap");
    this.groups = new HashSet<>();
  }

  
  public String getFirstName() {
    return firstName;
  }
  public void setFirstName(String firstName) {
    this.firstName = firstName;
  }
    
  public Date getMfaCreatedDate() {
    return mfaCreatedDate;
  }

  public void setMfaCreatedDate(Date mfaCreatedDate) {
    this.mfaCreatedDate = mfaCreatedDate;
  }
  
  public Date getMfaDisableDate() {
    return mfaDisableDate;
  }

  public void setMfaDisableDate(Date mfaDisableDate) {
    this.mfaDisableDate = mfaDisableDate;
  }
  
   public Date getreckeyUpdatedDate() {
    return reckeyUpdatedDate;
  }

  public void setreckeyUpdatedDate(Date date) {
    this.reckeyUpdatedDate = date;
  }

  public String getLastName() {
    return lastName;
  }
  public boolean isOkta() {
    return okta;
  }

  public void setOkta(boolean okta) {
    this.okta = okta;
  }
  public void setLastName(String lastname) {
    this.lastName = lastname;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public void setValidUserName(String userName) {
    this.userName = userName;
    if (!this.hasValidUserName()) {
      this.userName = null;
    }

  }

  @JsonIgnore
  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  @Override
  public String getId() {
    return id;
  }

  @Override
  public void setId(String id) {
    this.id = id;
  }

  public Boolean getIsAdmin() {
    return isAdmin;
  }

  public void setIsAdmin(Boolean isAdmin) {
    this.isAdmin = isAdmin;
  }

  public Integer getRightLevel() {
    return rightLevel;
  }

  public void setRightLevel(Integer rightLevel) {
    this.rightLevel = rightLevel;
  }

  /**
   * When PropertyValidator rejects the stored set, a new empty set is returned and not stored, so
   * adding to it does not change this user. Otherwise the live stored set is returned.
   */
  public Set<String> getGroups() {
    if (!PropertyValidator.isValid(this.groups)) {
      return new HashSet<>();
    }
    return this.groups;
  }

  public void setGroups(Set<String> groups) {
    this.groups = groups;
  }

  /**
   * getClass rules out subclasses. Two users are equal unless both have ids and those ids differ,
   * so a user whose id is null equals every other user.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    User other = (User) obj;
    if (this.getId() != null && other.getId() != null && !this.getId().equals(other.getId())) {
      return false;
    }
    return true;
  }

  public Set<Role> getRoles() {
    return roles;
  }

  public void setRoles(Set<Role> roles) {
    this.roles = roles;
  }

  public String getPicturePath() {
    return picturePath;
  }

  public void setPicturePath(String picturePath) {
    this.picturePath = picturePath;
  }

  public Boolean getIsSuperAdmin() {
    return isSuperAdmin;
  }

  public void setIsSuperAdmin(Boolean isSuperAdmin) {
    this.isSuperAdmin = isSuperAdmin;
  }

  public List<WorkSpaceAccessRole> getAccessRoles() {
    return accessRoles;
  }

  public void setAccessRoles(List<WorkSpaceAccessRole> accessRoles) {
    this.accessRoles = accessRoles;
  }

  public List<String> getPermissions() {
    return permissions;
  }

  public void setPermissions(List<String> permissions) {
    this.permissions = permissions;
  }

  public String getFullName() {
    return fullName;
  }

  public void setFullName(String fullName) {
    this.fullName = fullName;
  }



  public List<AlmAccUser> getAlmCredentials() {
    return almCredentials;
  }

  public void setAlmCredentials(List<AlmAccUser> almCredentials) {
    this.almCredentials = almCredentials;
  }

  /**
   * Orders by email, then user name (nulls first); a null user sorts after any user.
   */
  @Override
  public int compareTo(User o) {
    if (o == null) {
      return -1;
    }
    int byEmail = ObjectUtils.compare(this.getEmail(), o.getEmail());
    return byEmail != 0 ? byEmail : ObjectUtils.compare(this.getUserName(), o.getUserName());

  }

  public String getNameSpace() {
    return nameSpace;
  }

  public void setNameSpace(String nameSpace) {
    this.nameSpace = nameSpace;
  }

  /**
   * Returns the active flag of the membership whose company id equals companyId. With no
   * membership list, or no matching company, the user counts as active.
   */
  public Boolean getIsActive(String companyId) {
    if (userCompanies == null) {
      return true;
    }
    for (UserCompany uc : userCompanies) {
      if (uc.getCompany().getId().equals(companyId)) {
        return uc.getIsActive();
      }
    }
    return true;
  }

  public Boolean getIsActive() {
    return isActive;
  }

  public void setIsActive(Boolean isActive) {
    this.isActive = isActive;
  }

  /**
   * An email that PropertyValidator rejects gives false without running the pattern; the pattern
   * is compiled again on every call.
   */
  public Boolean hasValidEmail() {
    if (PropertyValidator.isValid(this.email)) {
      String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+([a-zA-Z0-9]+)$";
      Pattern pattern = Pattern.compile(regex);
      Matcher matcher = pattern.matcher(this.email);
      return matcher.matches();
    }
    return false;
  }

  /**
   * Applies the same pattern as hasValidEmail to userName; setValidUserName relies on it to keep
   * or drop a name.
   */
  public Boolean hasValidUserName() {
    if (PropertyValidator.isValid(this.userName)) {
      String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+([a-zA-Z0-9]+)$";
      return Pattern.compile(regex).matcher(this.userName).matches();
    }
    return false;
  }

  public List<UserCompany> getUserCompanies() {
    return userCompanies;
  }

  public void setUserCompanies(List<UserCompany> userCompanies) {
    this.userCompanies = userCompanies;
  }

  public LdapUser getLdapUser() {
    return ldapUser;
  }

  public void setLdapUser(LdapUser ldapUser) {
    this.ldapUser = ldapUser;
  }

  public boolean isLdap() {
    return ldap;
  }

  public void setLdap(boolean ldap) {
    this.ldap = ldap;
  }

  public UserCompany getLoggedInUserCompany() {
    return loggedInUserCompany;
  }

  public void setLoggedInUserCompany(UserCompany loggedInUserCompany) {
    this.loggedInUserCompany = loggedInUserCompany;
  }

  public long getTrialDaysLeft() {
    return trialDaysLeft;
  }

  public void setTrialDaysLeft(long trialDaysLeft) {
    this.trialDaysLeft = trialDaysLeft;
  }

  /**
   * Derived from the base entity's createdOn rather than the signedUpTimeStamp field. Milliseconds
   * are cut to whole seconds, so 1700000000999 ms gives 1700000000, and a missing createdOn gives
   * null.
   */
  public Long getSignedUpTimeStamp() {
    if (getCreatedOn() != null) {
      return getCreatedOn().getTime() / 1000;
    }
    return null;
  }

  public void setSignedUpTimeStamp(Long signedUpTimeStamp) {
    this.signedUpTimeStamp = signedUpTimeStamp;
  }

  public Boolean getIsPaid() {
    return isPaid;
  }

  public void setIsPaid(Boolean isPaid) {
    this.isPaid = isPaid;
  }

  public Boolean getIsJiraPluginUser() {
    return isJiraPluginUser;
  }

  public void setforcedMFA(Boolean forcedMFA) {
    this.forcedMFA = forcedMFA;
  }

  public Boolean getforcedMFA() {
    return forcedMFA;
  }

  public void setIsJiraPluginUser(Boolean isJiraPluginUser) {
    this.isJiraPluginUser = isJiraPluginUser;
  }

  public String getPaymentKey() {
    return paymentKey;
  }

  public void setPaymentKey(String paymentKey) {
    this.paymentKey = paymentKey;
  }

  public String getBackgroundColor() {
    return backgroundColor;
  }

  public void setBackgroundColor(String backgroundColor) {
    this.backgroundColor = backgroundColor;
  }

  public String getResetPasswordEncryption() {
    return resetPasswordEncryption;
  }

  public void setResetPasswordEncryption(String resetPasswordEncryption) {
    this.resetPasswordEncryption = resetPasswordEncryption;
  }

  /**
   * Picks one of 24 fixed hex colours with equal chance, rebuilding the list and a new Random on
   * each call.
   */
  private String getRandomColor() {
    List<String> colorList = new ArrayList<>();
    colorList.add("#1991EB");
    colorList.add("#F85359");
    colorList.add("#6B47DB");
    colorList.add("#F9BF3B");
    colorList.add("#0747A6");
    colorList.add("#34495E");
    colorList.add("#2ECC71");
    colorList.add("#DB0A5B");
    colorList.add("#674172");
    colorList.add("#4ECDC4");
    colorList.add("#F39C12");
    colorList.add("#1C2227");
    colorList.add("#446CB3");
    colorList.add("#D2527F");
    colorList.add("#E87E04");
    colorList.add("#019875");
    colorList.add("#6C7A89");
    colorList.add("#9A12B3");
    colorList.add("#3A539B");
    colorList.add("#1E824C");
    colorList.add("#C6A21A");
    colorList.add("#336E7B");
    colorList.add("#C0392B");
    colorList.add("#013243");

    Random rand = new Random();
    // nextInt(size) returns 0 to 23 here, which is always a valid index into the list.
    return colorList.get(rand.nextInt(colorList.size()));
  }

  /**
   * Builds a one-line summary by hand: identity, flags, tenant and trial data first, then each
   * workspace access role, then the group names. No password, MFA or payment field is included.
   */
  public String log() {
    StringBuilder info = new StringBuilder();
    info.append("User {");
    info.append("id:");
    info.append(this.getId());
    info.append(",");
    info.append("userName:");
    info.append(this.getUserName());
    info.append(",");
    info.append("fullName:");
    info.append(this.getFullName());
    info.append(",");
    info.append("email:");
    info.append(this.getEmail());
    info.append(",");
    info.append("isAdmin:");
    info.append(this.getIsAdmin());
    info.append(",");
    info.append("LDAP:");
    info.append(this.isLdap());
    info.append(",");
    info.append("tenant:");
    info.append(this.getTenant());
    info.append(",");
    info.append("trialDaysLeft:");
    info.append(this.getTrialDaysLeft());
    info.append(",");
    info.append("createdOn:");
    info.append(this.getCreatedOn());
    info.append(",");
    info.append("accessRoles:{");
    // Role entries are written only when the access-role list passes PropertyValidator. Inside
    // each entry, a workspace section appears only when that role has a workspace.
    if (PropertyValidator.isValid(this.getAccessRoles())) {
      for (WorkSpaceAccessRole workSpaceAccessRole : this.getAccessRoles()) {
        info.append("{");
        info.append("id:");
        info.append(workSpaceAccessRole.getId());
        info.append(",");

        if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
          info.append("workSpace:");
          info.append("{");
          info.append("id:");
          info.append(workSpaceAccessRole.getWorkSpace().getId());
          info.append(",");
          info.append("title:");
          info.append(workSpaceAccessRole.getWorkSpace().getTitle());
          info.append("}");
          info.append(",");
        }

        // A role with a valid group prints the group's LDAP flag and title. Any other role is
        // treated as a direct user grant and reads getUser(), which must then be non-null.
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
    // Groups are read through getGroups, so a stored set that PropertyValidator rejects prints
    // with no entries.
    info.append("groups:{");
    if (PropertyValidator.isValid(this.getGroups())) {
      for (String group : this.getGroups()) {
        info.append(group);
        info.append(",");
      }
      info.append("}");
    }

    info.append("}");
    return info.toString();
  }

  /**
   * Prints, in multi-line style, only the ten whitelisted field names, so password, MFA codes and
   * payment key never appear. The reflection walks superclasses, which is how id, declared outside
   * this class, can still be matched.
   */
  @Override
  public String toString() {
    ReflectionToStringBuilder builder = new ReflectionToStringBuilder(this,
            ToStringStyle.MULTI_LINE_STYLE) {
      @Override
      protected boolean accept(Field field) {
        // super.accept still drops static fields and fields with Java's transient keyword.
        // Spring's @Transient is not that keyword, so accessRoles and trialDaysLeft are printed.
        return super.accept(field)
                && (field.getName().equals("userName")
                || field.getName().equals("id")
                || field.getName().equals("fullName")
                || field.getName().equals("email")
                || field.getName().equals("isAdmin")
                || field.getName().equals("ldap")
                || field.getName().equals("accessRoles")
                || field.getName().equals("tenant")
                || field.getName().equals("groups")
                || field.getName().equals("trialDaysLeft"));
      }
    };
    return builder.toString();
  }

  /**
   * A linear scan that stops at the first membership whose company id equals cid, skipping
   * memberships without a company. An empty or rejected list gives false. A null cid throws once a
   * membership with a company is reached.
   */
  public boolean isUserInCompany(String cid) {
    boolean found = false;

    if (PropertyValidator.isValid(userCompanies)) {
      for (int i = 0; i < userCompanies.size(); i++) {
        if (userCompanies.get(i).getCompany() != null
                && cid.equals(userCompanies.get(i).getCompany().getId())) {
          found = true;
          break;
        }

      }
    }
    return found;
  }

  public Integer getSkipTutorial() {
    return skipTutorial;
  }

  public void setSkipTutorial(Integer skipTutorial) {
    this.skipTutorial = skipTutorial;
  }

  public boolean isFilledUpSurvey() {
    return filledUpSurvey;
  }

  public void setFilledUpSurvey(boolean filledUpSurvey) {
    this.filledUpSurvey = filledUpSurvey;
  }

  public Boolean getIsTemp() {
    return isTemp;
  }

  public void setIsTemp(Boolean isTemp) {
    this.isTemp = isTemp;
  }

  public String getOldPassword() {
    return oldPassword;
  }

  public void setOldPassword(String oldPassword) {
    this.oldPassword = oldPassword;
  }

  /**
   * Ignores the debug field and reports the debug flag of the current UserContextUtil context, or
   * false when there is none, so setDebug does not affect this result.
   */
  public boolean isDebug() {
    if (UserContextUtil.getUserContext() != null) {
      return UserContextUtil.getUserContext().isDebug();
    }
    return false;
  }

  public void setDebug(boolean debug) {
    this.debug = debug;
  }

  public boolean isRequireMFACode() {
    return requireMFACode;
  }

  public void setRequireMFACode(boolean requireMFACode) {
    this.requireMFACode = requireMFACode;
  }

  public String getMfaRecCode() {
    return mfaRecCode;
  }

  public void setMfaRecCode(String code) {
    this.mfaRecCode = code;
  }

  public String getMfaCode() {
    return mfaCode;
  }

  public void setrecoveryMFACode(String recoveryCode) {
    this.recoveryMFACode = recoveryCode;
  }

  public String getrecoveryMFACode() {
    return recoveryMFACode;
  }

  public void setMfaCode(String mfaCode) {
    this.mfaCode = mfaCode;
  }

  public String getMfaCodeSec() {
    return mfaCodeSec;
  }

  public void setMfaCodeSec(String mfaCodeSec) {
    this.mfaCodeSec = mfaCodeSec;
  }

  public List<PasswordHistory> getPasswordHistory() {
    return passwordHistory;
  }

  public void setPasswordHistory(List<PasswordHistory> passwordHistory) {
    this.passwordHistory = passwordHistory;
  }

  public int getTressPassCount() {
    return tressPassCount;
  }

  public void setTressPassCount(int tressPassCount) {
    this.tressPassCount = tressPassCount;
  }

  public boolean isLocked() {
    return locked;
  }

  public void setLocked(boolean locked) {
    this.locked = locked;
  }

  public String getIntercomUserHash() {
    return intercomUserHash;
  }

  public void setIntercomUserHash(String intercomUserHash) {
    this.intercomUserHash = intercomUserHash;
  }

  public String getImgPath() {
    return imgPath;
  }

  public void setImgPath(String imgPath) {
    this.imgPath = imgPath;
  }

  public UserType getUserType() {
    return userType;
  }

  public void setUserType(UserType userType) {
    this.userType = userType;
  }

  /**
   * Computed on every call and never read from the isValid field.
   */
  public Boolean getIsValid() {
    // For the default user type, an archived user is invalid. A user who is not archived is valid
    // only if they belong to the context's current company, or without that check when there is no
    // context.
    if (userType == UserType.KENDIS) {
      boolean valid = !isArchive();
      if (valid && UserContextUtil.getUserContext() != null) {
        // Any context reaching this line must carry a current company, because its id is read
        // without a check.
        String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
        return isUserInCompany(loggedinCompanyId);
      }
      return valid;
    } else {
      // The other user types skip the archive and company checks; only a row status of 0 counts as
      // valid.
      return getRowStatus() == 0;
    }
  }

  public String getInstallationId() {
    return installationId;
  }

  public void setInstallationId(String installationId) {
    this.installationId = installationId;
  }

  public UserPreferences getUserPreferences() {
    return userPreferences;
  }

  public void setUserPreferences(UserPreferences userPreferences) {
    this.userPreferences = userPreferences;
  }

  public String getContact() {
    return contact;
  }

  public void setContact(String contact) {
    this.contact = contact;
  }

  public List<String> getExternalReferenceGroups() {
    return externalReferenceGroups;
  }

  public void setExternalReferenceGroups(List<String> externalReferenceGroups) {
    this.externalReferenceGroups = externalReferenceGroups;
  }

  public Boolean getSelected() {
    return selected;
  }

  public void setSelected(Boolean selected) {
    this.selected = selected;
  }

  public Boolean getIsGuest() {
    return isGuest;
  }

  public void setIsGuest(Boolean isGuest) {
    this.isGuest = isGuest;
  }

  public String getSamlUserId() {
    return samlUserId;
  }

  public void setSamlUserId(String samlUserId) {
    this.samlUserId = samlUserId;
  }

  public boolean getIsGuestUserConversion() {
    return isGuestUserConversion;
  }

  public void setGuestUserConversion(boolean guestUserConversion) {
    isGuestUserConversion = guestUserConversion;
  }
}
