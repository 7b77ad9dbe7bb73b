/*
 * Administers config-and-mapping records, which tie an ALM account to a TFS project and to risk
 * item and field mappings, and gathers the metadata the config screens need. Every method returns
 * a HashMap, usually with a "success" flag and the loaded entities under fixed keys.
 * linkTfsProject either attaches a config id to an already stored project, or creates the project
 * with its workflow and the link in one pass. It reports failures in the map instead of throwing.
 * The two meta methods follow the chain from config to project to workflow and statuses, and
 * return an empty map when any step in that chain is not valid.
 */
package com.bradevan.safe.service;

import com.bradevan.exception.BradevanJiraException;
import com.bradevan.safe.alm.jira.TFSUtils;
import com.bradevan.safe.alm.tfs.TFSProject;
import com.bradevan.safe.persistence.entity.AlmAccount;
import com.bradevan.safe.persistence.entity.ConfigAndMapping;
import com.bradevan.safe.persistence.entity.RiskRegister;
import com.bradevan.safe.persistence.entity.Status;
import com.bradevan.safe.persistence.entity.WorkFlow;
import com.bradevan.safe.persistence.entity.WorkFlowItemType;
import com.bradevan.safe.persistence.repository.AlmAccountRepository;
import com.bradevan.safe.persistence.repository.ConfigAndMappingRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

/**
 * Registered under the bean name "ConfigAndMappingService", which callers wiring by name must use.
 */
@Component("ConfigAndMappingService")
public class ConfigAndMappingServiceImpl implements ConfigAndMappingService {

	@Autowired
	private ConfigAndMappingRepository configAndMappingRepository;

	@Autowired
	private AlmAccountRepository almAccountRepository;

	@Autowired
	private TFSProjectRepository tfsProjectRepository;

	@Autowired
	private WorkFlowRepository workFlowRepository;
	
	@Autowired
	private StatusRepository statusRepository;

	@Autowired
	private TfsProjectWorkflowService tfsProjectWorkflowService;

	@Autowired
	private TFSservice tfSservice;
	
	@Autowired
	private MongoTemplate mongoTemplate;
	
	@Autowired
	private TFSUtils tfsUtils;
	
	@Autowired
	private RiskRegisterRepository riskRegisterRepository;
	
	@Autowired
	private WorkFlowItemTypeRepository workFlowItemTypeRepository;
	
