package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.AuditLog;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.StrategicThemesPortfolio;
import com.bradevan.safe.persistence.entity.Team;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.AuditLogRepository;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepositoryImpl;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.StrategicThemesPortfolioRepository;
import com.bradevan.safe.persistence.repository.TeamRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import org.bson.types.ObjectId;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	private static final Logger LOGGER = LoggerFactory.getLogger(ObjectiveServiceImpl.class);

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private TeamRepository teamRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private AuditLogRepository auditLogRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Autowired
	private CustomRepositoryImpl customRepositoryImpl;

	@Autowired
	private StrategicThemesPortfolioRepository strategicThemesPortfolioRepository;

	/**
	 * Resolves final linked collections and portfolio sync targets for custom view create/update flow,
	 * saves the view, and creates/removes workspace access roles for LDAP users/groups and
	 * custom-view scope.
	 */
	@Override
	public HashMap<String, Object> cvSave(ObjectiveCustomView customView) throws Exception {
		HashMap<String, Object> response = new HashMap<String, Object>();

		// Handle linked collections
		List<String> selectedCollectionIds = customView.getLinkedCollections();
		List<String> collectionIds = new ArrayList<>();
		// Handle StrategicThemesPortfolios
		List<String> selectedPortfolioIds = customView.getStrategicThemePortfolios();
		List<String> portfoliosToAdd = new ArrayList<>();
		List<String> portfoliosToRemove = new ArrayList<>();
		if (customView.getId() == null) {
			customView.setKey(customRepositoryImpl.generateKey("CV"));
			// New custom view - add all selected collections
			if (PropertyValidator.isValid(selectedCollectionIds)) {
				collectionIds.addAll(selectedCollectionIds);
			}
			if (PropertyValidator.isValid(selectedPortfolioIds)) {
				portfoliosToAdd.addAll(selectedPortfolioIds);
			}
		} else {
			ObjectiveCustomView existingView = objectiveCustomViewRepository.findOne(customView.getId());
			if (PropertyValidator.isValid(existingView) && !PropertyValidator.isValid(customView.getBaseItemLinks())) {
				customView.setBaseItemLinks(existingView.getBaseItemLinks());
			}

			// If there are existing linked collections, only add newly added ones
			if (PropertyValidator.isValid(existingView) && PropertyValidator.isValid(existingView.getLinkedCollections())
					&& PropertyValidator.isValid(selectedCollectionIds)) {
				Set<String> existingCollectionIds = new HashSet<>(existingView.getLinkedCollections());
				collectionIds = selectedCollectionIds.stream().filter(id -> !existingCollectionIds.contains(id))
						.collect(Collectors.toList());
			} else if (PropertyValidator.isValid(selectedCollectionIds)) {
				// No existing collections, add all selected ones
				collectionIds.addAll(selectedCollectionIds);
			}

			// Handle PortFolios
			List<String> existingPortfolioIds = PropertyValidator.isValid(existingView)
					? existingView.getStrategicThemePortfolios() : null;
			if (PropertyValidator.isValid(selectedPortfolioIds)) {
	            // Find portfolios to add (in selected but not in existing)
	            Set<String> existingPortfolioSet = PropertyValidator.isValid(existingPortfolioIds) ? 
	                new HashSet<>(existingPortfolioIds) : new HashSet<>();
	            portfoliosToAdd = selectedPortfolioIds.stream()
	                .filter(id -> !existingPortfolioSet.contains(id))
	                .collect(Collectors.toList());
	            // Find portfolios to remove (in existing but not in selected)
	            if (PropertyValidator.isValid(existingPortfolioIds)) {
	                Set<String> selectedPortfolioSet = new HashSet<>(selectedPortfolioIds);
	                portfoliosToRemove = existingPortfolioIds.stream()
	                    .filter(id -> !selectedPortfolioSet.contains(id))
	                    .collect(Collectors.toList());
	            }
			} else if (PropertyValidator.isValid(existingPortfolioIds)) {
	            // If no selected portfolios but existing ones, remove all existing
				portfoliosToRemove.addAll(existingPortfolioIds);
			}
		}

		response.put("success", true);

		// Save the custom view first
		ObjectiveCustomView savedCustomView = objectiveCustomViewRepository.save(customView);

		// Process collections and groups
		if (PropertyValidator.isValid(collectionIds)) {
			processLinkedCollections(collectionIds, savedCustomView);
		}

		// Sync portfolios
		if (PropertyValidator.isValid(portfoliosToAdd)) {
			syncPortfoliosAddTheme(portfoliosToAdd, savedCustomView.getId());
		}
		if (PropertyValidator.isValid(portfoliosToRemove)) {
			syncPortfoliosRemoveTheme(portfoliosToRemove, savedCustomView.getId());
		}

		if (PropertyValidator.isValid(customView.getAccessRoles())) {
			for (WorkSpaceAccessRole accessRole : customView.getAccessRoles()) {
				if (PropertyValidator.isValid(accessRole.getUser())) {
					if (accessRole.getUser().isLdap()) {
						accessRole.getUser().setId(null);
						User ldapUser = userRepository.findByUserCompanies_Company_IdAndUserNameIgnoreCase(
								UserContextUtil.getUserContext().getCurrentCompany().getId(),
								accessRole.getUser().getUserName().toLowerCase());
						if (PropertyValidator.isValid(ldapUser)) {
							accessRole.setUser(ldapUser);
						} else {
							String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
							accessRole.getUser().setUserCompanies(new ArrayList<>());
							UserCompany userCompany = new UserCompany();
							userCompany.setCompany(new Company(cid));
							userCompany.setIsGuest(accessRole.getUser().getIsGuest());
							accessRole.getUser().getUserCompanies().add(userCompany);
							accessRole.getUser().setUserName(accessRole.getUser().getUserName().toLowerCase());
							accessRole.setUser(userRepository.save(accessRole.getUser()));
						}
					}
				} else if (PropertyValidator.isValid(accessRole.getGroup())) {
					if (accessRole.getGroup().isLdap()) {
						accessRole.getGroup().setId(null);
						Group ldapGroup = groupRepository.findByTitle(accessRole.getGroup().getTitle());
						if (PropertyValidator.isValid(ldapGroup)) {
							accessRole.setGroup(ldapGroup);
						} else {
							accessRole.setGroup(groupRepository.save(accessRole.getGroup()));
						}
					}
				}
				ObjectiveCustomView tempView = new ObjectiveCustomView();
				tempView.setId(savedCustomView.getId());
				accessRole.setCustomView(tempView);
				WorkSpace objectiveWorkspace = workSpaceRepository.findByIsModuleIsTrueAndModuleType("Objectives");
				accessRole.setWorkSpace(objectiveWorkspace);
			}

			// Get existing access roles for this custom view
			List<WorkSpaceAccessRole> existingRoles = workSpaceAccessRoleRepository.findByCustomView(savedCustomView);

			// Remove roles that are no longer in the updated list
			if (PropertyValidator.isValid(existingRoles)) {
				Set<WorkSpaceAccessRole> existingRoleSet = new HashSet<>(existingRoles);
				Set<WorkSpaceAccessRole> newRoleSet = new HashSet<>(customView.getAccessRoles());

				// Find roles to delete
				Set<WorkSpaceAccessRole> rolesToRemove = new HashSet<>(existingRoleSet);
				rolesToRemove.removeAll(newRoleSet);

				if (!rolesToRemove.isEmpty()) {
					workSpaceAccessRoleRepository.delete(rolesToRemove);
				}
			}
			workSpaceAccessRoleRepository.save(customView.getAccessRoles());
		} else {
			List<WorkSpaceAccessRole> existingRoles = workSpaceAccessRoleRepository.findByCustomView(savedCustomView);
			if (PropertyValidator.isValid(existingRoles)) {
				workSpaceAccessRoleRepository.delete(existingRoles);
			}
		}

		// Set the teams on the custom view from its associated team ids
		if (PropertyValidator.isValid(customView)) {
			Set<String> teamIds = new HashSet<>(); // Use HashSet to avoid duplicates
			if (PropertyValidator.isValid(customView.getAssociatedTeams())) {
				teamIds.addAll(customView.getAssociatedTeams());
			}
			if (PropertyValidator.isValid(teamIds)) {
				List<Team> teams = teamRepository.findByIdIn(new ArrayList<>(teamIds));

				if (PropertyValidator.isValid(teams)) {
					customView.setTeams(teams);
				}
			}
		}

		response.put("view", customView);
		return response;
	}

	/** Creates an Objective-Group base item for each linked collection (workspace), then links it
	 * with the custom view and ART link metadata before updating the custom view.
	 */
	private void processLinkedCollections(List<String> collectionIds, ObjectiveCustomView savedCustomView)
			throws Exception {
		List<WorkSpace> collections = workSpaceRepository.findByIdIn(collectionIds);

		// Get workflow and default status
		List<WorkFlow> workFlows = workFlowRepository.findAllByWorkflowType(EnumKendis.GROUP_OBJECTIVE.getCode());
		Status todoStatus = null;
		if (!workFlows.isEmpty()) {
			List<Status> statuses = statusRepository.findByWorkFlow(workFlows.get(0));
			todoStatus = statuses.stream().filter(status -> "ToDo".equals(status.getCategory())).findFirst()
					.orElse(null);
		}

		// Create base items and links
		for (WorkSpace collection : collections) {
			BaseItem group = createBaseItem(collection, savedCustomView, todoStatus);
			BaseItem savedGroup = baseItemRepository.save(group);
			BaseItemLink cvLink = createBaseItemLink("objective-group", savedGroup.getId());
			cvLink = baseItemLinkRepository.save(cvLink);
			// Update custom view links
			List<BaseItemLink> itemLinks = new ArrayList<>(
					savedCustomView.getBaseItemLinks() != null ? savedCustomView.getBaseItemLinks()
							: Collections.emptyList());
			itemLinks.add(cvLink);
			savedCustomView.setBaseItemLinks(itemLinks);
			objectiveCustomViewRepository.save(savedCustomView);
		}
	}

	/**
	 * Adds the objective custom view id to the linked custom views of every selected
	 * StrategicThemesPortfolio (deduped).
	 */
	private void syncPortfoliosAddTheme(List<String> portfolioIds, String themeId) {
		if (!PropertyValidator.isValid(portfolioIds) || !PropertyValidator.isValid(themeId)) {
			return;
		}

		List<StrategicThemesPortfolio> portfolios = strategicThemesPortfolioRepository.findAll().stream()
				.filter(p -> portfolioIds.contains(p.getId())).collect(Collectors.toList());

		for (StrategicThemesPortfolio portfolio : portfolios) {
			List<String> linkedThemes = portfolio.getLinkedCustomViews();
			if (linkedThemes == null) {
				linkedThemes = new ArrayList<>();
				portfolio.setLinkedCustomViews(linkedThemes);
			}
			if (!linkedThemes.contains(themeId)) {
				linkedThemes.add(themeId);
				strategicThemesPortfolioRepository.save(portfolio);
				LOGGER.info("Added theme {} to portfolio {}", themeId, portfolio.getId());
			}
		}
	}

	/**
	 * Removes the objective custom view id from the linked custom views of every selected
	 * StrategicThemesPortfolio; only saves portfolios that actually contained the id.
	 */
	private void syncPortfoliosRemoveTheme(List<String> portfolioIds, String themeId) {
		if (!PropertyValidator.isValid(portfolioIds) || !PropertyValidator.isValid(themeId)) {
			return;
		}

		List<StrategicThemesPortfolio> portfolios = strategicThemesPortfolioRepository.findAll().stream()
				.filter(p -> portfolioIds.contains(p.getId())).collect(Collectors.toList());

		for (StrategicThemesPortfolio portfolio : portfolios) {
			List<String> linkedThemes = portfolio.getLinkedCustomViews();
			if (PropertyValidator.isValid(linkedThemes) && linkedThemes.contains(themeId)) {
				linkedThemes.remove(themeId);
				strategicThemesPortfolioRepository.save(portfolio);
				LOGGER.debug("Removed theme {} from portfolio {}", themeId, portfolio.getId());
			}
		}
	}

	/** Builds unsaved Objective-Group BaseItem with status/title and attached base item links. */
	private BaseItem createBaseItem(WorkSpace collection, ObjectiveCustomView savedCustomView, Status todoStatus)
			throws Exception {
		BaseItem group = new BaseItem();
		group.setType("Objective-Group");
		group.setHeaderColor(collection.getColor());
		group.setTitle(collection.getTitle());
		group.setLinkedCustomView(savedCustomView.getId());
		group.setStatus(todoStatus);
		List<BaseItemLink> links = Arrays.asList(
				createBaseItemLink("Objective-Group", "0", "-1", EnumKendis.ART_LINK_OBJECTIVE.getCode()),
				createBaseItemLink("Objective-Group", "0", collection.getId(),
						EnumKendis.ART_LINK_OBJECTIVE.getCode()),
				createBaseItemLink("custom-view", savedCustomView.getId()));

		group.setBaseItemLinks(baseItemLinkRepository.save(links));
		return group;
	}

	/** Creates a new BaseItemLink with generated id and default weightage 1.0 for baseItemId linking. */
	private BaseItemLink createBaseItemLink(String type, String baseItemId) throws Exception {
		BaseItemLink link = new BaseItemLink();
		link.setId(ObjectId.get().toString());
		link.setType(type);
		link.setBaseItemId(baseItemId);
		link.setWeightage(1.0);
		return link;
	}

	/** Creates a team/session/link-type BaseItemLink with generated id and default weightage 1.0. */
	private BaseItemLink createBaseItemLink(String type, String teamId, String sessionId, String linkType)
			throws Exception {
		BaseItemLink link = new BaseItemLink();
		link.setId(ObjectId.get().toString());
		link.setType(type);
		link.setTeamId(teamId);
		link.setSessionId(sessionId);
		link.setLinkType(linkType);
		link.setWeightage(1.0);
		return link;
	}

	/** Creates a team/session/link-type BaseItemLink with explicit weightage value. */
	private BaseItemLink createBaseItemLink(String type, String teamId, String sessionId, String linkType,
			double weightage) throws Exception {
		BaseItemLink link = new BaseItemLink();
		link.setId(ObjectId.get().toString());
		link.setType(type);
		link.setTeamId(teamId);
		link.setSessionId(sessionId);
		link.setLinkType(linkType);
		link.setWeightage(weightage);
		return link;
	}

	/**
	 * Updates custom view archive flag (archive=>rowStatus 1 else 0) by ID and archives the
	 * linked objective-group base items and their links, writing an audit log entry per group.
	 */
	@Override
	public HashMap<String, Object> cvArchieveCustomView(HashMap<String, Object> params) {
		Boolean archive = (Boolean) params.get("archive");
		String viewId = (String) params.get("viewId");
		HashMap<String, Object> response = new HashMap<String, Object>();

		ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(viewId);

		if (PropertyValidator.isValid(customView)) {
			if (archive) {
				customView.setRowStatus(1);
			} else {
				customView.setRowStatus(0);
			}

			List<String> groupIds = new ArrayList<String>();
			if (PropertyValidator.isValid(customView.getBaseItemLinks())) {
				for (BaseItemLink link : customView.getBaseItemLinks()) {
					if (PropertyValidator.isValid(link) && link.getType().equals("objective-group")) {
						groupIds.add(link.getBaseItemId());
					}
				}
			}

			List<BaseItem> objectiveGroupList = baseItemRepository.findByIdIn(groupIds);
			for (BaseItem group : objectiveGroupList) {
				group.setArchive(true);
				baseItemRepository.save(group);

				group.getBaseItemLinks().forEach(link -> {
					if (!PropertyValidator.isValid(link.getBaseItemId()) && !link.getType().equals("custom-view")) {
						link.setArchive(true);
						baseItemLinkRepository.save(link);
					}
				});
				AuditLog auditLogEntry = new AuditLog();
				auditLogEntry.setEventType("CUSTOM_OBJECTIVE_DELETE");
				auditLogEntry.setEventText("Custom Objective " + group.getTitle() + " deleted");
				auditLogEntry.setSessionId("-1");
				auditLogRepository.save(auditLogEntry);
			}

			objectiveCustomViewRepository.save(customView);

			response.put("success", true);
			response.put("view", customView);
		} else {
			response.put("success", false);
		}

		return response;
	}

	/**
	 * Links multiple existing objective-group base items to a custom view after validating view
	 * existence/non-empty selected IDs and rejecting already-linked duplicates.
	 */
	@Override
	public HashMap<String, Object> cvLinkGroupsToCustomView(HashMap<String, Object> params) {
		String viewId = (String) params.get("viewId");
		List<String> selectedGropIds = (List<String>) params.get("selectedGropIds");
		HashMap<String, Object> response = new HashMap<String, Object>();

		ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(viewId);

		if (PropertyValidator.isValid(customView)) {
			if (PropertyValidator.isValid(selectedGropIds)) {
				HashMap<String, String> duplicationCheckMap = new HashMap<String, String>();
				for (String gId : selectedGropIds) {
					duplicationCheckMap.put(gId, gId);
				}

				boolean alreadyExist = false;
				if (PropertyValidator.isValid(customView.getBaseItemLinks())) {
					for (BaseItemLink link : customView.getBaseItemLinks()) {
						if (PropertyValidator.isValid(link) && link.getType().equals("objective-group")
								&& duplicationCheckMap.containsKey(link.getBaseItemId())) {
							alreadyExist = true;
							break;
						}
					}
				}

				if (alreadyExist) {
					response.put("success", false);
					response.put("reason", "One or more group is already linked");
				} else {
					ArrayList<BaseItemLink> baseItemLinksToSave = new ArrayList<BaseItemLink>();
					List<BaseItem> objectiveGroups = baseItemRepository.findByIdIn(selectedGropIds);
					if (customView.getBaseItemLinks() == null) {
						customView.setBaseItemLinks(new ArrayList<BaseItemLink>());
					}

					for (String gId : selectedGropIds) {
						BaseItemLink link = new BaseItemLink();
						link.setId(ObjectId.get().toString());
						link.setType("objective-group");
						link.setBaseItemId(gId);

						baseItemLinksToSave.add(link);
						customView.getBaseItemLinks().add(link);
					}

					for (BaseItem objectiveGroup : objectiveGroups) {
						BaseItemLink link = new BaseItemLink();
						link.setId(ObjectId.get().toString());
						link.setType("custom-view");
						link.setBaseItemId(customView.getId());
						baseItemLinksToSave.add(link);

						if (objectiveGroup.getBaseItemLinks() == null) {
							objectiveGroup.setBaseItemLinks(new ArrayList<BaseItemLink>());
						}
						objectiveGroup.getBaseItemLinks().add(link);
					}

					baseItemLinkRepository.save(baseItemLinksToSave);
					baseItemRepository.save(objectiveGroups);
					objectiveCustomViewRepository.save(customView);

					response.put("success", true);
					response.put("view", customView);
				}
			} else {
				response.put("success", false);
				response.put("reason", "No group to link");
			}
		} else {
			response.put("success", false);
			response.put("reason", "No custom view found");
		}

		return response;
	}

	/**
	 * Marks an objective custom view as favourite by userId: adds/removes user id from favouriteUserList,
	 * clears/sets favouriteSequence accordingly, persists the view, and returns it in response payload.
	 */
	@Override
	public HashMap<String, Object> cvMarkViewFavourite(String id, HashMap<String, Object> requestBody)
			throws Exception {
		HashMap<String, Object> response = new HashMap<String, Object>();
		String userId = UserContextUtil.getUserContext().getLoggedInUser().getId();
		ObjectiveCustomView view = objectiveCustomViewRepository.findOne(id);
		if (PropertyValidator.isValid(view) && PropertyValidator.isValid(userId)) {
			if (!PropertyValidator.isValid(view.getFavouriteUserList())) {
				view.setFavouriteUserList(new ArrayList<>());
			}
			if (view.getFavouriteUserList().contains(userId)) {
				view.getFavouriteUserList().remove(userId);
				view.setFavouriteSequence(null);
			} else {
				view.getFavouriteUserList().add(userId);
				view.setFavouriteSequence((double) (System.nanoTime() / 100000L));
			}
			view = objectiveCustomViewRepository.save(view);
			response.put("customView", view);
			response.put("success", true);
		} else {
			response.put("reason", "no custom view found or invalid user id");
			response.put("success", false);
		}
		return response;
	}
}
