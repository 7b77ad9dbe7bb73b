package com.bradevan.safe.service;
import com.bradevan.safe.enums.EnumKendis;
import com.bradevan.safe.persistence.entity.BaseItem;
import com.bradevan.safe.persistence.entity.BaseItemLink;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.Group;
import com.bradevan.safe.persistence.entity.ObjectiveCustomView;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.entity.UserCompany;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkSpace;
import com.bradevan.safe.persistence.entity.WorkSpaceAccessRole;
import com.bradevan.safe.persistence.repository.BaseItemLinkRepository;
import com.bradevan.safe.persistence.repository.BaseItemRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.GroupRepository;
import com.bradevan.safe.persistence.repository.ObjectiveCustomViewRepository;
import com.bradevan.safe.persistence.repository.SessionRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceAccessRoleRepository;
import com.bradevan.safe.persistence.repository.WorkSpaceRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import com.bradevan.safe.vos.Attachment;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.bson.types.ObjectId;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ObjectiveServiceImpl implements ObjectiveService {

	@Autowired
	private BaseItemRepository baseItemRepository;

	@Autowired
	private BaseItemLinkRepository baseItemLinkRepository;

	@Autowired
	private SessionRepository sessionRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;

	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private UserRepository userRepository;

	@Autowired
	private WorkSpaceRepository workSpaceRepository;

	@Autowired
	private GroupRepository groupRepository;

	@Autowired
	private WorkSpaceAccessRoleRepository workSpaceAccessRoleRepository;

	@Autowired
	private ObjectiveCustomViewRepository objectiveCustomViewRepository;

	@Autowired
	private CustomRepository customRepository;

	@Autowired
	private AttachmentService attachmentService;



	@Override
	public HashMap<String, Object> getObjectivesOfSelectedGroup(HashMap<String, Object> requestBody)
			throws Exception
	{
		HashMap<String, Object> response = new HashMap<String, Object>();

		String sessionId = (String) requestBody.get("sessionId");
		String responsibleFieldid = (String) requestBody.get("responsibleFieldId");
		List<String> groupIds = (List<String>) requestBody.get("groupIds");
		ArrayList<ObjectId> objectiveIds = new ArrayList<>();
		List<BaseItem> objectiveGroupList = baseItemRepository.findByIdIn(groupIds);

		if (PropertyValidator.isValid(objectiveGroupList))
		{
			Map<String, List<BaseItem>> objectiveMappedByGroup = new HashMap<String, List<BaseItem>>();
			for (BaseItem objectiveGroup : objectiveGroupList)
			{
				for (BaseItemLink link : objectiveGroup.getBaseItemLinks())
				{

					if (PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive() )
					{
						boolean isDefaultGroup = objectiveGroup.getIsDefaultGroup();
						boolean isSessionMatch = sessionId.equals(link.getSessionId());

						if (isDefaultGroup && !isSessionMatch)
						{
							continue;
						}

						if ( !PropertyValidator.isValid(objectiveMappedByGroup.get(link.getBaseItemId())) )
						{
							objectiveMappedByGroup.put(link.getBaseItemId(), new ArrayList<BaseItem>());
						}
						List<BaseItem> objGroups = objectiveMappedByGroup.get(link.getBaseItemId());
						objGroups.add(objectiveGroup);
						objectiveMappedByGroup.put(link.getBaseItemId(), objGroups);
						objectiveIds.add(new ObjectId(link.getBaseItemId()));
					}
				}
			}
			if (PropertyValidator.isValid(objectiveIds))
			{
				List<BaseItem> objectivesList = loadObjectivesByBaseItemId(objectiveIds);
				objectivesList = applyAllObjectiveFilters(requestBody, objectivesList, 1);
				if (PropertyValidator.isValid(objectivesList))
				{

					Map<String, BaseItem> keyResultMappedByObjective = new HashMap<String, BaseItem>();
					List<ObjectId> keyResultsIds = new ArrayList<ObjectId>();

					for (BaseItem objective : objectivesList)
					{

						if(PropertyValidator.isValid(objective.getStatus())) {
							Status status = new Status(objective.getStatus().getId(),objective.getStatus().getTitle(),objective.getStatus().getColor(),objective.getStatus().getCategory());
							objective.setStatus(status);
						}
						if(PropertyValidator.isValid(objectiveMappedByGroup.get(objective.getId()))) {
							List<BaseItem> parents = objectiveMappedByGroup.get(objective.getId());
							for(BaseItem parent : parents) {
								setBaseItemInParent(parent, objective);
								objective.getBaseItemLinks().forEach(link -> {
									if (PropertyValidator.isValid(link) && PropertyValidator.isValid(link.getBaseItemId()) && !link.isArchive()  && PropertyValidator.isValid(link.getLinkType())
											&& !link.getLinkType().equals(EnumKendis.PARENT_GROUP_OBJECTIVE.getCode())
											&& !link.getLinkType().equals(EnumKendis.CHILD_OKR.getCode())
											&& !link.getLinkType().equals(EnumKendis.BACKLOG_ITEM.getCode())) {
										String keyResultId = link.getBaseItemId();
										keyResultsIds.add(new ObjectId(keyResultId));
										keyResultMappedByObjective.put(link.getBaseItemId(), objective);

									}
								});

							}
						}

					}
					if (PropertyValidator.isValid(keyResultsIds))
					{
						List<BaseItem> keyResultsList = loadObjectivesByBaseItemId(keyResultsIds);
						keyResultsList = filterListOfObjecttivesAccordingToTimePeriods(requestBody, keyResultsList, 2);
						keyResultsList.forEach( keyResult -> {
							if (PropertyValidator.isValid(keyResult.getStatus())) {
								Status status = new Status( keyResult.getStatus().getId(), keyResult.getStatus().getTitle(),
										keyResult.getStatus().getColor(),keyResult.getStatus().getCategory());
								keyResult.setStatus(status);
							}
							setBaseItemInParent(keyResultMappedByObjective.get(keyResult.getId()), keyResult);
						});

					}
				}
			}
		}

		Set<String> artIds = new HashSet<>();
		Set<String> linkedSessionIds = new HashSet<>();
		for(BaseItem grp : objectiveGroupList) {
			if (PropertyValidator.isValid(grp.getBaseItemList()))
			{
				for (BaseItem obj : grp.getBaseItemList())
				{
					if (PropertyValidator.isValid(obj.getBaseItemLinks()))
					{
						for (BaseItemLink link : obj.getBaseItemLinks())
						{
							if (PropertyValidator.isValid(link))
							{
								if (PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.ART_LINK_OBJECTIVE.getCode()) && !link.isArchive() ){
									artIds.add(link.getSessionId());
								}
								if(PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.LINKED_SESSION.getCode()) && !link.isArchive()) {
									linkedSessionIds.add(link.getSessionId());
								}
							}
						}
					}
				}

				if (PropertyValidator.isValid(grp.getBaseItemLinks()))
				{
					for (BaseItemLink link : grp.getBaseItemLinks())
					{
						if (PropertyValidator.isValid(link.getLinkType()) && link.getLinkType().equals(EnumKendis.ART_LINK_OBJECTIVE.getCode()) && !link.isArchive() )
						{
							artIds.add(link.getSessionId());
						}
					}
				}
			}
		}
		artIds.remove("-1");
		List<WorkSpace> departments = workSpaceRepository.findByIdIn(new ArrayList<>(artIds));
		// ids that are not workspaces are looked up as batches
		for(WorkSpace dpt : departments) {
			artIds.remove(dpt.getId());
		}

		if(PropertyValidator.isValid(artIds)) {
			List<BaseItem> batches = baseItemRepository.findBatchesByIdIn(new ArrayList<>(artIds));
			response.put("batches",batches);
		}
		if(PropertyValidator.isValid(linkedSessionIds)) {
			List<Session> linkedSessions = sessionRepository.findSessionsByIdIn(new ArrayList<>(linkedSessionIds));
			response.put("sessions",linkedSessions);
		}

		response.put("departments",departments);
		response.put("objectiveGroups", objectiveGroupList);
		return response;


	}

	@Override
	public HashMap<String, Object> cvGetAll(HashMap<String, Object> params)
	{
		String releaseTrainId = (String) params.get("releaseTrainId");
		boolean archive = Boolean.TRUE.equals(params.get("archive"));
		Boolean favourites = (Boolean) params.getOrDefault("favourites", false);
		String userId = (String) params.getOrDefault("userId", UserContextUtil.getUserContext().getLoggedInUser().getId());
		String viewMode = (String) params.get("viewMode");
		HashMap<String, Object> response = new HashMap<>();
		List<ObjectiveCustomView> allCustomViews;
		int rowStatus = archive ? 1 : 0;

		if (!PropertyValidator.isValid(releaseTrainId))
		{
			allCustomViews = favourites
					? objectiveCustomViewRepository.findAllByFavouriteUserListContainsAndRowStatus(userId, rowStatus)
					: objectiveCustomViewRepository.findByReleaseTrainIdIsNullAndRowStatus(rowStatus);
		}
		else
		{
			allCustomViews = fetchCustomViewsByViewMode(releaseTrainId, viewMode, rowStatus);
		}

		allCustomViews = getAllowedCustomViewsOnly(allCustomViews);

		allCustomViews.sort(favourites ? Comparator.comparing(ObjectiveCustomView::getFavouriteSequence) : Comparator.comparing(BaseItem::getSequence));

		allCustomViews.forEach(view -> {
			if (PropertyValidator.isValid(view.getImageIcon()))
			{
				List<Attachment> attachments = new ArrayList<>();
				attachments.add(view.getImageIcon());
				attachments = attachmentService.fetchAttachmentData(attachments);
				if (PropertyValidator.isValid(attachments))
				{
					view.setImageIcon(attachments.get(0));
				}
			}
			view.setAccessRoles(workSpaceAccessRoleRepository.findByCustomView(view));
		});

		response.put("success", true);
		response.put("views", allCustomViews);

		return response;
	}

	private List<ObjectiveCustomView> fetchCustomViewsByViewMode(String releaseTrainId, String viewMode, int rowStatus)
	{
		if (!PropertyValidator.isValid(viewMode))
		{
			return objectiveCustomViewRepository.findAllByLinkedCollectionsContainsAndRowStatus(releaseTrainId, rowStatus);
		}

		switch (viewMode)
		{
			case "owner":
				return objectiveCustomViewRepository.findAllByOwnerCollectionIdAndRowStatus(releaseTrainId, rowStatus);
			default:
				return objectiveCustomViewRepository.findAllByLinkedCollectionsContainsAndRowStatus(releaseTrainId, rowStatus);
		}
	}

	@Override
	public HashMap<String, Object> cvGetById(String id) throws Exception
	{
		HashMap<String, Object> response = new HashMap<>();
		ObjectiveCustomView customView = objectiveCustomViewRepository.findOne(id);
		if (PropertyValidator.isValid(customView))
		{
			customView.setAccessRoles(workSpaceAccessRoleRepository.findByCustomView(customView));
			response.put("success", true);
			response.put("view", customView);
		}
		return response;
	}

	@Override
	public HashMap<String, Object> cvGetByIdIn(List<String> ids) throws Exception
	{
		HashMap<String, Object> response = new HashMap<>();
		List<ObjectiveCustomView> customViews = objectiveCustomViewRepository.findAllByIdIn(ids);
		if (PropertyValidator.isValid(customViews))
		{
			response.put("success", true);
			response.put("views", customViews);
		}
		return response;
	}


