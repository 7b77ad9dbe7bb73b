package com.bradevan.safe.controller;
import com.google.common.collect.Sets;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bradevan.safe.enums.EnumFeatureConfigMeta;
import com.bradevan.safe.enums.EnumPermission;
import com.bradevan.safe.persistence.entity.AlmAccUser;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Config;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.KendisStats;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.PaymentPackageConfig;
import com.bradevan.safe.persistence.entity.Role;
import com.bradevan.safe.persistence.entity.SolutionArea;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.entity.dto.LdapUser;
import com.bradevan.safe.persistence.entity.dto.SecureUser;
import com.bradevan.safe.persistence.repository.AppInitConfigRepository;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ConfigRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.KendisStatsRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.service.ALMSyncService;
import com.bradevan.safe.service.UserService;
import com.bradevan.safe.utils.DateUtils;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;
import com.bradevan.safe.utils.SystemUtil;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.env.Environment;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/plan")
public class PlanController {

	private static final Logger LOGGER = LoggerFactory.getLogger(PlanController.class);

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository accessRoleRepository;

	@Autowired
	private KendisStatsRepository kendisStatsRepository;

	@Autowired
	ALMSyncService aLMSyncService;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	GroupRepository groupRepository;

	@Autowired
	private ConfigRepository configRepository;

	@Autowired
	private Environment env;

	@Autowired
	AppInitConfigRepository appInitConfigRepository;

	@Autowired
	private UserService userService;

	@Autowired
	private CompanyRepository companyRepository;

