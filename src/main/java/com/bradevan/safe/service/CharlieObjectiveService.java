/*
 * Declares AI generation and rewriting of objectives, each returning a response VO, plus saving,
 * updating and reading objective preferences as untyped maps.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.vos.CharlieObjectiveDescriptionRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveDescriptionResponseVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyCustomRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyCustomResponseVO;
import com.bradevan.safe.vos.CharlieObjectiveModifyToneRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveRequestVO;
import com.bradevan.safe.vos.CharlieObjectiveResponseVO;

import org.springframework.http.ResponseEntity;

/**
 * Generating and editing objectives through AI models. Generation and edit calls take a trace id
 * explicitly, while preference calls take only the DTO or a session board id.
 */
public interface CharlieObjectiveService {
    
    CharlieObjectiveResponseVO generateObjectives(String traceId, CharlieObjectiveRequestVO request);
    
    /**
     * The only method declared to throw a checked exception; it returns a raw ResponseEntity
     * instead of a VO.
     */
    ResponseEntity<Object> getModels() throws Exception;
    
    CharlieObjectiveDescriptionResponseVO generateObjectiveDescriptions(String traceId, CharlieObjectiveDescriptionRequestVO request);
    
    CharlieObjectiveModifyCustomResponseVO modifyObjectiveWithCustomPrompt(String traceId, CharlieObjectiveModifyCustomRequestVO request);
    
    /**
     * Tone change, clarity rewrite and grammar fix all take the tone request type and return the
     * same response type as the custom-prompt edit.
     */
    CharlieObjectiveModifyCustomResponseVO modifyObjectiveWithTone(String traceId, CharlieObjectiveModifyToneRequestVO request);
    
    CharlieObjectiveModifyCustomResponseVO rewriteObjectiveForClarity(String traceId, CharlieObjectiveModifyToneRequestVO request);
    
    CharlieObjectiveModifyCustomResponseVO fixObjectiveGrammar(String traceId, CharlieObjectiveModifyToneRequestVO request);
    
    /**
     * Save and update take the same DTO and both return a loosely typed map.
     */
    java.util.Map<String, Object> saveObjectivePreferences(com.bradevan.safe.dto.AIPrefrencesDTO preferences);
    
    java.util.Map<String, Object> updateObjectivePreferences(com.bradevan.safe.dto.AIPrefrencesDTO preferences);
    
    java.util.Map<String, Object> getObjectivePreferences(String sessionBoardId);
}
