/*
 * Answers user and company questions from Spring Data repositories and keeps a seven-step
 * onboarding checklist. The counting methods load users who have a non-archived membership in a
 * company, then recount those memberships themselves. getPackageLimitCount adds pending
 * invitations to the user total. The checklist is stored in FeatureSetupProgress records as a list
 * of single-key maps, each holding label, completed and order: createOnboardGuide seeds it,
 * setOnboardingMeta sets one step's flag in the first stored record, and checkOnboardingMeta
 * derives every flag from whether related tables hold rows. The class-level @Transactional wraps
 * each public call, so the seven setOnboardingMeta calls made inside checkOnboardingMeta share its
 * transaction.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.AlmConfigurations;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.FeatureSetupProgress;
import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.PiAgenda;
import com.bradevan.safe.persistence.entity.Risk;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.TFSAlmConfigurations;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.repository.AlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.FeatureSetupProgressRepository;
import com.bradevan.safe.persistence.repository.InvitationRepository;
import com.bradevan.safe.persistence.repository.ItemJiraDependencyRepository;
import com.bradevan.safe.persistence.repository.ItemRepository;
import com.bradevan.safe.persistence.repository.PiAgendaRepository;
import com.bradevan.safe.persistence.repository.RiskRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.TFSAlmConfigurationsRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("userService")
@Transactional
class UserServiceImpl implements UserService {

	private static final Logger LOGGER = LoggerFactory.getLogger(UserServiceImpl.class);

	/**
	 * User repository
	 */
	@Autowired
	private UserRepository userRepository;
	
	/**
	 * Holds the onboarding checklist records that all three onboarding methods read or write.
	 */
	@Autowired
	FeatureSetupProgressRepository featureSetupProgressRepository; 
	
	/**
	 * Alm configuration repository
	 */
	@Autowired
	private AlmConfigurationsRepository almConfigurationsRepository;

	/**
	 * Session board repository
	 */
	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	/**
	 * Invitation repository
	 */
	@Autowired
	private InvitationRepository invitationRepository;

	/**
	 * Item repository
	 */
	@Autowired
	private ItemRepository itemRepository;

	/**
	 * Item jira dependency repository
	 */
	@Autowired
	private ItemJiraDependencyRepository itemJiraDependencyRepository;

	/**
	 * Risk repository
	 */
	@Autowired
	private RiskRepository riskRepository;

	/**
	 * PiAgenda repository
	 */
	@Autowired
	private PiAgendaRepository piAgendaRepository;

	/**
	 * This table having rows is enough, on its own, to mark Connect_To_Jira as done.
	 */
	@Autowired
	private TFSAlmConfigurationsRepository tfsAlmConfigurationsRepository;
	
	/**
	 * Custom repository impl
	 */
	@Autowired
	private CustomRepositoryImpl<?> customRepositoryImpl;
	
	@Override
	public User findByUserName(String userName) {
		// The match ignores case, so "Alice" and "alice" resolve to the same user.
		return this.userRepository.findByUserNameIgnoreCase(userName);
	}

	@Override
	public Long findActiveUserByCompanyId(String companyId) {
		Long activeUserCount = 0L;
		// Any exception, for example from a membership with no company, returns the count reached
		// so far instead of propagating.
		try {
			List<User> companiesUsers = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(companyId, false);
			for(User user: companiesUsers) {
				for(UserCompany uc: user.getUserCompanies()) {
					// The query selects users by any non-archived membership, but each user's
					// other memberships come back too, so every membership is rechecked for this
					// company, active and not guest. A user with memberships in companies A and B
					// adds 1 when counting A.
					if(uc.getCompany().getId().equals(companyId) && uc.getIsActive() && !uc.getIsGuest()) {
						activeUserCount++;
					}
				}
			}
			return activeUserCount;
		} catch (Exception e) {
			return activeUserCount;
		}
	}

	/**
	 * Returns true only when the user has a membership in this company and the company itself is
	 * flagged premium, so premium is a property of the company, not the user.
	 */
	@Override
	public boolean isPremiumPackageUser(User user, Company company) {
		// Both arguments must pass PropertyValidator.isValid or an IllegalArgumentException is
		// thrown. A user with no memberships falls back to an empty list and so yields false.
		if(PropertyValidator.isValid(user) && PropertyValidator.isValid(company)) {
			// Null checks on user and user company object
			List<UserCompany> userCompanies = PropertyValidator.isValid(user.getUserCompanies()) ? user.getUserCompanies(): new ArrayList<UserCompany>();
			// Here we are finding matching company based on company id
			Optional<UserCompany> loggedInCompany = userCompanies.stream()
					.filter(userCompany -> PropertyValidator.isValid(userCompany.getCompany())
							&& company.getId().equals(userCompany.getCompany().getId())).findFirst();
			// Here we will return package status if use has company related to user company object
			return loggedInCompany.isPresent() && company.getIsPremium() ? true : false;
		} else {
			throw new IllegalArgumentException("User or Company is null");
		}
	}

	@Override
	public Long findActiveGuestUserByCompanyId(String companyId) {
		long activeGuestUserCount = 0;
		try {
			List<User> companiesUsers = userRepository.findByUserCompanies_Company_IdAndUserCompanies_isArchive(companyId, false);
			for(User user: companiesUsers) {
				for(UserCompany uc: user.getUserCompanies()) {
					// Unlike the non-guest count, memberships whose company fails validation are
					// skipped, only guest memberships count, and exceptions are logged before the
					// partial count is returned.
					if(PropertyValidator.isValid(uc.getCompany()) && uc.getCompany().getId().equals(companyId) && uc.getIsActive() && uc.getIsGuest()) {
						activeGuestUserCount++;
					}
				}
			}
			return activeGuestUserCount;
		} catch (Exception ex) {
			UserServiceImpl.LOGGER.error("Exception -> findActiveGuestUserByCompanyId <-", ex);
			return activeGuestUserCount;
		}
		
	}
	
	@Override
	public void createOnboardGuide() {
		FeatureSetupProgress featuresList = new FeatureSetupProgress();
		List<Map<String,Object>> featureProgressList = new ArrayList<>();
		String labelKey = "label";
		String completedKey = "completed";
		String orderkey = "order";
		List<String> keys = new ArrayList<>();
		keys.add("Connect_To_Jira");
		keys.add("Create_Board");
		keys.add("Get_Features_from_Jira");
		keys.add("Create_Dependencies");
		keys.add("Manage_Objectives");
		keys.add("ROAM_Risks");
		keys.add("Start_Planning_Agenda");
		// Orders start at 1 and follow the list, so Connect_To_Jira gets 1 and
		// Start_Planning_Agenda gets 7.
		int i=1;
		for(String key : keys) {
			Map<String, Object> keyMeta = new HashMap<>();
			Map<String, Object> metaData = new HashMap<>();
			metaData.put(labelKey, key);
			metaData.put(completedKey, false);
			metaData.put(orderkey, i++);		
			keyMeta.put(key, metaData);
			featureProgressList.add(keyMeta);
		}
		
		featuresList.setFeatureSetup(featureProgressList);
		// Each call saves a new record, while setOnboardingMeta only ever reads the first record
		// that findAll returns.
		featureSetupProgressRepository.save(featuresList);
	}

	/**
	 * Sets the completed flag of the named step to status and returns the step list it worked on.
	 */
	@Override
	public List<Map<String, Object>> setOnboardingMeta(String key, boolean status) {
		try {
			List<FeatureSetupProgress> onboardingData = featureSetupProgressRepository.findAll();
			List<Map<String,Object>> fetureSetup = new ArrayList<>();
			FeatureSetupProgress featuresList = new FeatureSetupProgress();
			if(PropertyValidator.isValid(onboardingData)) {
				// Only the first stored record is consulted; any later records are ignored.
				fetureSetup = onboardingData.get(0).getFeatureSetup();
			}
			if(PropertyValidator.isValid(fetureSetup)) {
				// An invalid key returns the stored list unchanged and saves nothing.
				if(PropertyValidator.isValid(key)) {
					for(int i=0;i<fetureSetup.size();i++) {
						Map<String, Object> obj = fetureSetup.get(i);
						// Entries whose map lacks this key are left as they are; if the key
						// appears in several entries, all of them are updated.
						if(obj.get(key) != null) {
							((Map<String, Object>) obj.get(key)).put("completed", status);
							fetureSetup.set(i, obj);
						}
					}
					onboardingData.get(0).setFeatureSetup(fetureSetup);
					// Saves the whole list of records, including the updated first one.
					featureSetupProgressRepository.save(onboardingData);
				}
			} else {
				// When no step list is stored, a one-entry list is built for this key, using
				// "orderKey" set to 1, and returned without being written to the repository.
				Map<String, Object> feaObjMeta = new HashMap<>();
				Map<String, Object> keyMeta = new HashMap<>();
				feaObjMeta.put("label", key);
				feaObjMeta.put("completed", status);
				feaObjMeta.put("orderKey", 1);
				keyMeta.put(key, feaObjMeta);
				fetureSetup.add(keyMeta);
				featuresList.setFeatureSetup(fetureSetup);
			}
			return fetureSetup;
		} catch(Exception ex) {
			// On error the full trace is logged and null is returned, so callers get null rather
			// than an exception.
			UserServiceImpl.LOGGER.error(StringUtils.getTraceString(ex));
			return null;
		}
		
	}

	@Override
	public FeatureSetupProgress checkOnboardingMeta() {
		FeatureSetupProgress progress = new FeatureSetupProgress();
		List<Map<String,Object>> fetureSetup = new ArrayList<>();
		List<AlmConfigurations> almConfig = almConfigurationsRepository.findAll();
		List<TFSAlmConfigurations> tfsAlmConfigs = tfsAlmConfigurationsRepository.findAll();
		List<SessionBoard> sessionBoards = sessionBoardRepository.findAll();
		List<Item> items = itemRepository.findAll();
		List<ItemJiraDependency> jiraLinks = itemJiraDependencyRepository.findAll();
		List<Risk> risks = riskRepository.findAll();
		List<PiAgenda> agenda = piAgendaRepository.findAll();
		// Becomes true when any session board has a non-empty objective id list, and then serves
		// as the Manage_Objectives flag.
		Boolean riskPresent = false;
		for(SessionBoard sessionboard : sessionBoards) {
			if(PropertyValidator.isValid(sessionboard.getObjectiveIds())) {
				if(sessionboard.getObjectiveIds().size() > 0) {
					riskPresent = true;
					break;
				}
			}
		}
		
		
		// Connect to Jira
		if(!PropertyValidator.isValid(almConfig) && !PropertyValidator.isValid(tfsAlmConfigs)) {
			// Connect_To_Jira is false only when both ALM configuration tables are empty. Each
			// setOnboardingMeta call returns the full stored step list, which is appended here in
			// step order.
			fetureSetup.addAll(setOnboardingMeta("Connect_To_Jira", false));
		} else {
			fetureSetup.addAll(setOnboardingMeta("Connect_To_Jira", true));
		}
		
		// The remaining steps are true when their table has any rows; for example, a single Risk
		// row marks ROAM_Risks as done.
		if(PropertyValidator.isValid(sessionBoards)) {
			fetureSetup.addAll(setOnboardingMeta("Create_Board", true));
		} else {
			fetureSetup.addAll(setOnboardingMeta("Create_Board", false));
		}
		
		if(PropertyValidator.isValid(items)) {
			fetureSetup.addAll(setOnboardingMeta("Get_Features_from_Jira", true));
		} else {
			fetureSetup.addAll(setOnboardingMeta("Get_Features_from_Jira", false));
		}
		
		if(PropertyValidator.isValid(jiraLinks)) {
			fetureSetup.addAll(setOnboardingMeta("Create_Dependencies", true));
		} else {
			fetureSetup.addAll(setOnboardingMeta("Create_Dependencies", false));
		}
		
		fetureSetup.addAll(setOnboardingMeta("Manage_Objectives", riskPresent));

		
		if(PropertyValidator.isValid(risks)) { 
			fetureSetup.addAll(setOnboardingMeta("ROAM_Risks", true));
		} else {
			fetureSetup.addAll(setOnboardingMeta("ROAM_Risks", false));
		}
		
		if(PropertyValidator.isValid(agenda)) {
			fetureSetup.addAll(setOnboardingMeta("Start_Planning_Agenda", true));
		} else {
			fetureSetup.addAll(setOnboardingMeta("Start_Planning_Agenda", false));
		}
		progress.setFeatureSetup(fetureSetup);
		// Saved as a further record, while setOnboardingMeta keeps reading the first one.
		featureSetupProgressRepository.save(progress);
		return progress;
	}

	@Override
	public Map<String, Long> getPackageLimitCount(Company company) {
		Map<String, Long> packageLimitCount = new HashMap<>();
		// Invitations are counted by the company's tenant and exclude archived ones.
		long invitationCount = invitationRepository.countByTenantAndArchiveFalse(company.getTenant());
		Long usersCount = customRepositoryImpl.findActiveUserCountAndActiveGuesUserUserCount(company.getId(), false);
		// Pending invitations count against the user limit; for example, 8 active users and 2
		// invitations give a userCount of 10, compared with pkgUserCount. The guest total gets no
		// such addition.
		usersCount = usersCount + invitationCount;
        Long pkgUsersCount = company.getUserCount();
        Long guestUserCount = customRepositoryImpl.findActiveUserCountAndActiveGuesUserUserCount(company.getId(), true);
        Long pkgGuestUsersCount = company.getGuestUserCount();
        packageLimitCount.put("userCount", usersCount);
        packageLimitCount.put("pkgUserCount", pkgUsersCount);
        packageLimitCount.put("guestUserCount", guestUserCount);
        packageLimitCount.put("pkgGuestUserCount", pkgGuestUsersCount);
        packageLimitCount.put("invitationCount", invitationCount);
        return packageLimitCount;
	}

}
