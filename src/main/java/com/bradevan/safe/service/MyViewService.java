/*
 * Declares per-user view operations. Action points by mention id, dependencies, risks and
 * impediments by user id are each returned as a string-keyed HashMap. Dependencies are saved from
 * an Item and deleted as ItemLink records. It also loads an action point with its template, lists
 * workflows, and loads session board meta information by ObjectId.
 */
package com.bradevan.safe.service;

import com.bradevan.safe.persistence.entity.Item;
import com.bradevan.safe.persistence.entity.ItemLink;
import com.bradevan.safe.persistence.entity.SessionBoard;
import com.bradevan.safe.persistence.entity.WorkFlow;

import java.util.HashMap;
import java.util.List;

import org.bson.types.ObjectId;

public interface MyViewService {

    HashMap<String, Object> getActionPointsByMentionId(String userId);

    HashMap<String, Object> getDependenciesListByUserId(String userId);

    ItemLink saveDependency(Item item);
    
    void deleteDependency(ItemLink itemLink);
    
    HashMap<String, Object> getRisksListByUserId(String userId);
    
    HashMap<String, Object> getImpedimentsListByUserId(String userId);

    public HashMap<String, Object> loadActionPointWithTemplate(String actionPointId);

    List<WorkFlow> getAllWorkFlows();

    List<SessionBoard> loadSessionBoardMetaInformationBySessionId(List<ObjectId> sessionBoardObjectIds);
}
