/*
 * Declares the one operation for storing a user interaction reported by a client, turning a DTO
 * into a saved log entity.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.dto.UserInteractionLogDto;
import com.bradevan.safe.persistence.entity.UserInteractionLog;

public interface UserInteractionLogService {
    
    /**
     * Save a log dto to the database
     * 
     * @param logDto the log dto to save
     * @return the saved log
     */
    public UserInteractionLog saveLog(UserInteractionLogDto logDto) throws Exception ;
}
