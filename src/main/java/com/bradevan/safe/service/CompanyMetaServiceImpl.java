/*
 * Saves and reads the descriptive metadata record of the company held in the current user context.
 * Both methods first read that company from the user context and validate it, then look the record
 * up through the repository by company id. Save reuses the record found for that id, so repeated
 * saves update it instead of adding another. Neither method throws: each validation failure or
 * caught exception becomes a map with success false and a message, while success returns carry the
 * saved id or the fetched data.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.CompanyMetaDTO;
import com.bradevan.safe.persistence.entity.Company;
import com.bradevan.safe.persistence.entity.CompanyMeta;
import com.bradevan.safe.persistence.repository.CompanyMetaRepository;
import com.bradevan.safe.utils.PropertyValidator;
import com.bradevan.safe.utils.UserContextUtil;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Service implementation class for functions related to 
 * company meta persistence
 *
 */
@Service
public class CompanyMetaServiceImpl implements CompanyMetaService {

    private static final Logger LOGGER = LoggerFactory.getLogger(CompanyMetaServiceImpl.class);
    
    /**
     * The only persistence access, shared by both methods; records are always looked up by company
     * id rather than by their own id.
     */
    @Autowired
    private CompanyMetaRepository companyMetaRepository;
    
    /**
     * Company id, tenant and title always come from the context company and never from the DTO;
     * only the two descriptions are read from the DTO. A description that fails
     * PropertyValidator.isValid is stored as an empty string, so a save without descriptions
     * clears both on an existing record. Returns success, message and the id of the saved record.
     */
    @Override
    public Map<String, Object> saveCompanyMeta(CompanyMetaDTO companyMetaDTO) {
        LOGGER.info("Processing company meta save request");

        // Any exception below, including one from a null DTO, a missing user context or a
        // repository failure, is caught and turned into an error map whose message ends with the
        // exception's message.
        try {
            // Get company from user context
            Company company = UserContextUtil.getUserContext().getCurrentCompany();
            
            // Company, id and tenant are each required here; a missing one returns early, before
            // any repository call, with its own message.
            if (!PropertyValidator.isValid(company)) {
                LOGGER.error("Company is missing from user context");
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "Company is missing from user context");
                return errorResponse;
            }
            
            String companyId = company.getId();
            if (!PropertyValidator.isValid(companyId)) {
                LOGGER.error("Company ID is missing");
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "Company ID is missing");
                return errorResponse;
            }
            
