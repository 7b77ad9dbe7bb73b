package com.bradevan.safe.service;
import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.config.AppConfig;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.BoardFilter;
import com.bradevan.safe.persistence.entity.ItemJiraDependency;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.ItemLinkType;
import com.bradevan.safe.persistence.entity.Session;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.User;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.BoardFilterRepository;
import com.bradevan.safe.persistence.repository.CustomRepository;
import com.bradevan.safe.persistence.repository.ItemLinkTypeRepository;
import com.bradevan.safe.persistence.repository.SessionBoardRepository;
import com.bradevan.safe.persistence.repository.UserRepository;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.LocalMailSender;
import com.bradevan.safe.utils.MongoSyncUtils;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import org.bson.types.ObjectId;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component("TFSService")
public class TFSserviceImpl implements TFSservice {

	@Autowired
	private TFSUtils tfsUtils;

	@Autowired
	private AppConfig.MongoConfig mongoConfig;

	@Autowired
	private SessionBoardRepository sessionBoardRepository;

	private static final Logger LOGGER = LoggerFactory.getLogger(ALMSyncServiceImpl.class);

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private CustomRepository<Object> customRepository;
	@Autowired
	private ItemLinkTypeRepository itemLinkTypeRepository;

	@Autowired
	private UserRepository userRepository;


	@Autowired
	private LocalMailSender mailSender;

	@Autowired
	private NotificaitonServiceImpl notificationServiceImpl;

	@Autowired
	private BoardFilterRepository boardFilterRepository;