	@RequestMapping("/userInfo")
	public User getUserInfo(HttpServletRequest request, HttpServletResponse response) {
		try {
			SecureUser secureUser = (SecureUser) SecurityContextHolder.getContext().getAuthentication().getPrincipal();
			if (secureUser.getUserContextDTO() == null) {
				return null;
			}
			String baseURL = "";
			String host = request.getParameter("host");
			String protocol = request.getParameter("protocol");
			if (PropertyValidator.isValid(host) && PropertyValidator.isValid(protocol)) {
				baseURL = protocol + "//" + host;
				UserContextUtil.getUserContext().getCurrentCompany().setUrl(baseURL);
			}
			User contextUser = (User) secureUser.getUserContextDTO().getContextMap().get("user");
			LdapUser ldapUser = (LdapUser) secureUser.getUserContextDTO().getContextMap().get("ldapUser");
			Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
			Set<String> groups = new HashSet<String>();
			List<Config> configs = configRepository.findAll();
			boolean ldapAuthorization = false;
			if (PropertyValidator.isValid(configs) && PropertyValidator.isValid(configs.get(0).getLdapConfig())
					&& configs.get(0).getLdapConfig().isAuthorization()) {
				ldapAuthorization = true;
			}
			User userObject = userRepository.findOne(contextUser.getId());

			if (Boolean.TRUE.equals(getUserSyncDefaultData(userObject))) {
				createDefaultData(userObject,null);
			}

			if (PropertyValidator.isValid(ldapUser) && PropertyValidator.isValid(ldapUser.getGroups())
					&& PropertyValidator.isValid(ldapUser.getProvider())
					&& ldapUser.getProvider().equals("okta")) {
				groups.addAll(ldapUser.getGroups());

				List<Group> groupList = groupRepository.findByTitleInOrExternalReferenceIn(new ArrayList<>(groups),
						new ArrayList<>(groups));

				if (PropertyValidator.isValid(groupList)) {
					groups = new HashSet<>();
					for (Group group : groupList) {
						groups.add(group.getId());
					}
				}
			} else {
				if (PropertyValidator.isValid(UserContextUtil.getUserContext())
						&& UserContextUtil.getUserContext().isDebug() && PropertyValidator.isValid(ldapUser)) {
					if (PropertyValidator.isValid(ldapUser.getOtherAttributes())) {
						LOGGER.debug("ldap user attributes : : User Id :" + ldapUser.getId() + ": "
								+ Arrays.toString(ldapUser.getOtherAttributes().toArray()));
					} else {
						LOGGER.debug(
								"ldap user attributes : : User Id :" + ldapUser.getId() + ": " + "no other attributes");
					}
				}

				if (ldapAuthorization && PropertyValidator.isValid(ldapUser)
						&& PropertyValidator.isValid(ldapUser.getGroups())) {
					for (String gp : ldapUser.getGroups()) {
						String gpArr[] = gp.split(",");

						for (String gpStrArr : gpArr) {
							if (gpStrArr.startsWith("CN=")) {
								groups.add(gpStrArr.substring(gpStrArr.indexOf("=") + 1));
							}
						}
					}

					List<Group> groupList = groupRepository.findByTitleIn(new ArrayList<>(groups));

					if (PropertyValidator.isValid(groupList)) {
						groups = new HashSet<>();
						for (Group group : groupList) {
							groups.add(group.getId());
						}
					}
				}
			}
			if (PropertyValidator.isValid(userObject.getGroups())) {
				if (!PropertyValidator.isValid(groups)) {
					groups = new HashSet<>();
				}
				groups.addAll(userObject.getGroups());
			}
			if (!PropertyValidator.isValid(groups)) {
				groups = new HashSet<>();
			}
			contextUser.setGroups(groups);
			String cid = UserContextUtil.getUserContext().getCurrentCompanyId();

			List<UserCompany> ucomp = new ArrayList<>();
			for (int i = 0; i < userObject.getUserCompanies().size(); i++) {
				if (cid.equals(userObject.getUserCompanies().get(i).getCompany().getId())) {
					userObject.setIsAdmin(userObject.getUserCompanies().get(i).getIsAdmin());
					userObject.setIsSuperAdmin(userObject.getUserCompanies().get(i).getIsAdmin());
					if (PropertyValidator.isValid(UserContextUtil.getUserContext().getCurrentCompany())
							&& UserContextUtil.getUserContext().getCurrentCompany().isGuestEnabled() == true) {
						userObject.setIsGuest(userObject.getUserCompanies().get(i).getIsGuest());
					}
					contextUser.setIsAdmin(userObject.getUserCompanies().get(i).getIsAdmin());
					contextUser.setIsSuperAdmin(userObject.getUserCompanies().get(i).getIsAdmin());
					contextUser.setIsGuest(userObject.getUserCompanies().get(i).getIsGuest());
					ucomp.add(userObject.getUserCompanies().get(i));
				}
			}
			UserContextUtil.getUserContext().getUserContextDTO().getContextMap().put("user", contextUser);

			UserCompany userCompany = userObject.getUserCompanies().stream().filter(
					uCompany -> uCompany.getCompany().getId().equals(UserContextUtil.getUserContext().getCurrentCompany().getId()))
					.findFirst().orElse(null);

			if (PropertyValidator.isValid(userCompany.getCompany().getPaymentDetails())) {
				userCompany.getCompany().getPaymentDetails().setIntent_id(null);

				// Hiding customerId
				userCompany.getCompany().getPaymentDetails().setCustomerId(null);
			}
			userCompany.setPackageUsageDetails(userService.getPackageLimitCount(userCompany.getCompany()));
			userObject.setLoggedInUserCompany(userCompany);

			Set<WorkSpace> workSpaces = new HashSet<>();
			List<WorkSpaceAccessRole> workSpaceAccessRoles = new ArrayList<>();
			if (PropertyValidator.isValid(contextUser) && (contextUser.getIsAdmin() || contextUser.getIsSuperAdmin())) {
				workSpaces = Sets.newHashSet(workSpaceRepository.findAll());
				for (WorkSpace workSpace : workSpaces) {
					WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
					accessRole.setWorkSpace(workSpace);
					accessRole.setUser(new User(contextUser.getId()));
					workSpaceAccessRoles.add(accessRole);
				}
			} else {
			    List<WorkSpaceAccessRole> workSpaceAccessRolesNonAdmin = accessRoleRepository.findByUserOrGroupIn(userObject, new ArrayList<>(groups));

			    if (PropertyValidator.isValid(workSpaceAccessRolesNonAdmin)) {
			        Map<String, Set<String>> workspaceRestrictionsMap = new HashMap<>();

			        for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRolesNonAdmin) {
			            if(PropertyValidator.isValid(workSpaceAccessRole.getCustomView()) || PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())){
			            	
			            	Set<String> restrictions = null;
				            boolean unrestrictedRoleExists = false;

				            if (PropertyValidator.isValid(workSpaceAccessRole.getRoles())) {
				                for (Role role : workSpaceAccessRole.getRoles()) {
				                    Set<String> roleRestrictions = role.getRestrictions();

				                    if (PropertyValidator.isValid(roleRestrictions) && !roleRestrictions.isEmpty()) {
				                        if (restrictions == null) {
				                            restrictions = new HashSet<>(roleRestrictions);
				                        } else {
				                            restrictions.retainAll(roleRestrictions);
				                        }
				                    } else {
				                        unrestrictedRoleExists = true;
				                        break;
				                    }
				                }
				            }

				            if (unrestrictedRoleExists) {
				                restrictions = new HashSet<>(); 
				            }

				            if(PropertyValidator.isValid(workSpaceAccessRole.getCustomView())) {
				            	  if(null != workspaceRestrictionsMap.get(workSpaceAccessRole.getCustomView().getId())) {
				            		    Set<String> tempRestrictions = workspaceRestrictionsMap.get(workSpaceAccessRole.getCustomView().getId());
				            		    if(PropertyValidator.isValid(restrictions))restrictions.retainAll(tempRestrictions);
				            		}
				            	  workspaceRestrictionsMap.put(workSpaceAccessRole.getCustomView().getId(), restrictions);
				            } else if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
				                if (null != workspaceRestrictionsMap.get(workSpaceAccessRole.getWorkSpace().getId())) {
				                    Set<String> tempRestrictions = workspaceRestrictionsMap.get(workSpaceAccessRole.getWorkSpace().getId());
				                    if(PropertyValidator.isValid(restrictions))restrictions.retainAll(tempRestrictions); 
				                }
				                workspaceRestrictionsMap.put(workSpaceAccessRole.getWorkSpace().getId(), restrictions);
				            }				            
			            }
			            

			            // Create new WorkSpaceAccessRole and copy data
			            WorkSpaceAccessRole accessRole = new WorkSpaceAccessRole();
			            if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
			                accessRole.setWorkSpace(new WorkSpace(workSpaceAccessRole.getWorkSpace().getId()));
			            }
			            if(PropertyValidator.isValid(workSpaceAccessRole.getCustomView())) {
			            	ObjectiveCustomView view = new ObjectiveCustomView();
			            	view.setId(workSpaceAccessRole.getCustomView().getId());
			            	accessRole.setCustomView(view);
			            }
			            if(PropertyValidator.isValid(workSpaceAccessRole.getSolutionArea())) {
			            	SolutionArea solutionArea = new SolutionArea();
			            	solutionArea.setId(workSpaceAccessRole.getSolutionArea().getId());
			            	accessRole.setSolutionArea(solutionArea);
			            }

			            accessRole.setUser(new User(userObject.getId()));

			            // Share the roles; their restrictions are set in the next loop
			            accessRole.setRoles(workSpaceAccessRole.getRoles());

			            if (workSpaceAccessRole.getGroup() != null) {
			                accessRole.setGroup(new Group(workSpaceAccessRole.getGroup().getId()));
			            }

			            // Add to final list
			            workSpaceAccessRoles.add(accessRole);
			        }
			        