            // Tenant is required for saving but is not checked when fetching.
            String tenant = company.getTenant();
            if (!PropertyValidator.isValid(tenant)) {
                LOGGER.error("Tenant is missing for companyId: {}", companyId);
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "Tenant is missing");
                return errorResponse;
            }
            
            String companyName = company.getName();
            // A missing name does not fail the save; the title falls back to an empty string
            // instead.
            if (!PropertyValidator.isValid(companyName)) {
                companyName = "";
            }

            // Find existing meta data for the company
            CompanyMeta existingCompanyMeta = companyMetaRepository.findByCompanyId(companyId);
            CompanyMeta companyMeta;

            // An existing record is modified in place so it keeps its id; otherwise a fresh entity
            // is built, and the id reported back is read from what save returns.
            if (PropertyValidator.isValid(existingCompanyMeta)) {
                // Update existing meta
                companyMeta = existingCompanyMeta;
                LOGGER.info("Updating existing company meta for companyId: {}", companyId);
            } else {
                // Create new meta
                companyMeta = new CompanyMeta();
                LOGGER.info("Creating new company meta for companyId: {}", companyId);
            }

            // Set required properties
            companyMeta.setCompanyId(companyId);
            // Id and tenant are rewritten on update as well, so the record follows the context
            // company's current values.
            companyMeta.setTenant(tenant);
            companyMeta.setTitle(companyName);

            // Set optional properties
            if (PropertyValidator.isValid(companyMetaDTO.getShortDescription())) {
                companyMeta.setShortDescription(companyMetaDTO.getShortDescription());
            } else {
                companyMeta.setShortDescription("");
            }

            if (PropertyValidator.isValid(companyMetaDTO.getLongDescription())) {
                companyMeta.setLongDescription(companyMetaDTO.getLongDescription());
            } else {
                companyMeta.setLongDescription("");
            }

            // Save the entity
            CompanyMeta savedCompanyMeta = companyMetaRepository.save(companyMeta);
            
            LOGGER.info("Successfully saved company meta for companyId: {} with id: {}", 
                       companyId, savedCompanyMeta.getId());

            // Create success response
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("success", true);
            responseMap.put("message", "Company meta saved successfully");
            // The id comes from the entity returned by save, not from the input, so it is also set
            // for a newly created record.
            responseMap.put("id", savedCompanyMeta.getId());
            
            return responseMap;

        } catch (Exception e) {
            LOGGER.error("Error processing company meta save request", e);
            
            // Create error response
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Error processing company meta: " + e.getMessage());
            
            return errorResponse;
        }
    }

    /**
     * Copies the stored record field by field into a new DTO; unlike save, no tenant check is
     * made. When no record exists, the call still reports success, with a DTO that has no fields
     * set.
     */
    @Override
    public Map<String, Object> getCompanyMeta() {
        LOGGER.info("Processing company meta fetch request");

        try {
            // Get company from user context
            Company company = UserContextUtil.getUserContext().getCurrentCompany();
            
            if (!PropertyValidator.isValid(company)) {
                LOGGER.error("Company is missing from user context");
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "Company is missing from user context");
                return errorResponse;
            }
            
            String companyId = company.getId();
            if (!PropertyValidator.isValid(companyId)) {
                LOGGER.error("Company ID is missing");
                Map<String, Object> errorResponse = new HashMap<>();
                errorResponse.put("success", false);
                errorResponse.put("message", "Company ID is missing");
                return errorResponse;
            }

            LOGGER.debug("Fetching company meta for companyId: {}", companyId);

            // Find meta data for the company
            CompanyMeta companyMeta = companyMetaRepository.findByCompanyId(companyId);
            
            // Convert entity to DTO
            CompanyMetaDTO companyMetaDTO = new CompanyMetaDTO();
            
            // A missing record is not an error here; this check only decides whether fields are
            // copied and which message is logged.
            if (companyMeta != null) {
                companyMetaDTO.setTenant(companyMeta.getTenant());
                companyMetaDTO.setCompanyId(companyMeta.getCompanyId());
                companyMetaDTO.setTitle(companyMeta.getTitle());
                companyMetaDTO.setLongDescription(companyMeta.getLongDescription());
                companyMetaDTO.setShortDescription(companyMeta.getShortDescription());
                companyMetaDTO.setId(companyMeta.getId());
                companyMetaDTO.setCreatedBy(companyMeta.getCreatedBy());
                companyMetaDTO.setCreatedOn(companyMeta.getCreatedOn());
                companyMetaDTO.setUpdatedBy(companyMeta.getUpdatedBy());
                companyMetaDTO.setUpdatedOn(companyMeta.getUpdatedOn());
                
                LOGGER.info("Successfully fetched company meta for companyId: {}", companyId);
            } else {
                LOGGER.debug("No company meta found for companyId: {}", companyId);
            }

            // Create success response
            Map<String, Object> responseMap = new HashMap<>();
            responseMap.put("success", true);
            responseMap.put("message", "Company meta fetched successfully");
            // On success the data key is always present, even when nothing was found.
            responseMap.put("data", companyMetaDTO);
            
            return responseMap;

        } catch (Exception e) {
            LOGGER.error("Error fetching company meta", e);
            
            // Create error response
            Map<String, Object> errorResponse = new HashMap<>();
            errorResponse.put("success", false);
            errorResponse.put("message", "Error fetching company meta: " + e.getMessage());
            
            return errorResponse;
        }
    }
}
