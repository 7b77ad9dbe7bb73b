/*
 * Keeps one Bedrock configuration in the thirdPartyAppConfig collection and the complimentary
 * token count on the current tenant's Company. Both public methods resolve the tenant from
 * UserContextUtil. Both load the configuration through getOrCreateThirdPartyAppConfig, which
 * returns the first stored document or an unsaved blank one. Saving stores the settings first,
 * then rebuilds the Bedrock client, then writes the tokens. Reading copies the stored map back
 * into a BedrockConfigDTO.
 */
package com.bradevan.safe.service;

import com.mongodb.BasicDBObject;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;
import com.bradevan.safe.dto.AIConfigurationRequestDTO;
import com.bradevan.safe.dto.AIConfigurationResponseDTO;
import com.bradevan.safe.dto.BedrockConfigDTO;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.ThirdPartyAppConfig;
import com.bradevan.safe.persistence.repository.CompanyRepository;
import com.bradevan.safe.persistence.repository.ThirdPartyAppConfigRepository;
import com.bradevan.safe.utils.EncDecUtility;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.mongodb.core.MongoTemplate;
import org.springframework.stereotype.Service;

@Service
public class AIConfigurationServiceImpl implements AIConfigurationService {

    private static final Logger LOGGER = LoggerFactory.getLogger(AIConfigurationServiceImpl.class);

    @Autowired
    private ThirdPartyAppConfigRepository thirdPartyAppConfigRepository;

    @Autowired
    private CompanyRepository companyRepository;

    @Autowired
    private MongoTemplate mongoTemplate;

    @Autowired
    private BedrockLLMService bedrockLLMService;

    /**
     * Replaces the whole Bedrock map rather than merging it, so a key that the request leaves null
     * is stored as null. The tokens value overwrites the company's count instead of adding to it.
     */
    @Override
    public AIConfigurationResponseDTO saveAIConfiguration(AIConfigurationRequestDTO requestDTO) throws Exception {
        // Validate request and Bedrock configuration
        if (requestDTO == null || requestDTO.getBedrock() == null) {
            throw new IllegalArgumentException("Bedrock configuration is required");
        }

        // Extract tenant from UserContextUtil, then fetch Company with that tenant
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Company company = companyRepository.findByTenant(tenant);

        BedrockConfigDTO bedrockDTO = requestDTO.getBedrock();
        
        // Get or create ThirdPartyAppConfig
        ThirdPartyAppConfig thirdPartyAppConfig = getOrCreateThirdPartyAppConfig();

        // Store Bedrock configuration as Map
        Map<String, Object> bedrockConfig = new HashMap<>();
        bedrockConfig.put("bedRockAccessKey", bedrockDTO.getAccessKey());
        
        // Encrypt secret key if not already encrypted
        String secretKey = bedrockDTO.getSecretKey();
        // The secret is encrypted only when it is non-empty and not already encrypted.
        // getAIConfiguration returns the stored, encrypted secret, so a client that sends that
        // value back unchanged does not get it encrypted twice.
        if (PropertyValidator.isValid(secretKey) && !EncDecUtility.isEncrypted(secretKey)) {
            secretKey = EncDecUtility.encrypt(secretKey);
        }
        bedrockConfig.put("bedRockSecretKey", secretKey);
        
        bedrockConfig.put("bedRockRegion", bedrockDTO.getBedRockRegion());
        bedrockConfig.put("modelId", bedrockDTO.getModelId());
        bedrockConfig.put("region", bedrockDTO.getRegion());

        // Check if this is an update or new record
        boolean isUpdate = thirdPartyAppConfig.getBedRockConfig() != null && !thirdPartyAppConfig.getBedRockConfig().isEmpty();

        // Save configuration
        thirdPartyAppConfig.setBedRockConfig(bedrockConfig);
        // The configuration is persisted before the client is rebuilt, so
        // reinitializeBedrockClient can read the new values.
        thirdPartyAppConfigRepository.save(thirdPartyAppConfig);

        // Re-initialize Bedrock client after config change
        try {
            // A failure here is only logged. The configuration stays saved, the token update still
            // runs and the response still reports success.
            bedrockLLMService.reinitializeBedrockClient();
        } catch (Exception e) {
            LOGGER.warn("Failed to re-initialize Bedrock client after config save: {}", e.getMessage());
        }

        // Update Company tokens
        company.setAvailableComplimentaryTokens(requestDTO.getTokens());
        companyRepository.save(company);

        AIConfigurationResponseDTO response = new AIConfigurationResponseDTO();
        response.setSuccess(true);
        // isUpdate was taken before the map was replaced, so it reflects whether a non-empty
        // Bedrock map existed beforehand.
        response.setMessage(isUpdate ? "AI Configuration updated successfully" : "AI Configuration saved successfully");
        return response;
    }