	/**
	 * Returns every stored config, with no filter applied.
	 */
	@Override
	public HashMap<String, Object> loadConfigs() throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		List<ConfigAndMapping> configs = configAndMappingRepository.findAll();
		result.put("configs", configs);
		result.put("success", true);
		return result;
	}

	@Override
	public HashMap<String, Object> configMetaGeneral() throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		List<AlmAccount> almAccounts = almAccountRepository.findAll();
		result.put("almAccounts", almAccounts);
		result.put("success", true);
		return result;
	}

	/**
	 * Update and create copy different fields. With an id, the stored config takes the title, TFS
	 * project fields and risk mappings from the argument and keeps its ALM account. Without an id,
	 * a new config gets only the title and ALM account, so project and risk mappings must come in
	 * a later call that carries the new id.
	 */
	@Override
	public HashMap<String, Object> saveConfig(ConfigAndMapping config) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("success", true);
		if (PropertyValidator.isValid(config.getId())) {
			ConfigAndMapping savedConfig = configAndMappingRepository.findOne(config.getId());
			savedConfig.setTitle(config.getTitle());
			savedConfig.setTfsProjectId(config.getTfsProjectId());
			savedConfig.setTfsProjectTfsId(config.getTfsProjectTfsId());
			savedConfig.setTfsProjectName(config.getTfsProjectName());
			savedConfig.setRiskItemType(config.getRiskItemType());
			savedConfig.setRiskItemTypeName(config.getRiskItemTypeName());
			savedConfig.setRiskLinkType(config.getRiskLinkType());
			savedConfig.setRiskFieldsMappings(config.getRiskFieldsMappings());
			savedConfig.setRiskCsutomFieldsMappings(config.getRiskCsutomFieldsMappings());
			savedConfig = configAndMappingRepository.save(savedConfig);
			result.put("config", savedConfig);
		} else {
			ConfigAndMapping newConfig = new ConfigAndMapping();
			newConfig.setTitle(config.getTitle());
			newConfig.setAlmAccount(config.getAlmAccount());
			newConfig = configAndMappingRepository.save(newConfig);
			result.put("config", newConfig);
		}
		return result;
	}

	@Override
	public HashMap<String, Object> configMetaTfsProjects(String configId) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		List<TFSProject> projects = tfsProjectRepository.findByLinkedConfigIdsIn(configId);
		result.put("tfsProjects", projects);
		return result;
	}

	/**
	 * Reads "almId", "tfsProjectId" (matched against the stored project's tfsId) and "configId".
	 * If the project is already stored and lists this config, the result is success false with
	 * reason "AlreadyExist"; otherwise the config id is appended. If the project is not stored, it
	 * is linked through TFSservice, given a new workflow and this single config id, then saved.
	 */
	@Override
	public HashMap<String, Object> linkTfsProject(HashMap<String, Object> request) {
		HashMap<String, Object> result = new HashMap<String, Object>();
		String almId = (String) request.get("almId");
		String projectId = (String) request.get("tfsProjectId");
		String configId = (String) request.get("configId");
		TFSProject tfsProject = tfsProjectRepository.findByAlmIdAndTfsId(almId, projectId);
		if (PropertyValidator.isValid(tfsProject)) {
			if (PropertyValidator.isValid(tfsProject.getLinkedConfigIds())
					&& tfsProject.getLinkedConfigIds().contains(configId)) {
				result.put("success", false);
				result.put("reason", "AlreadyExist");
			} else {
				tfsProject = tfsProjectRepository.findOne(tfsProject.getId());
				if (tfsProject.getLinkedConfigIds() == null) {
					tfsProject.setLinkedConfigIds(new ArrayList<String>());
				}
				tfsProject.getLinkedConfigIds().add(configId);
				
				// Only linkedConfigIds is written with $set, so the stored project's other fields
				// stay as they are.
				Query query = new Query();
				query.addCriteria(Criteria.where("id").is(tfsProject.getId()));
				Update update = new Update();
				update.set("linkedConfigIds", tfsProject.getLinkedConfigIds());
				// The criterion is the document id, so updateMulti changes at most one document.
				mongoTemplate.updateMulti(query, update, TFSProject.class);
				
				// The workflow and statuses are looked up by the project's tfsId and the ALM id
				// and set on the returned object only; they are not part of the update above.
				WorkFlow workFlow = workFlowRepository.findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);
				List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);
				workFlow.setStatuses(statuses);
				tfsProject.setWorkFlow(workFlow);
				
				result.put("project", tfsProject);
				result.put("success", true);
				result.put("action", "projectLinked");
			}
			return result;
		} else {
			// Only this branch catches exceptions. A BradevanJiraException is reported with
			// "bradevan" true and any other exception with false, both with the exception itself
			// under "error".
			try {
				TFSProject tfsProjectNew = tfSservice.linkTFSProjectsWithAlm(projectId, almId, null);
				WorkFlow worlflow = tfsProjectWorkflowService.createWorkflowForProject(tfsProjectNew, almId);
				tfsProjectNew.setWorkFlow(worlflow);
				List<String> configIds = new ArrayList<String>();
				configIds.add(configId);
				tfsProjectNew.setLinkedConfigIds(configIds);
				tfsProjectRepository.save(tfsProjectNew);
				result.put("success", true);
				result.put("project", tfsProjectNew);
				return result;
			} catch (BradevanJiraException e2) {
				result.put("success", false);
				result.put("bradevan", true);
				result.put("error", e2);
				return result;
			} catch (Exception e) {
				result.put("success", false);
				result.put("bradevan", false);
				result.put("error", e);
				return result;
			}
		}
	}

	/**
	 * Loads the project by its stored id alone.
	 */
	@Override
	public HashMap<String, Object> getTfsProjectDetails(String projectId, String almId) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		TFSProject project = tfsProjectRepository.findOne(projectId);
		result.put("success", true);
		result.put("tfsProject", project);
		return result;
	}

	/**
	 * Returns an empty map when the config or its ALM account is not valid. Otherwise it lists the
	 * projects linked to this config and the link types that TFSUtils fetches for the ALM account,
	 * and adds the selected project when the config names one.
	 */
	@Override
	public HashMap<String, Object> configMetaRiskMapping(String configId) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		ConfigAndMapping config = configAndMappingRepository.findOne(configId);
		if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getAlmAccount())) {
			List<TFSProject> projects = tfsProjectRepository.findByLinkedConfigIdsIn(configId);
			result.put("tfsProjects", projects);
			Object tfsLinkTypes = tfsUtils.getRelationShipTypes(config.getAlmAccount());
			result.put("tfsLinkTypes", tfsLinkTypes);
			if (PropertyValidator.isValid(config.getTfsProjectId())) {
				TFSProject project = tfsProjectRepository.findOne(config.getTfsProjectId());
				result.put("selectedTfsProject", project);
			}
		}
		return result;
	}

	/**
	 * Walks from the risk register to its config, then to the config's TFS project and that
	 * project's workflow, statuses and item types. A config counts as mapped only when
	 * riskFieldsMappings is valid. If the register, its config id, the config or the mapping is
	 * missing, the map comes back empty and without a success flag.
	 */
	@Override
	public HashMap<String, Object> configRiskRegisterMeta(String riskRegisterId) throws Exception {
		HashMap<String, Object> result = new HashMap<String, Object>();
		RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
		if (PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(riskRegister.getConfigId())) {
			ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());
			if (PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getRiskFieldsMappings())) {
				TFSProject project = tfsProjectRepository.findOne(config.getTfsProjectId());
				WorkFlow workFlow = workFlowRepository.findByTfsProjectIdAndAlmId(project.getTfsId(), config.getAlmAccount().getId());
				// Statuses are narrowed to the config's risk item type name, whereas
				// linkTfsProject loads all statuses of the project.
				List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmIdAndItemType(project.getTfsId(), config.getAlmAccount().getId(), config.getRiskItemTypeName());
				workFlow.setStatuses(statuses);
				project.setWorkFlow(workFlow);
				List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findByTfsProjectIdAndAlmId(project.getTfsId(), config.getAlmAccount().getId());
				project.setItemTypes(itemTypes);
				result.put("config", config);
				result.put("tfsProject", project);
			}
		}
		return result;
	}
}
