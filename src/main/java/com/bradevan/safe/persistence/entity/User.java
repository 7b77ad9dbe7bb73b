/*
 * Holds one user account as a persisted entity that also serves as the JSON shape of a user:
 * identity and display names, credential and MFA fields, company memberships, access roles and
 * billing counters. Fields marked with the Spring Data Transient annotation are kept out of
 * storage and carry per-request state such as the logged-in company or computed flags. Jackson
 * annotations decide which fields are read from or written to JSON. Several constructors build
 * users from scratch, from a stored document, from explicit values or from a map, and each fills a
 * different subset of fields. Some derived answers, such as validity and debug, combine stored
 * fields with the current user context from UserContextUtil, so their result depends on which user
 * is logged in.
 */
package com.bradevan.safe.persistence.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonProperty.Access;
import com.mongodb.BasicDBObject;
import com.bradevan.safe.enums.EnumLanguage;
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
 * Users sort by email and then by user name, while equals looks only at ids. The two rules are
 * independent, so two users with the same id can still compare as non-zero, which matters when
 * users go into sorted sets or maps.
 */
public class User extends BaseEntity implements Comparable<User> {

	/**
	 * The type chosen here decides how getIsValid judges the user.
	 */
	public enum UserType {
		KENDIS, NON_FUNCTIONAL, ALM_JIRA, ALM_TFS
	};

	/**
	 * Used as the last fallback of getDisplayName and as the second sort key of compareTo.
	 */
	private String userName;
	private String fullName;
	/**
	 * Marked write-only, so a password may arrive in request JSON but is not written out; the
	 * getter below is also JsonIgnore.
	 */
	@JsonProperty(access = Access.WRITE_ONLY)
	private String password;
	private String mfaCodeSec;
	private String firstName;
	private String contact;
	private String samlUserId;
	private boolean locked;

	/**
	 * Assigns the persisted recovery code declared further down; its getter is getrecoveryMFACode,
	 * with the same lower-case spelling.
	 */
	public void setrecoveryMFACode(String recoveryCode) {
		recoveryMFACode = recoveryCode;
	}

	private String lastName;
	private String email;
	/**
	 * Stays null until setGroups or the map constructor fills it; read it through getGroups, which
	 * replaces a rejected set with an empty one.
	 */
	private Set<String> groups;
	private Set<Role> roles;
	private Integer rightLevel;

	private String backgroundColor;

	private Integer skipTutorial;

	/**
	 * Starts false on every construction path, because the field initialiser runs before any
	 * constructor body.
	 */
	private Boolean isAdmin = Boolean.FALSE;
	private List<String> externalReferenceGroups;

	/**
	 * Not persisted, so every loaded instance starts as active until a caller sets this.
	 */
	@Transient
	private Boolean isActive = Boolean.TRUE;

	@Transient
	@Deprecated
	private Boolean isSuperAdmin = Boolean.FALSE;

	@Transient
	private Boolean isGuest = Boolean.FALSE;

	/**
	 * Per-request company, kept out of storage; getIsValid does not read it and asks the user
	 * context instead.
	 */
	@Transient
	private UserCompany loggedInUserCompany;

	@Transient
	private String installationId;

	@Transient
	private Long signedUpTimeStamp;

	@Transient
	private String imgPath;

	/**
	 * Unlike imgPath just above, this path is persisted; the document constructor reads both.
	 */
	private String picturePath;

	@Transient
	private String nameSpace;

	/**
	 * Held only in memory; it is still printed by log and toString.
	 */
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

	/**
	 * Each login-source flag starts false and is persisted; ldap also appears in toString and log
	 * output.
	 */
	private boolean ldap = false;

	private boolean okta = false;

	private boolean allowCredentialLogin = false;

	@Transient
	private Boolean isTemp = false;

	private Boolean isJiraPluginUser = false;

	/**
	 * With this default, getIsValid checks archive state and company membership rather than
	 * rowStatus for any user whose type was never changed.
	 */
	private UserType userType = UserType.KENDIS;
	private EnumLanguage language;

	/**
	 * Accepted from request JSON but neither serialized back nor persisted.
	 */
	@JsonProperty(access = Access.WRITE_ONLY)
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

	/**
	 * Hidden from JSON in both directions but, having no Transient annotation, still persisted.
	 */
	@JsonIgnore
	private boolean requireMFACode;

	/**
	 * Codes supplied for one request and not stored, unlike recoveryMFACode and mfaCodeSec, which
	 * are persisted.
	 */
	@Transient
	private String mfaCode;

	@Transient
	private String mfaRecCode;

	@Transient
	private Boolean selected;

