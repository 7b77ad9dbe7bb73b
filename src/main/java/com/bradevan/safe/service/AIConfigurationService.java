/*
 * Contract for storing and reading the Bedrock AI settings and the current tenant's complimentary
 * token count.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.AIConfigurationRequestDTO;
import com.bradevan.safe.dto.AIConfigurationResponseDTO;

public interface AIConfigurationService {
    AIConfigurationResponseDTO saveAIConfiguration(AIConfigurationRequestDTO requestDTO) throws Exception;
    AIConfigurationResponseDTO getAIConfiguration() throws Exception;
}