			        for (WorkSpaceAccessRole workSpaceAccessRole : workSpaceAccessRolesNonAdmin) {
			            if ((PropertyValidator.isValid(workSpaceAccessRole.getCustomView())
			                    || PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace()))
			                    && PropertyValidator.isValid(workSpaceAccessRole.getRoles())) {

			                for (Role role : workSpaceAccessRole.getRoles()) {
			                    Set<String> effectiveRestrictions = null;

			                    if (PropertyValidator.isValid(workSpaceAccessRole.getCustomView())) {
			                        effectiveRestrictions = workspaceRestrictionsMap.get(workSpaceAccessRole.getCustomView().getId());
			                    } else if (PropertyValidator.isValid(workSpaceAccessRole.getWorkSpace())) {
			                        effectiveRestrictions = workspaceRestrictionsMap.get(workSpaceAccessRole.getWorkSpace().getId());
			                    }

			                    role.setRestrictions(effectiveRestrictions != null ? new HashSet<>(effectiveRestrictions) : new HashSet<>());
			                }
			            }
			        }
			        
			    }
			}

			userObject.setUserCompanies(ucomp);
			userObject.setAccessRoles(workSpaceAccessRoles);
			userObject.setPermissions(EnumPermission.getAllCodesList());
			userObject.setLdapUser((LdapUser) secureUser.getUserContextDTO().getContextMap().get("ldapUser"));
			String serverName = request.getServerName();

			long daysLeft = 0;
			if (env.getProperty("isLocalDeployment").equals("true") || !SystemUtil.isCloudDomain(serverName)) {
				if (PropertyValidator.isValid(appInitConfigRepository.findAll())) {
					userObject.setInstallationId(appInitConfigRepository.findAll().get(0).getKeySecrets());
				}
				String paymentKey = userCompany.getCompany().getPaymentKey();
				userObject.setPaymentKey(paymentKey);

				try {
					if (PropertyValidator.isValid(userCompany.getCompany().getPaymentKey())) {

						try {
							if (paymentKey.length() == 43) {
								paymentKey = new KhufiaKari().decryptOldKeys(paymentKey);
							} else {
								paymentKey = new KhufiaKari().decrypt(paymentKey);
							}
						} catch (Exception ex) {
							LOGGER.error(StringUtils.getTraceString(ex));
							throw new RuntimeException();
						}

						// Decrypted key: mode:userCount:expiry:duration[:guestUserCount[:enableArt]]
						String[] splitPaymentKey = paymentKey.split(":");
						String mode = splitPaymentKey[0];
						String userCount = splitPaymentKey[1];
						String expiry = splitPaymentKey[2];
						String duration = splitPaymentKey[3];
						String guestUserCount = null;		
						String enableArt = null;		
						boolean updateCompanyInRepository = false;
						if(splitPaymentKey.length > 4) {
							guestUserCount = splitPaymentKey[4];
						}	
						if(splitPaymentKey.length > 5) {
							enableArt = splitPaymentKey[5];
						}
						
						Date expiryDate = new Date(Long.parseLong(expiry));

						if ("trial".equals(mode)) {
							company.setNextPaymentDate(null);
							PaymentPackageConfig packageConfig = new PaymentPackageConfig();
							packageConfig.setAllTrue();
							if (PropertyValidator.isValid(company.getPaymentPackageConfig())) {
								packageConfig
										.setConfidenceVote(company.getPaymentPackageConfig().getConfidenceVote());
								packageConfig
										.setPrivacyStatement(company.getPaymentPackageConfig().getPrivacyStatement());
								packageConfig.setOrgFlags(company.getPaymentPackageConfig().getOrgFlags());

							}
							company.setPaymentPackageConfig(packageConfig);
							company.setExpiryDate(expiryDate);
							companyRepository.save(company);

						} else if ("paid-p".equals(mode) || "paid".equals(mode)) {
							company.setNextPaymentDate(expiryDate);
							PaymentPackageConfig packageConfig = new PaymentPackageConfig();
							packageConfig.setAllTrue();
							if (PropertyValidator.isValid(company.getPaymentPackageConfig())) {
								packageConfig
										.setConfidenceVote(company.getPaymentPackageConfig().getConfidenceVote());
								packageConfig
										.setPrivacyStatement(company.getPaymentPackageConfig().getPrivacyStatement());
								packageConfig.setOrgFlags(company.getPaymentPackageConfig().getOrgFlags());

							}
							company.setPaymentPackageConfig(packageConfig);
							company.setExpiryDate(null);
							companyRepository.save(company);

						} else if ("paid-s".equals(mode)) {
							company.setNextPaymentDate(expiryDate);
							PaymentPackageConfig packageConfig = new PaymentPackageConfig();
							packageConfig.setAllFalse();
							if (PropertyValidator.isValid(company.getPaymentPackageConfig())) {
								packageConfig
										.setConfidenceVote(company.getPaymentPackageConfig().getConfidenceVote());
								packageConfig
										.setPrivacyStatement(company.getPaymentPackageConfig().getPrivacyStatement());
								packageConfig.setOrgFlags(company.getPaymentPackageConfig().getOrgFlags());

							}
							company.setPaymentPackageConfig(packageConfig);
							company.setExpiryDate(null);
							companyRepository.save(company);
						}

						if (company.getUserCount() != Long.parseLong(userCount)) {
							company.setUserCount(Long.parseLong(userCount));
							companyRepository.save(company);
						}	
						if(PropertyValidator.isValid(guestUserCount)) {
							long guestUserCountValue = Long.parseLong(guestUserCount);
							if (company.getGuestUserCount() != guestUserCountValue) {
								if(guestUserCountValue > 0) {
									company.setGuestUserCount(guestUserCountValue);
									company.setGuestEnabled(true);
								}else {
									company.setGuestEnabled(false);
								}
								updateCompanyInRepository = true;
							}
						}else {
							company.setGuestEnabled(false);
							updateCompanyInRepository = true;
						}
						if(PropertyValidator.isValid(enableArt)) {
							boolean isEnableArt = "Yes".equalsIgnoreCase(enableArt);
						    company.setEnableArt((company.isEnableArt() == isEnableArt ? company.isEnableArt(): isEnableArt));
						}
						if (company.getDuration() != Long.parseLong(duration)) {
							company.setDuration(Long.parseLong(duration));
							companyRepository.save(company);
						}
						userCompany.setCompany(company);
						if(updateCompanyInRepository) {
							companyRepository.save(company);
						}
					}
				} catch (Exception e) {
					LOGGER.error(StringUtils.getTraceString(e));
					throw new RuntimeException(e);
				}

			}

			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));

			cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			cal.set(Calendar.MILLISECOND, 0);

			if (PropertyValidator.isValid(userCompany.getCompany().getExpiryDate())) {
				Date expiryDate = userCompany.getCompany().getExpiryDate();
				expiryDate = DateUtils.addDays(expiryDate, 1);

				long diff = expiryDate.getTime() - cal.getTime().getTime();

				if (diff > 0) {
					daysLeft = TimeUnit.DAYS.convert(diff, TimeUnit.MILLISECONDS);
				} else {
					daysLeft = -1;
				}
			} else if (PropertyValidator.isValid(userCompany.getCompany().getNextPaymentDate())) {
				Date nextPaymentDate = userCompany.getCompany().getNextPaymentDate();
				nextPaymentDate = DateUtils.addDays(nextPaymentDate, 1);

				long diff = nextPaymentDate.getTime() - cal.getTime().getTime();
				if (diff < 0) {
					daysLeft = -4;
				} else {
					daysLeft = -2;
				}
			} else {
				daysLeft = -2;
			}

			if (daysLeft == 0) {
				daysLeft = -1;
			}

			if (!SystemUtil.isCloudDomain(serverName) && !PropertyValidator.isValid(userCompany.getCompany().getPaymentKey())) {
				daysLeft = -3;
			}

			if (daysLeft == 0) {
				daysLeft = -1;
			}
			userObject.setTrialDaysLeft(daysLeft);

			KendisStats kendisStat = kendisStatsRepository
					.findByCompanyId(UserContextUtil.getUserContext().getCurrentCompanyId());

			if ((PropertyValidator.isValid(kendisStat) && PropertyValidator.isValid(kendisStat.getSurveyData()))
					|| env.getProperty("isLocalDeployment").equals("true")) {
				userObject.setFilledUpSurvey(true);
			}
			if (company.getNextPaymentDate() != null) {
				userObject.setIsPaid(true);
			} else {
				userObject.setIsPaid(false);
			}

			userObject.setPassword(null);
			String intercomSec = env.getProperty("intercomm.sec");
			if (PropertyValidator.isValid(intercomSec)) {
				userObject.setIntercomUserHash(EncDecUtility.getHash256(intercomSec, userObject.getUserName()));
			}

			// update lastLogin date of the logged-in user for the current company
			String companyId = UserContextUtil.getUserContext().getCurrentCompanyId();
			User loggedInUser = userRepository
					.findByUserNameIgnoreCase(UserContextUtil.getUserContext().getLoggedInUser().getUserName());
			for (UserCompany uc : loggedInUser.getUserCompanies()) {
				if (uc.getCompany().getId().equals(companyId)) {
					uc.setLastLogin(new Date());
				}
			}
			// reset the login attempts of that user and save to userRepository
			loggedInUser.setTressPassCount(0);
			userRepository.save(loggedInUser);

			// refresh the company's usage stats in the background
			if (!env.getProperty("isLocalDeployment").equals("true")) {
				new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							Gson gson = new Gson();
							Company company = companyRepository.findById(UserContextUtil.getUserContext().getCurrentCompanyId());
							Date signupDate = company.getCreatedOn();
							Date expiryDate = company.getExpiryDate();
							Date nextPaymentDate = company.getNextPaymentDate();
							Boolean isManualPayment = (company.getPaymentDetails() == null)
									&& (company.getNextPaymentDate() != null);
							KendisStats kendisStats = kendisStatsRepository.findByCompanyId(company.getId());
							Map<String, Object> statsMap = new HashMap<String, Object>();
							if (!PropertyValidator.isValid(kendisStats)) {
								kendisStats = new KendisStats();
							} else {
								String statsMapStr = kendisStats.getStats();
								TypeToken<HashMap<String, Object>> T = new TypeToken<HashMap<String, Object>>() {
								};
								statsMap = gson.fromJson(statsMapStr, T.getType());
							}
							statsMap.put("signupDate", signupDate);
							statsMap.put("expiryDate", expiryDate);
							statsMap.put("nextPaymentDate", nextPaymentDate);
							statsMap.put("isManualPayment", isManualPayment);
							statsMap.put("name", company.getName());
							statsMap.put("prefix", company.getUrlPrefix());
							if (PropertyValidator.isValid(loggedInUser.getContact()))
								kendisStats.setContact(loggedInUser.getContact());
							kendisStats.setCompanyId(company.getId());
							kendisStats.setStats(gson.toJson(statsMap));
							kendisStats.setLastActive(new Date());
							kendisStatsRepository.save(kendisStats);
						} catch (Exception ex) {
							LOGGER.error(StringUtils.getTraceString(ex));
						}
					}
				}).start();
			}
			List<AlmAccount> accounts = aLMSyncService.fetchJiraAccount(true);
			if (PropertyValidator.isValid(accounts) && PropertyValidator.isValid(userObject.getAlmCredentials())) {
				AlmAccUser accUser = userObject.getAlmCredentials().get(0);
				boolean almAccountFound = false;
				for (AlmAccount account : accounts) {
					if (accUser.getAlmAccId().equals(account.getId())) {
						almAccountFound = true;
					}
				}
				if (!almAccountFound) {
					userObject.getAlmCredentials().remove(0);
				}
			}
			
			if (!isFeatureConfigMetaSynced(EnumFeatureConfigMeta.PIAGENDA.getCode())) {
				LOGGER.debug("PI Agenda config not found adding meta");
				setFeatureConfigMetaSynced(EnumFeatureConfigMeta.PIAGENDA.getCode());
			}

			return userObject;
		} catch (Exception ex) {
			LOGGER.error(StringUtils.getTraceString(ex));
		}
		return null;
	}

}