	@Transient
	private String intercomUserHash;

	private String recoveryMFACode;

	/**
	 * A Boolean, so it reads null until set; callers testing it must allow for null.
	 */
	private Boolean forcedMFA;

	private Date mfaCreatedDate;

	private Date reckeyUpdatedDate;

	private Date mfaDisableDate;

	/**
	 * Persisted counter kept out of JSON; this class only stores it, with no increment or reset
	 * here.
	 */
	@JsonIgnore
	private int tressPassCount;

	/**
	 * Persisted but never sent or accepted through JSON.
	 */
	@JsonIgnore
	private List<PasswordHistory> passwordHistory;

	private List<AlmAccUser> almCredentials;

	/**
	 * Memberships read by getIsActive(companyId), by isUserInCompany and, through that, by
	 * getIsValid; null means no memberships.
	 */
	private List<UserCompany> userCompanies;

	private UserPreferences userPreferences;

	private String resetPasswordEncryption;

	@Transient
	private boolean isGuestUserConversion = false;

	@Transient
	private boolean isMultiCompanyUser = false;

	// AI Token billing fields
	private Integer aiTokensAllocated = 0;

	/**
	 * Starts at 0 like aiTokensAllocated, but both setters accept null, so readers cannot rely on
	 * a non-null value.
	 */
	private Integer aiTokensUsed = 0;

	private Date lastAiTokenActivity;

	private String stripeCustomerId;

	private String defaultPaymentMethodId;

	private Map<String, Object> aiTokensBillingInfo;

	/**
	 * A new user gets a random avatar colour. Only this constructor and the id constructor do
	 * this; the others leave backgroundColor null unless the source supplies it.
	 */
	public User() {
		// The colour comes from getRandomColor, so two users built this way usually differ.
		this.setBackgroundColor(this.getRandomColor());
	}

	/**
	 * Builds a lightweight user from a stored document. Only identity and display fields are read,
	 * so every other field keeps its default, including roles, groups and flags.
	 */
	public User(BasicDBObject o) {
		// The id is taken through DBUtils rather than read as a plain string key; no other
		// inherited field, such as createdOn, is read.
		this.id = DBUtils.getIdFromDBObject(o);
		this.userName = o.getString("userName");
		this.firstName = o.getString("firstName");
		this.lastName = o.getString("lastName");
		this.fullName = o.getString("fullName");
		this.email = o.getString("email");
		this.picturePath = o.getString("picturePath");
		this.backgroundColor = o.getString("backgroundColor");
		this.imgPath = o.getString("imgPath");

	}

	/**
	 * Same random colour as the no-argument constructor, applied after the superclass has stored
	 * the id.
	 */
	public User(String id) {
		super(id);
		this.setBackgroundColor(this.getRandomColor());
	}

	/**
	 * Sets only the listed fields; backgroundColor and groups stay null here.
	 */
	public User(String id, String userName, String fullname, String firstName, String lastName, String email,
			List<AlmAccUser> almCredentials) {
		super(id);
		this.userName = userName;
		this.fullName = fullname;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.almCredentials = almCredentials;
	}