    /**
     * Read-only: when no configuration document exists, the blank one from the helper is not saved
     * and the response has no bedrock part.
     */
    @Override
    public AIConfigurationResponseDTO getAIConfiguration() throws Exception {
        ThirdPartyAppConfig thirdPartyAppConfig = getOrCreateThirdPartyAppConfig();

        // Extract tenant from UserContextUtil, then fetch Company with that tenant
        String tenant = UserContextUtil.getUserContext().getCurrentCompany().getTenant();
        Company company = companyRepository.findByTenant(tenant);
        
        // Zero stays the reported count when no Company is found for the tenant.
        long availableTokens = 0;
        if (PropertyValidator.isValid(company)) {
            availableTokens = company.getAvailableComplimentaryTokens();
        }

        AIConfigurationResponseDTO response = new AIConfigurationResponseDTO();
        response.setSuccess(true);
        response.setAvailableTokens(availableTokens);

        Map<String, Object> bedrockConfigMap = thirdPartyAppConfig.getBedRockConfig();
        // The bedrock section is left unset when the stored map fails PropertyValidator.isValid,
        // so callers must handle a null bedrock.
        if (PropertyValidator.isValid(bedrockConfigMap)) {
            BedrockConfigDTO bedrockDTO = new BedrockConfigDTO();
            bedrockDTO.setAccessKey((String) bedrockConfigMap.get("bedRockAccessKey"));
            // The secret is returned as stored, which is the encrypted form whenever it was
            // encrypted on save.
            bedrockDTO.setSecretKey((String) bedrockConfigMap.get("bedRockSecretKey"));
            bedrockDTO.setBedRockRegion((String) bedrockConfigMap.get("bedRockRegion"));
            bedrockDTO.setModelId((String) bedrockConfigMap.get("modelId"));
            bedrockDTO.setRegion((String) bedrockConfigMap.get("region"));
            response.setBedrock(bedrockDTO);
        }

        return response;
    }

    /**
     * Uses an empty filter, so it takes whichever document the cursor yields first; the collection
     * is treated as holding a single configuration. If no document exists, or the converted entity
     * fails PropertyValidator.isValid, a new unsaved ThirdPartyAppConfig is returned.
     */
    private ThirdPartyAppConfig getOrCreateThirdPartyAppConfig() throws Exception {
        BasicDBObject filter = new BasicDBObject();
        DBCollection collection = mongoTemplate.getCollection("thirdPartyAppConfig");
        DBCursor cursor = collection.find(filter);
        
        if (cursor.hasNext()) {
            DBObject obj = cursor.next();
            // The MongoTemplate converter maps the raw DBObject onto the entity's mapped fields.
            ThirdPartyAppConfig thirdPartyAppConfig = mongoTemplate.getConverter().read(ThirdPartyAppConfig.class, obj);
            if (PropertyValidator.isValid(thirdPartyAppConfig)) {
                return thirdPartyAppConfig;
            }
        }
        
        // Create new one if not found
        return new ThirdPartyAppConfig();
    }
}
