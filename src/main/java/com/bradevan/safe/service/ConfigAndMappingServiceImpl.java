/*
 * Manages ALM configuration-and-mapping records and the TFS projects linked to them, answering
 * settings requests with result maps. A config is first created with a title and an ALM account,
 * then updated with project, risk item type, link type, field mappings and Jira data.
 * linkTfsProject ties a project to a config by adding the config id to the project's
 * linkedConfigIds list, and creates the project through the TFS services when none is stored yet.
 * The meta methods then find projects by those linked ids. Risk-register meta resolves a register
 * to its config and loads either the TFS project with its workflow, statuses and item types, or
 * the Jira projects with their statuses.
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
import com.bradevan.safe.persistence.repository.JiraProjectIssueTypesRepository;
import com.bradevan.safe.persistence.repository.RiskRegisterRepository;
import com.bradevan.safe.persistence.repository.StatusRepository;
import com.bradevan.safe.persistence.repository.TFSProjectRepository;
import com.bradevan.safe.persistence.repository.WorkFlowItemTypeRepository;
import com.bradevan.safe.persistence.repository.WorkFlowRepository;
import com.bradevan.safe.utils.PropertyValidator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Component;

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

    /**
     * Supplies a new project for linkTfsProject when the project is not yet stored for the ALM
     * account.
     */
    @Autowired
    private TFSservice tfSservice;

    /**
     * Used for a partial write of linkedConfigIds alone, instead of saving the whole project
     * document.
     */
    @Autowired
    private MongoTemplate mongoTemplate;

    /**
     * Supplies the relationship (link) types of an ALM account for configMetaRiskMapping.
     */
    @Autowired
    private TFSUtils tfsUtils;

    @Autowired
    private RiskRegisterRepository riskRegisterRepository;

    @Autowired
    private WorkFlowItemTypeRepository workFlowItemTypeRepository;

    @Autowired
    private JiraProjectIssueTypesRepository jiraProjectIssueTypesRepository;


    /**
     * Returns every stored config without filtering; success is always true here because
     * repository errors propagate to the caller.
     */
    @Override
    public HashMap<String, Object> loadConfigs() throws Exception{

        HashMap<String, Object> result = new HashMap<>();

        List<ConfigAndMapping> configs = configAndMappingRepository.findAll();

        result.put("configs", configs);
        result.put("success", true);

        return result;
    }

    /**
     * Lists all stored ALM accounts under almAccounts.
     */
    @Override
    public HashMap<String, Object> configMetaGeneral() throws Exception {

        HashMap<String, Object> result = new HashMap<>();

        List<AlmAccount> almAccounts = almAccountRepository.findAll();
        result.put("almAccounts", almAccounts);

        result.put("success", true);

        return result;
    }

    /**
     * With an id, the stored config is loaded and its mapping fields are overwritten from the
     * request, nulls included, while its ALM account stays as stored. Without an id, only the
     * title and the ALM account are copied into a new config, so mapping fields can be set only by
     * a later save that carries the id.
     */
    @Override
    public HashMap<String, Object> saveConfig(ConfigAndMapping config) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        // Success is set up front and no path below changes it; failures surface as exceptions.
        result.put("success", true);
        if (PropertyValidator.isValid(config.getId())){
            ConfigAndMapping configAndMapping = configAndMappingRepository.findOne(config.getId());
            configAndMapping.setTitle(config.getTitle());
            configAndMapping.setTfsProjectId(config.getTfsProjectId());
            configAndMapping.setTfsProjectTfsId(config.getTfsProjectTfsId());
            configAndMapping.setTfsProjectName(config.getTfsProjectName());
            configAndMapping.setRiskItemType(config.getRiskItemType());
            configAndMapping.setRiskItemTypeName(config.getRiskItemTypeName());
            configAndMapping.setRiskLinkType(config.getRiskLinkType());
            configAndMapping.setRiskFieldsMappings(config.getRiskFieldsMappings());
            configAndMapping.setRiskCsutomFieldsMappings(config.getRiskCsutomFieldsMappings());
            configAndMapping.setJiraLinkTypes(config.getJiraLinkTypes());
            configAndMapping.setJiraTypes(config.getJiraTypes());
            configAndMapping.setJiraProjects(config.getJiraProjects());
            // The saved instance replaces the local one, so the response shows the persisted
            // state.
            configAndMapping = configAndMappingRepository.save(configAndMapping);
            result.put("config", configAndMapping);
        }else {
            ConfigAndMapping configAndMapping = new ConfigAndMapping();

            configAndMapping.setTitle(config.getTitle());
            configAndMapping.setAlmAccount(config.getAlmAccount());
            configAndMapping = configAndMappingRepository.save(configAndMapping);

            result.put("config", configAndMapping);
        }

        return result;
    }

    /**
     * Returns the projects whose linkedConfigIds contain the config id; no success flag is set
     * here.
     */
    @Override
    public HashMap<String, Object> configMetaTfsProjects(String configId) throws Exception {

        HashMap<String, Object> result = new HashMap<>();
        List<TFSProject> projects = tfsProjectRepository.findByLinkedConfigIdsIn(configId);
        result.put("tfsProjects", projects);
        return result;
    }

    /**
     * Reads almId, tfsProjectId and configId from the request as strings. The project is matched
     * by ALM id and its TFS id, not by its stored document id.
     */
    @Override
    public HashMap<String, Object> linkTfsProject(HashMap<String, Object> requestData) {
        HashMap<String, Object> result = new HashMap<>();

        String almId = (String) requestData.get("almId");
        String projectId = (String) requestData.get("tfsProjectId");
        String configId = (String) requestData.get("configId");

        TFSProject tfsProject = tfsProjectRepository.findByAlmIdAndTfsId(almId, projectId);

        // Existing-project branch: a config id already in linkedConfigIds returns success false
        // with reason AlreadyExist, so the same id is never added twice.
        if(PropertyValidator.isValid(tfsProject)) {
            if (PropertyValidator.isValid(tfsProject.getLinkedConfigIds()) && tfsProject.getLinkedConfigIds().contains(configId)) {
                result.put("success", false);
                result.put("reason", "AlreadyExist");
                return result;
            }
            // The project is reloaded by its document id before the config id is appended to its
            // list.
            tfsProject = tfsProjectRepository.findOne(tfsProject.getId());
            if(tfsProject.getLinkedConfigIds() == null){
                tfsProject.setLinkedConfigIds(new ArrayList<>());
            }
            tfsProject.getLinkedConfigIds().add(configId);

            // Only linkedConfigIds is written, matched on the document id, so the project's other
            // stored fields are left as they are.
            Query query = new Query();
            query.addCriteria(Criteria.where("id").is(tfsProject.getId()));

            Update update = new Update();
            update.set("linkedConfigIds", tfsProject.getLinkedConfigIds());

            mongoTemplate.updateMulti(query, update, TFSProject.class);

            // The workflow and statuses are attached to the returned object only for the response;
            // the update above does not write them.
            WorkFlow workFlow = workFlowRepository.findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);
            List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmId(tfsProject.getTfsId(), almId);
            workFlow.setStatuses(statuses);
            tfsProject.setWorkFlow(workFlow);

            result.put("project", tfsProject);
            result.put("success", true);
            result.put("action", "projectLinked");
            return result;
        }else{
            // New-project branch: the project is obtained from the TFS service, given a newly
            // created workflow, and saved with this config as its only linked id.
            // BradevanJiraException is reported with bradevan true, and any other exception with
            // bradevan false, each with the exception object under error.
            try {
                TFSProject tfsProjectNew = tfSservice.linkTFSProjectsWithAlm(projectId, almId, null);

                WorkFlow worlflow = tfsProjectWorkflowService.createWorkflowForProject(tfsProjectNew, almId);
                tfsProjectNew.setWorkFlow(worlflow);
                List<String> configIds = new ArrayList<>();
                configIds.add(configId);
                tfsProjectNew.setLinkedConfigIds(configIds);
                tfsProjectRepository.save(tfsProjectNew);

                // Unlike the existing-project branch, no action key is set here.
                result.put("success", true);
                result.put("project", tfsProjectNew);
                return result;


            }catch (BradevanJiraException jiraException){
                result.put("success", false);
                result.put("bradevan", true);
                result.put("error", jiraException);
                return result;
            }
            catch (Exception e){
                result.put("success", false);
                result.put("bradevan", false);
                result.put("error", e);
                return result;
            }
        }
    }

    /**
     * Looks up the project only by its stored document id; almId is not used.
     */
    @Override
    public HashMap<String, Object> getTfsProjectDetails(String tfsProjectId, String almId) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        TFSProject project = tfsProjectRepository.findOne(tfsProjectId);
        result.put("success", true);
        result.put("tfsProject", project);
        return result;
    }

    /**
     * Returns an empty map when the config or its ALM account is missing. Otherwise it returns the
     * linked projects, the account's relationship types and, when the config has a selected
     * project, that project under selectedTfsProject.
     */
    @Override
    public HashMap<String, Object> configMetaRiskMapping(String configId) throws Exception {

        HashMap<String, Object> result = new HashMap<>();
        ConfigAndMapping configAndMapping = configAndMappingRepository.findOne(configId);

        if(PropertyValidator.isValid(configAndMapping) && PropertyValidator.isValid(configAndMapping.getAlmAccount())){

            List<TFSProject> projects = tfsProjectRepository.findByLinkedConfigIdsIn(configId);
            result.put("tfsProjects", projects);

            Object tfsLinkTypesStr = tfsUtils.getRelationShipTypes(configAndMapping.getAlmAccount());
            result.put("tfsLinkTypes", tfsLinkTypesStr);

            if(PropertyValidator.isValid(configAndMapping.getTfsProjectId())){
                TFSProject selectedTfsProject = tfsProjectRepository.findOne(configAndMapping.getTfsProjectId());
                result.put("selectedTfsProject", selectedTfsProject);
            }

        }

        return result;
    }

    /**
     * Follows register, then config, then project data; a missing link ends the walk with whatever
     * was gathered so far. A register without a config id yields an empty map, and a config
     * without risk field mappings yields only the config.
     */
    @Override
    public HashMap<String, Object> configRiskRegisterMeta(String riskRegisterId) throws Exception {
        HashMap<String, Object> result = new HashMap<>();
        RiskRegister riskRegister = riskRegisterRepository.findOne(riskRegisterId);
        if(PropertyValidator.isValid(riskRegister) && PropertyValidator.isValid(riskRegister.getConfigId())){
            ConfigAndMapping config = configAndMappingRepository.findOne(riskRegister.getConfigId());
            result.put("config", config);
            if(PropertyValidator.isValid(config) && PropertyValidator.isValid(config.getRiskFieldsMappings())){
                // A config with a TFS project id always takes the TFS path, even when it also
                // holds Jira projects.
                if(PropertyValidator.isValid(config.getTfsProjectId())){
                    //Load TFS project with its workflow, statuses and item types
                    TFSProject project = tfsProjectRepository.findOne(config.getTfsProjectId());
                    WorkFlow workFlow = workFlowRepository.findByTfsProjectIdAndAlmId(project.getTfsId(), config.getAlmAccount().getId());
                    // Statuses are narrowed to the config's risk item type name, while the item
                    // types loaded below cover the whole project.
                    List<Status> statuses = statusRepository.findByTfsProjectIdAndAlmIdAndItemType(project.getTfsId(), config.getAlmAccount().getId(), config.getRiskItemTypeName());
                    workFlow.setStatuses(statuses);
                    project.setWorkFlow(workFlow);
                    List<WorkFlowItemType> itemTypes = workFlowItemTypeRepository.findByTfsProjectIdAndAlmId(project.getTfsId(), config.getAlmAccount().getId());

                    project.setItemTypes(itemTypes);
                    result.put("tfsProject", project);

                }else if(PropertyValidator.isValid(config.getJiraProjects())){

                    //Load Jira Data
                    List<Map<String, String>> projects = config.getJiraProjects();
                    result.put("jiraProjects", projects);

                    // A set drops repeated project keys before one status query across all the
                    // Jira projects of this ALM account; for example, keys A, A and B become {A,
                    // B}.
                    Set<String> keys = new HashSet<>();
                    for (Map<String, String> project : projects) {
                        keys.add(project.get("key"));
                    }
                    result.put("jiraStatuses", statusRepository.findByJiraProjKeyInAndAlmId(keys, config.getAlmAccount().getId()));
                }
            }
        }
        return result;
    }
}
