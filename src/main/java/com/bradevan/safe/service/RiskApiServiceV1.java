package com.bradevan.safe.service;

import java.util.HashMap;

/**
 * Second risk contract. It adds register lookup by id or key and register metadata, and keeps
 * startAt and pageLimit paging for lists.
 */
public interface RiskApiServiceV1  {
	
	public HashMap<String, Object> getListOfRiskRegister(String fields,String expand,int startAt , int pageLimit) throws  Exception;
	public HashMap<String, Object> getRiskRegisterByIdOrKey(String registerIdOrKey, String fields,String expand) throws Exception;
	public HashMap<String, Object> getRiskRegisterMetadata(String registerId) throws Exception;
	
	public HashMap<String, Object> getRiskRegisterLinkedBoards(String riskRegisterId, int startAt , int pageLimit) throws Exception;
	public HashMap<String, Object> getListOfRiskByRiskRegister(String riskRegisterId, String fields,String expand,int startAt , int pageLimit) throws  Exception ;
	public HashMap<String, Object> getRiskById(String id,String fields, String expand) throws Exception;
	public HashMap<String, Object> getRiskRegisterLinkToTheBoard(String activeSessionId, String fields, String expand) throws Exception;
}