	@Override
	public List<ItemLinkType> createNewKendisLinkTypes() {
		ArrayList<ItemLinkType> itemLinkTypeList = new ArrayList<>();
		ItemLinkType itemLinkType = new ItemLinkType("Depends on", "Depends on", "DependsOn-OUT", "Dependent on", true,
				0);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Dependent on", "Dependent on", "DependentOn-IN", "Depends on", true,
				1);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Associated with", "Associated with", "AssociatedWith-OUT", "Associated By", true,
				2);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Associated By", "Associated By", "AssociatedBy-IN", "Associated with", true,
				3);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Is Blocking", "Is Blocking", "IsBlocking-OUT", "Blocked by", true,
				4);
		itemLinkTypeList.add(itemLinkType);
		itemLinkType = new ItemLinkType("Blocked by", "Blocked by", "BlockedBy-IN", "Is Blocking", true,
				5);
		itemLinkTypeList.add(itemLinkType);
		itemLinkTypeList = (ArrayList<ItemLinkType>) itemLinkTypeRepository.save(itemLinkTypeList);
		return itemLinkTypeList;
	}
	@Override
	public void sendEmailWithPdf(HashMap<String, Object> requestBody) {
		ArrayList<String> userIds = (ArrayList<String>) requestBody.get("userIds");
		HashMap<String, Object> dataJson = new HashMap<String, Object>();
		List<User> userList = null;
		String templateName = (String) requestBody.get("templateName");
		String boardType = (String) requestBody.get("boardType");
		String sessionUrl = "";
		if (PropertyValidator.isValid(userIds)) {
			userList = userRepository.findByIdIn(userIds);
		}
		String tenant = "";
		if (PropertyValidator.isValid(userList)) {
			tenant = userList.get(0).getTenant();
		}
		String downloadUrl = notificationServiceImpl.getBaseUrl(tenant) + "/download-pdf/"
				+ createDownloadPDFData((String) requestBody.get("img"));
		requestBody.put("downloadUrl", downloadUrl);
		String sessionBoardId = (String) requestBody.get("sessionBoardId");
		String endTag = (String) requestBody.get("urlTag");
		if (boardType.equalsIgnoreCase("tfs")) {
			sessionUrl = "/pisession?id=";
		} else {
			sessionUrl = "/session?id=";
		}
		String viewUrl = notificationServiceImpl.getBaseUrl(tenant) + sessionUrl
				+ sessionBoardId + endTag;
		requestBody.put("viewUrl", viewUrl);

		this.createEmailDataForSharing(requestBody, dataJson);

		List<String> recipientList = new ArrayList<String>();
		if (PropertyValidator.isValid(userList)) {
			for (User user : userList) {
				recipientList.add(user.getEmail());
			}
			mailSender.sendMail(recipientList, "Kendis -  Smart report", templateName, dataJson, true);
		}
	}
	
	/**
	 * Creates and sends an email with the sprint report link, falling back to the
	 * logged-in user's email when the session board has no recipient list.
	 * @param sprintID - Sprint ID for which the report is generated
	 * @param sessionBoardID - The session board ID for which the report is generated
	 */
	public void sendSprintReportEmail(String sprintID, String sessionBoardID) {
		String senderName = UserContextUtil.getUserContext().getLoggedInUser().getFullName();

		String templateName = "share_template";
		String boardType = "";
		HashMap<String, Object> dataJson = new HashMap<>();
		List<String> userIds = new ArrayList();
		List<User> userList = new ArrayList();
		List<String> userListByEmail = new ArrayList();
		
		SessionBoard sessionBoard = (SessionBoard) this.sessionBoardRepository.findOne(sessionBoardID);
		Session session = sessionBoard.getSession();
		if(PropertyValidator.isValid(sessionBoard.getUserListForSprintReportEmail())) {
			userList = this.userRepository.findByIdIn(userIds);
		}
		else {
			userListByEmail.add(UserContextUtil.getUserContext().getLoggedInUser().getEmail());
		}
		String tempHtml = "<div>Greetings from Kendis!</div><div>The Sprint report has been shared with you for board '"
				+ session.getTitle() + "'</div>";
		
		if (PropertyValidator.isValid(session.getTfsAlmConfigurations())) {
			boardType = "/pisession?id=";
		} else {
			boardType = "/session?id=";
		}

		String viewUrl =
				boardType + "" + sessionBoardID + "&moreOptionsIndex=8&moreOptionsSubIndex=" + sprintID;
		
		dataJson.put("senderName", senderName);
		dataJson.put("viewReportURL", viewUrl);
		dataJson.put("downloadURL", "");
		dataJson.put("showViewReport", true);
		dataJson.put("body", tempHtml);
		dataJson.put("showDownloadReport", false);

		if(PropertyValidator.isValid(userList)) {
			for(User user: userList) {
				userListByEmail.add(user.getEmail());
			}
		}
		
		
		this.mailSender.sendMail(userListByEmail, "Kendis -  Sprint report", templateName, dataJson, true);
	}
	@Override
	public void createEmailDataForSharing(HashMap<String, Object> requestBody, HashMap<String, Object> dataJson) {
		String templateType = (String) requestBody.get("templateType");
		dataJson.put("senderName", UserContextUtil.getUserContext().getLoggedInUser().getFullName());
		dataJson.put("body", requestBody.get("body"));
		if (templateType.equalsIgnoreCase("Reports")) {
			dataJson.put("showViewReport", requestBody.get("showViewReport"));
			dataJson.put("showDownloadReport", requestBody.get("showDownloadReport"));
		}
		String downloadUrl = (String) requestBody.get("downloadUrl");
		String viewUrl = (String) requestBody.get("viewUrl");
		dataJson.put("downloadURL", downloadUrl);
		dataJson.put("viewReportURL", viewUrl);
	}

	@Override
	public BoardFilter createBoardFilter(BoardFilter boardFilter) {
		if (PropertyValidator.isValid(boardFilter)) {
			boardFilter = boardFilterRepository.save(boardFilter);
			User user = userRepository.findById(boardFilter.getUser().getId());
			boardFilter.setUser(user);
			return boardFilter;
		}
		return null;
	}

	@Override
	public void deleteBoardFilter(BoardFilter boardFilter) {
		try {
			if (PropertyValidator.isValid(boardFilter)) {
				boardFilterRepository.delete(boardFilter.getId());
			}
		} catch (Exception e) {
		}
	}

	@Override
	public String createDownloadPDFData(String img) {
		String b64Image = img;
		String UUid = UUID.randomUUID().toString();
		MongoSyncUtils.storeData(UUid, b64Image, mongoConfig);
		String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
		String downloadUrl = "{\"_uuId\":\"" + UUid + "\",\"time\":\"" + timeStamp + "\"}";
		try {
			downloadUrl = EncDecUtility.encryptSimple(downloadUrl);
		} catch (Exception e) {
			LOGGER.error(e.getMessage());
		}
		return downloadUrl;
	}

	@Override
	public HashMap<String, List<BoardFilter>> fetchBoardFilters(String sessionId, String userId) {
		List<BoardFilter> filterList = boardFilterRepository.findBySessionIdAndUserIdIsNullOrSessionIdAndUserId(sessionId,
				sessionId, userId);
		ArrayList<BoardFilter> quickFilter = new ArrayList();
		ArrayList<BoardFilter> myFilter = new ArrayList();
		HashMap<String, List<BoardFilter>> response = new HashMap<>();
		if (PropertyValidator.isValid(filterList)) {
			for(BoardFilter filter : filterList) {
				if(!PropertyValidator.isValid(filter.getType())) {
					if(PropertyValidator.isValid(filter.getUserId())) {
						myFilter.add(filter);
					}else {
						quickFilter.add(filter);
					}
				}
			}
			response.put("quickFilter", quickFilter);
			response.put("myFilter", myFilter);
			return response;
		}
		return null;
	}

	@Override
	public HashMap<String, List<BoardFilter>> fetchDependencyFilters(String sessionId, String userId)
			throws Exception {

		List<BoardFilter> filterList = customRepository.findDependencyFiltersBySessionAndUser(sessionId, userId);
		ArrayList<BoardFilter> quickFilter = new ArrayList();
		ArrayList<BoardFilter> myFilter = new ArrayList();
		HashMap<String, List<BoardFilter>> response = new HashMap<>();
		if (PropertyValidator.isValid(filterList)) {
			for(BoardFilter filter : filterList) {
				if(PropertyValidator.isValid(filter.getUserId())) {
					myFilter.add(filter);
				}else {
					quickFilter.add(filter);
				}
			}
			response.put("quickFilter", quickFilter);
			response.put("myFilter", myFilter);
			return response;
		}
		return null;
	}

	@Override
	public boolean checkDependencyStatusUpdateOnItemStatusUpdate(Object obj, String itemId,
			List<ItemLinkType> kendisLinkTypes, String key, Session session) {
		String linkDirection = "";
		String sourceItemId = "";
		String targetItemId = "";
		boolean ignoreIfWrongItem = true;
		String boardArrowDirectionSetting = session.getLineArrowDirection();
		//itemLinkObj assignment
		if (obj instanceof ItemLink) {
			ItemLink itemLink = (ItemLink) obj;
			String[] type = itemLink.getType().split("-");
			List<String> typeList = Arrays.asList(type);
			if (typeList.size() > 1) {
				linkDirection = typeList.get(1);
				linkDirection = (linkDirection.equals("Forward") ? "OUT" : "IN");

			}
			//Retrieve link  Direction from Kendis linkType
			else {
				ItemLinkType kendisItemLink = kendisLinkTypes.stream()
                    .filter(link -> link.getName().equals(itemLink.getType()))
                    .findAny()
                    .orElse(null);
				if (PropertyValidator.isValid(kendisItemLink)) {
					String[] KendisType = kendisItemLink.getReferenceName().split("-");
					List<String> KendisTypeList = Arrays.asList(KendisType);
					linkDirection = KendisTypeList.get(1);
				}
				else {
					linkDirection = "No Direction";
				}
			}
			//assignment of opening sourceItemId value
			if (PropertyValidator.isValid(itemLink.getSourceUserStoryId()))
			{
				sourceItemId = itemLink.getSourceUserStoryId();
			}
			else
			{
				sourceItemId = (itemLink.getSourceFeatureId() != null)?itemLink.getSourceFeatureId():itemLink.getSourceItemId();
			}
			if (PropertyValidator.isValid(itemLink.getTargetUserStoryId()))
			{
				targetItemId = itemLink.getTargetUserStoryId();
			}
			else
			{
				targetItemId = (itemLink.getTargetFeatureId() != null)?itemLink.getTargetFeatureId():itemLink.getTargetItemId();
			}
		}
		//ItemJiraDependency assignment
		else
		{
			ItemJiraDependency jD = (ItemJiraDependency) obj;
			if (PropertyValidator.isValid(jD.getTfsLinkType())) {
				String[] type = jD.getTfsLinkType().split("-");
				List<String> typeList = Arrays.asList(type);
				if (typeList.size() > 1) {
					linkDirection = typeList.get(1);
					linkDirection = (linkDirection.equals("Forward") ? "OUT" : "IN");
				}
				else {
					linkDirection = "No Direction";	
				}
			}
			else {
				linkDirection = jD.getDirection();
				if(linkDirection.equals("")) linkDirection = "No Direction";
			}		
			sourceItemId = jD.getSourceItemId();
			targetItemId = jD.getTargetItemId();
		}

		if ((boardArrowDirectionSetting.equals("Successor") && key.equals(Session.DependencyStatusOption.Target.toString())) ||
				(boardArrowDirectionSetting.equals("Predecessor") && key.equals(Session.DependencyStatusOption.Source.toString()))) {
			if ((linkDirection.equals("IN") && itemId.equals(targetItemId)) ||
					(linkDirection.equals("OUT") && itemId.equals(sourceItemId))) {
				ignoreIfWrongItem = false;
			}
		} else if ((boardArrowDirectionSetting.equals("Predecessor") && key.equals(Session.DependencyStatusOption.Target.toString())) ||
				(boardArrowDirectionSetting.equals("Successor") && key.equals(Session.DependencyStatusOption.Source.toString()))) {
			if ((linkDirection.equals("IN") && itemId.equals(sourceItemId)) ||
					(linkDirection.equals("OUT") && itemId.equals(targetItemId))) {
				ignoreIfWrongItem = false;
			}
		} else if (key.equals(Session.DependencyStatusOption.SourceTarget.toString())) {
				ignoreIfWrongItem = false;
		}
		
		if(linkDirection.equals("No Direction")) {
			ignoreIfWrongItem = false;
		}

		return ignoreIfWrongItem;
	}

	@Override
	public TFSProject linkTFSProjectsWithAlm(String tfsProjectId, String almId, TFSProject tfsProject)
			throws BradevanJiraException {

		AlmAccount almAccount = almAccountRepository.findById(almId);
		try {
			TFSProject tfsProjectNew = fetchTFSProject(tfsProjectId, almAccount, tfsProject);
			if (PropertyValidator.isValid(tfsProjectNew)) {
				tfsProjectNew.setAlmId(almId);
			}
			tfsProjectNew.setAlmAccount(almAccount);

			return tfsProjectNew;
		} catch (BradevanJiraException e) {
			throw e;
		}
	}

	private TFSProject fetchTFSProject(String tfsProjectId, AlmAccount almAccount, TFSProject tfsProject)
			throws BradevanJiraException {
		if (PropertyValidator.isValid(tfsProject) && PropertyValidator.isValid(tfsProject.getId())) {
			if (PropertyValidator.isValid(tfsProject.getFetchedBy())) {
				AlmAccount taggedAlmAccount = TFSUtils.getTaggedAlmUser(tfsProject.getFetchedBy(), almAccount);
				if (PropertyValidator.isValid(taggedAlmAccount)) {
					almAccount = taggedAlmAccount;
				}
			} else {
				// setting true for tagging current user
				almAccount.setIsTaggedUser(true);
			}
		}
		String tfsProjectStr = null;
		try {
			tfsProjectStr = tfsUtils.getTFSProject(tfsProjectId, almAccount);
		} catch (BradevanJiraException e) {
			throw e;
		}
		try {
			JSONObject projectObject = new JSONObject(tfsProjectStr);

			String id;
			if (PropertyValidator.isValid(tfsProject)) {
				id = tfsProject.getId();
			} else {
				id = ObjectId.get().toString();
			}
			String tfsId = projectObject.getString("id");
			String name = projectObject.getString("name");
			String url = projectObject.getString("url");
			String state = projectObject.getString("state");
			TFSProject tfsProjectTemp = new TFSProject(id, tfsId, name, url, state);
			tfsProjectTemp.setFetchedBy(tfsUtils.getProfileAlmUser(almAccount));
	        
	        try {
	        	JSONObject capabilitiesObject = projectObject.getJSONObject("capabilities");
	            JSONObject processTemplateObject = capabilitiesObject.getJSONObject("processTemplate");
	            String templateName = processTemplateObject.getString("templateName");
	            String templateTypeId = processTemplateObject.getString("templateTypeId");
				tfsProjectTemp.setTfsProcessId(templateTypeId);
				tfsProjectTemp.setTfsProcessName(templateName);
			} catch (Exception e) {
				throw e;
			}
	        
	        if(PropertyValidator.isValid(tfsProject) && PropertyValidator.isValid(tfsProject.getId())){
	        	tfsProjectTemp.setId(tfsProject.getId());
	        	tfsProjectTemp.setItemEstimationField(tfsProject.getItemEstimationField());
	        	tfsProjectTemp.setSubItemEstimationField(tfsProject.getSubItemEstimationField());
	        	tfsProjectTemp.setItemDueDateField(tfsProject.getItemDueDateField());
	        	tfsProjectTemp.setSubItemDueDateField(tfsProject.getSubItemDueDateField());
	        	tfsProjectTemp.setItemStartDateField(tfsProject.getItemStartDateField());
	        	tfsProjectTemp.setItemEndDateField(tfsProject.getItemEndDateField());
	        	tfsProjectTemp.setLinkedWorkspaceKeys(tfsProject.getLinkedWorkspaceKeys());
	        	tfsProjectTemp.setLinkedConfigIds(tfsProject.getLinkedConfigIds());
	        	tfsProjectTemp.setHasMappingByCollectionId(tfsProject.getHasMappingByCollectionId());
	        	
	        }
			String tfsTeamsStr = tfsUtils.getProjectTeamsByPage(tfsProjectTemp.getTfsId(), almAccount);
			tfsProjectTemp.setTeamsStr(tfsTeamsStr);
			String classificationNodes = tfsUtils.getProjectAreaNodes(tfsProjectTemp.getTfsId(), null, almAccount);
			tfsProjectTemp.setClassificationNodes(classificationNodes);

			boolean updateProcess = false;
			if (PropertyValidator.isValid(tfsProject)) {
				updateProcess = true;
			}
			setProcessData(tfsProjectTemp, almAccount, updateProcess);
			createWebhookInTFS(almAccount, tfsProjectId);
			return tfsProjectTemp;
		} catch (JSONException e1) {
			throw e1;
		}
	}

}
