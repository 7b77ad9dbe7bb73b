/*
 * Declares the contract for listing, saving, removing and reordering workspace types and for
 * creating a default type. The mutating calls return a ResponseEntity, so implementations choose
 * the HTTP status and body.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.WorkSpaceType;

import java.util.HashMap;
import java.util.List;

import org.springframework.http.ResponseEntity;

public interface WorkSpaceTypeService {
	public List<WorkSpaceType> getListOfAllWorkSpacesTypes() ;

	public ResponseEntity<Object> saveNewWorkSpaceType(WorkSpaceType workSpaceType) ; 
	
	public ResponseEntity<Object> removeWorkSpaceType(String workSpaceTypeId);

	public ResponseEntity<Object> updateWorkSpaceSequence(HashMap<String, Object> params);
    public void createDefaultWorkSpaceType();

}