private List<ObjectiveCustomView> getAllowedCustomViewsOnly(List<ObjectiveCustomView> customViews)
	{
		User user = UserContextUtil.getUserContext().getLoggedInUser();
		ArrayList<ObjectiveCustomView> allowedCustomViews = new ArrayList<>();
		if (user.getIsAdmin())
		{
			allowedCustomViews.addAll(customViews);
		}
		else
		{
			ArrayList<String> groups = new ArrayList<>(user.getGroups());
			List<WorkSpaceAccessRole> workSpaceAccessRoles = workSpaceAccessRoleRepository.findByUserOrGroupIn(user, groups);
			HashMap<String, Boolean> accessRollMap = new HashMap<>();
			for (WorkSpaceAccessRole role : workSpaceAccessRoles)
			{
				if (PropertyValidator.isValid(role.getCustomView()))
				{
					accessRollMap.put(role.getCustomView().getId(), true);
				}
			}
			for (ObjectiveCustomView cv : customViews)
			{
				if (accessRollMap.get(cv.getId()) != null)
				{
					allowedCustomViews.add(cv);
				}
			}
		}
		return allowedCustomViews;
	}

	@Override
	public HashMap<String, Object> cvSave(ObjectiveCustomView customView) throws Exception
	{
		HashMap<String, Object> response = new HashMap<>();

		List<String> selectedCollectionIds = customView.getLinkedCollections();
		List<String> collectionIds = new ArrayList<>();

		if (customView.getId() == null)
		{
			customView.setKey(customRepository.generateKey("CV"));
			if (PropertyValidator.isValid(selectedCollectionIds))
			{
				collectionIds.addAll(selectedCollectionIds);
			}
		}
		else
		{
			ObjectiveCustomView existingView = objectiveCustomViewRepository.findOne(customView.getId());
			if (PropertyValidator.isValid(existingView)
					&& PropertyValidator.isValid(existingView.getLinkedCollections())
					&& PropertyValidator.isValid(selectedCollectionIds))
			{
				Set<String> existingCollectionIds = new HashSet<>(existingView.getLinkedCollections());

				collectionIds = selectedCollectionIds.stream()
						.filter(id -> !existingCollectionIds.contains(id))
						.collect(Collectors.toList());

			}
			else if (PropertyValidator.isValid(selectedCollectionIds))
			{
				collectionIds.addAll(selectedCollectionIds);
			}

		}

		response.put("success", true);

		ObjectiveCustomView savedCustomView = objectiveCustomViewRepository.save(customView);

		if (PropertyValidator.isValid(collectionIds))
		{
			processLinkedCollections(collectionIds, savedCustomView);
		}

		if (PropertyValidator.isValid(customView.getAccessRoles()))
		{
			for (WorkSpaceAccessRole accessRole : customView.getAccessRoles())
			{
				if (PropertyValidator.isValid(accessRole.getUser()))
				{
					if (accessRole.getUser().isLdap())
					{
						accessRole.getUser().setId(null);
						User ldapUser = userRepository.findByUserCompanies_Company_IdAndUserNameIgnoreCase(
								UserContextUtil.getUserContext().getCurrentCompany().getId(),
								accessRole.getUser().getUserName().toLowerCase());
						if (PropertyValidator.isValid(ldapUser))
						{
							accessRole.setUser(ldapUser);
						}
						else
						{
							String cid = UserContextUtil.getUserContext().getCurrentCompanyId();
							accessRole.getUser().setUserCompanies(new ArrayList<UserCompany>());
							UserCompany userCompany = new UserCompany();
							userCompany.setCompany(new Company(cid));
							userCompany.setIsGuest(accessRole.getUser().getIsGuest());
							accessRole.getUser().getUserCompanies().add(userCompany);
							accessRole.getUser().setUserName(accessRole.getUser().getUserName().toLowerCase());
							accessRole.setUser(userRepository.save(accessRole.getUser()));
						}

					}
				}
				else
				{
					if (PropertyValidator.isValid(accessRole.getGroup()))
					{
						if (accessRole.getGroup().isLdap())
						{
							accessRole.getGroup().setId(null);
							Group ldapGroup = groupRepository.findByTitle(accessRole.getGroup().getTitle());
							if (PropertyValidator.isValid(ldapGroup))
							{
								accessRole.setGroup(ldapGroup);
							}
							else
							{
								accessRole.setGroup(groupRepository.save(accessRole.getGroup()));
							}
						}
					}
				}

				ObjectiveCustomView tempView = new ObjectiveCustomView();
				tempView.setId(savedCustomView.getId());
				accessRole.setCustomView(tempView);
				WorkSpace objectiveWorkspace = workSpaceRepository.findByIsModuleIsTrueAndModuleType("Objectives");
				accessRole.setWorkSpace(objectiveWorkspace);
			}

			List<WorkSpaceAccessRole> existingRoles = workSpaceAccessRoleRepository.findByCustomView(savedCustomView);
			if (PropertyValidator.isValid(existingRoles))
			{
				Set<WorkSpaceAccessRole> existingRoleSet = new HashSet<>(existingRoles);
				Set<WorkSpaceAccessRole> newRoleSet = new HashSet<>(customView.getAccessRoles());

				Set<WorkSpaceAccessRole> rolesToRemove = new HashSet<>(existingRoleSet);
				rolesToRemove.removeAll(newRoleSet);

				if (!rolesToRemove.isEmpty())
				{
					workSpaceAccessRoleRepository.delete(rolesToRemove);

				}
			}

			workSpaceAccessRoleRepository.save(customView.getAccessRoles());
		}
		else
		{
			List<WorkSpaceAccessRole> existingRoles = workSpaceAccessRoleRepository.findByCustomView(savedCustomView);
			if (PropertyValidator.isValid(existingRoles))
			{
				workSpaceAccessRoleRepository.delete(existingRoles);
			}
		}

		response.put("view", customView);
		return response;
	}

	private void processLinkedCollections(List<String> collectionIds, ObjectiveCustomView savedCustomView) throws Exception
	{
		List<WorkSpace> collections = workSpaceRepository.findByIdIn(collectionIds);

		List<WorkFlow> workFlows = workFlowRepository.findAllByWorkflowType(EnumKendis.GROUP_OBJECTIVE.getCode());
		Status todoStatus = null;
		if (!workFlows.isEmpty())
		{
			List<Status> statuses = statusRepository.findByWorkFlow(workFlows.get(0));
			todoStatus = statuses.stream().filter(status -> "ToDo".equals(status.getCategory())).findFirst().orElse(null);
		}

		for (WorkSpace collection : collections)
		{
			BaseItem group = createBaseItem(collection, savedCustomView, todoStatus);
			BaseItem savedGroup = baseItemRepository.save(group);

			BaseItemLink cvLink = createBaseItemLink("objective-group", savedGroup.getId());
			cvLink = baseItemLinkRepository.save(cvLink);

			List<BaseItemLink> itemLinks = new ArrayList<>(savedCustomView.getBaseItemLinks() != null ? savedCustomView.getBaseItemLinks() : Collections.emptyList());
			itemLinks.add(cvLink);
			savedCustomView.setBaseItemLinks(itemLinks);
			objectiveCustomViewRepository.save(savedCustomView);
		}
	}

	private BaseItem createBaseItem(WorkSpace collection, ObjectiveCustomView savedCustomView, Status todoStatus) throws Exception
	{
		BaseItem group = new BaseItem();
		group.setType("Objective-Group");
		group.setHeaderColor(collection.getColor());
		group.setTitle(collection.getTitle());
		group.setLinkedCustomView(savedCustomView.getId());
		group.setStatus(todoStatus);

		List<BaseItemLink> links = Arrays.asList(
				createBaseItemLink("Objective-Group", "0", "-1", EnumKendis.ART_LINK_OBJECTIVE.getCode()),
				createBaseItemLink("Objective-Group", "0", collection.getId(), EnumKendis.ART_LINK_OBJECTIVE.getCode()),
				createBaseItemLink("custom-view", savedCustomView.getId())
		);
		group.setBaseItemLinks(baseItemLinkRepository.save(links));
		return group;
	}

	private BaseItemLink createBaseItemLink(String type, String baseItemId) throws Exception
	{
		BaseItemLink link = new BaseItemLink();
		link.setType(type);
		link.setBaseItemId(baseItemId);
		return link;
	}
	
	private BaseItemLink createBaseItemLink(String type, String teamId, String sessionId, String linkType) throws Exception
	{
		BaseItemLink link = new BaseItemLink();
		link.setType(type);
		link.setTeamId(teamId);
		link.setSessionId(sessionId);
		link.setLinkType(linkType);
		return link;
	}

}