	/**
	 * Only the listed keys are read. Groups start empty here instead of null.
	 */
	public User(Map<String, Object> user) {
		// Each value is cast directly, so a value of another type under a read key throws
		// ClassCastException.
		this.fullName = (String) user.get("fullName");
		this.userName = (String) user.get("userName");
		this.firstName = (String) user.get("firstName");
		this.lastName = (String) user.get("lastname");
		this.password = (String) user.get("password");
		this.isActive = (Boolean) user.get("isActive");
		// ldap is a primitive boolean, so a missing or null ldap entry fails on unboxing with
		// NullPointerException; isActive, being a Boolean, simply becomes null.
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

	public void setreckeyUpdatedDate(Date reckeyUpdatedDate) {
		this.reckeyUpdatedDate = reckeyUpdatedDate;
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

	public boolean isAllowCredentialLogin() {
		return allowCredentialLogin;
	}

	public void setAllowCredentialLogin(boolean allowCredentialLogin) {
		this.allowCredentialLogin = allowCredentialLogin;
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

	/**
	 * The name is kept only if hasValidUserName passes at the moment of the call; otherwise
	 * userName is reset to null.
	 */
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
	 * When PropertyValidator rejects the stored set, a new empty set is returned. Anything added
	 * to that returned set is not kept on the user.
	 */
	public Set<String> getGroups() {
		// An accepted set is returned as the stored object, not a copy, so changes to it alter
		// this user's groups directly.
		if (!PropertyValidator.isValid(groups)) {
			return new HashSet<String>();
		}
		return groups;
	}

	public void setGroups(Set<String> groups) {
		this.groups = groups;
	}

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
		// check id instead of entire entity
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

	public void setFullName(String fullname) {
		this.fullName = fullname;
	}

	/**
	 * Computed for JSON output only (READ_ONLY), so a displayName in input JSON is ignored.
	 */
	@Transient
	@JsonProperty(value = "displayName", access = Access.READ_ONLY)
	public String getDisplayName() {
		// Fallback order: fullName, then the trimmed "first last", then userName. Example:
		// firstName " Ann " and lastName null give "Ann". When both names are blank, userName is
		// returned, and it may itself be null.
		if (PropertyValidator.isValid(this.fullName)) {
			return this.fullName;
		} else {
			String firstNameLocal = firstName == null ? "" : this.firstName.trim();
			String lastNameLocal = lastName == null ? "" : this.lastName.trim();
			// The trim after joining drops the separating space when only one of the two names is
			// present.
			String name = (firstNameLocal + " " + lastNameLocal).trim();
			if (!name.isEmpty()) {
				return name;
			}
			return userName;
		}

	}

	public List<AlmAccUser> getAlmCredentials() {
		return almCredentials;
	}

	public void setAlmCredentials(List<AlmAccUser> almCredentials) {
		this.almCredentials = almCredentials;
	}

	@Override
	public int compareTo(User o) {
		// A null argument sorts after this user, since a negative value is returned.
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
	 * Finds the first membership whose company id equals companyId and returns its flag. With no
	 * memberships list, or no matching entry, the user counts as active. Every entry must have a
	 * non-null company, since getCompany().getId() is called without a check.
	 */
	public Boolean getIsActive(String companyId) {
		if (this.userCompanies == null) {
			return true;
		}
		for (UserCompany uc : this.userCompanies) {
			if (uc.getCompany().getId().equals(companyId)) {
				return uc.getIsActive();
			}
		}
		return true;
	}

	/**
	 * Returns the in-memory flag and ignores company memberships, unlike the overload above.
	 */
	public Boolean getIsActive() {
		return isActive;
	}

	public void setIsActive(Boolean isActive) {
		this.isActive = isActive;
	}

	/**
	 * Returns false without matching when PropertyValidator rejects the email.
	 */
	public Boolean hasValidEmail() {
		if (PropertyValidator.isValid(this.email)) {
			String regex = "^[\\w!#$%&'*+/=?`{|}~^-]+(?:\\.[\\w!#$%&'*+/=?`{|}~^-]+)*@(?:[a-zA-Z0-9-]+\\.)+([a-zA-Z0-9]+)$";
			// The pattern is compiled again on every call.
			Pattern pattern = Pattern.compile(regex);
			Matcher matcher = pattern.matcher(this.email);
			return matcher.matches();
		}
		return false;
	}

	/**
	 * Applies the same address pattern as hasValidEmail to userName, so a user name is valid only
	 * when it is shaped like an email address; setValidUserName relies on this.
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
	 * Derived from createdOn in whole seconds, for example 1500 ms gives 1. The result is null
	 * when createdOn is unset.
	 */
	public Long getSignedUpTimeStamp() {
		if (this.getCreatedOn() != null) {
			return this.getCreatedOn().getTime() / 1000;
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
		return this.forcedMFA;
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
	 * Picks one of the 24 listed colours with equal chance. A new Random is made on every call, so
	 * the choice is not reproducible.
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
		// nextInt(size) returns 0 to 23 here, so every index is a valid position in the list.
		return colorList.get(rand.nextInt(colorList.size()));
	}

	/**
	 * Builds a one-line summary with braces around each section: the identity fields, then each
	 * access role with its workspace, its group or user identity and its roles, then the group
	 * names. Unlike toString it walks into nested objects by hand.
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
		if (PropertyValidator.isValid(this.getAccessRoles())) {
			for (WorkSpaceAccessRole workSpaceAccessRole : this.getAccessRoles()) {
				info.append("{");
				info.append("id:");
				info.append(workSpaceAccessRole.getId());
				info.append(",");
				// The workspace block is written only when the role has a workspace that passes
				// the validity check.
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
				// A role with a valid group prints the group's data; otherwise the role's user is
				// printed, so such a role must carry a non-null user or isLdap throws
				// NullPointerException.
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

					// Each role appends its id and then its title.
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
		info.append("groups:{");
		if (PropertyValidator.isValid(this.getGroups())) {
			// Group names are written each followed by a comma, for example groups a and b give
			// "a,b," in set iteration order.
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
	 * Only the field names listed in accept() are printed. Password, MFA codes, payment and
	 * billing fields are not among them. A field must be named here to appear in the output.
	 */
	@Override
	public String toString() {
		ReflectionToStringBuilder builder = new ReflectionToStringBuilder(this, ToStringStyle.MULTI_LINE_STYLE) {
			@Override
			protected boolean accept(Field f) {
				// super.accept already drops static fields and fields with the Java transient
				// keyword. The Spring Data Transient annotation is not that keyword, so
				// accessRoles and trialDaysLeft still appear. The builder also walks superclasses,
				// so inherited fields such as id pass through the same name filter.
				return super.accept(f)
						&& (f.getName().equals("userName") || f.getName().equals("id") || f.getName().equals("fullName")
								|| f.getName().equals("email") || f.getName().equals("isAdmin")
								|| f.getName().equals("ldap") || f.getName().equals("accessRoles")
								|| f.getName().equals("tenant") || f.getName().equals("groups")
								|| f.getName().equals("trialDaysLeft"));
			}
		};
		return builder.toString();
	}

	/**
	 * Entries whose company is null are skipped. cid must be non-null whenever some entry has a
	 * company, because cid.equals is called on it.
	 */
	public boolean isUserInCompany(String cid) {
		boolean found = false;
		if (PropertyValidator.isValid(userCompanies)) {
			// Stops at the first matching company, so duplicate memberships do not change the
			// result.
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
	 * Either flag turns debug on: this user's own flag first, then the current user context. With
	 * no context and no own flag, the result is false.
	 */
	public boolean isDebug() {
		if (debug) {
			return true;// user setting first
		}
		if (UserContextUtil.getUserContext() != null) {
			return UserContextUtil.getUserContext().isDebug();// then user context
		}
		return false;
	}

	/**
	 * Reports only this user's own flag and ignores the user context, unlike isDebug.
	 */
	public boolean debugEnabled() {
		return this.debug;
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

	public EnumLanguage getLanguage() {
		return language;
	}

	public void setLanguage(EnumLanguage language) {
		this.language = language;
	}

	/**
	 * The rule depends on the user type. Only KENDIS users are checked against archive state and
	 * company membership.
	 */
	public Boolean getIsValid() {
		if (this.userType == UserType.KENDIS) {
			boolean valid = !isArchive();
			if (valid) {
				// Without a current company in the user context, a non-archived KENDIS user counts
				// as valid. With one, membership in that company decides.
				if (UserContextUtil.getUserContext() != null && UserContextUtil.getUserContext().getCurrentCompany() != null) {
					String loggedinCompanyId = UserContextUtil.getUserContext().getCurrentCompany().getId();
					// isUserInCompany compares against the company ids in userCompanies, so a user
					// with no memberships is invalid whenever a current company is set.
					return isUserInCompany(loggedinCompanyId);
				}
			}
			return valid;
		}
		// Users of any other type are valid only while rowStatus is 0.
		return getRowStatus() == 0;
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

	public boolean getIsMultiCompanyUser() {
		return isMultiCompanyUser;
	}

	public void setIsMultiCompanyUser(boolean multiCompanyUser) {
		isMultiCompanyUser = multiCompanyUser;
	}

	public Integer getAiTokensAllocated() {
		return aiTokensAllocated;
	}

	public void setAiTokensAllocated(Integer aiTokensAllocated) {
		this.aiTokensAllocated = aiTokensAllocated;
	}

	public Integer getAiTokensUsed() {
		return aiTokensUsed;
	}

	public void setAiTokensUsed(Integer aiTokensUsed) {
		this.aiTokensUsed = aiTokensUsed;
	}

	public Date getLastAiTokenActivity() {
		return lastAiTokenActivity;
	}

	public void setLastAiTokenActivity(Date lastAiTokenActivity) {
		this.lastAiTokenActivity = lastAiTokenActivity;
	}

	public String getStripeCustomerId() {
		return stripeCustomerId;
	}

	public void setStripeCustomerId(String stripeCustomerId) {
		this.stripeCustomerId = stripeCustomerId;
	}

	public String getDefaultPaymentMethodId() {
		return defaultPaymentMethodId;
	}

	public void setDefaultPaymentMethodId(String defaultPaymentMethodId) {
		this.defaultPaymentMethodId = defaultPaymentMethodId;
	}

	/**
	 * The map is returned as stored, not copied, so changes made through it alter this user's
	 * billing info.
	 */
	public Map<String, Object> getAiTokensBillingInfo() {
		return aiTokensBillingInfo;
	}

	public void setAiTokensBillingInfo(Map<String, Object> aiTokensBillingInfo) {
		this.aiTokensBillingInfo = aiTokensBillingInfo;
	}

}
